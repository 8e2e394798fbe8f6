/*
 * Base for appointment view models that publish a mutable ViewState, holding an enabled flag,
 * title, subtitle and item list, through stateObservable; subclasses fill that state in
 * loadAppointment. reset edits the state object already published instead of creating a new one.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAppointmentViewModel {

    public static final class ViewState {
        private boolean enabled;

        @Nullable
        private DisplayText subtitle;

        @NonNull
        private List items = new ArrayList<>();

        @Nullable
        private DisplayText title;

        /**
         * Title and subtitle are kept as DisplayText and resolved against the given Context only
         * when read, giving null while unset.
         */
        public String getSubtitle(@Nullable Context ctx) {
            return this.subtitle == null ? null : this.subtitle.getText(ctx);
        }

        public void setSubtitle(@Nullable DisplayText subtitle) {
            this.subtitle = subtitle;
        }

        @NonNull
        public List getItems() {
            return this.items;
        }

        public void setItems(@NonNull List items) {
            this.items = items;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getTitle(@Nullable Context ctx) {
            return this.title == null ? null : this.title.getText(ctx);
        }

        public void setTitle(@Nullable DisplayText title) {
            this.title = title;
        }
    }

    public abstract void loadAppointment(@NonNull Appointment appointment);

    public final PEChangeObservable stateObservable = new PEChangeObservable(null);

    /**
     * Resets this view model to an "empty" state.
     */
    public void reset() {
        // Does nothing until some state has been published; the title is kept, enabled is set to
        // true, subtitle and items are cleared, and the same instance is set again so observers
        // are notified.
        ViewState state = (ViewState)this.stateObservable.getValue();
        if (state == null) {
            return;
        }
        state.setEnabled(true);
        state.setSubtitle(null);
        state.setItems(new ArrayList());
        this.stateObservable.setValue(state);
    }
}
