/*
 * Base dialog that lists the selectable component appointments of one composite appointment and
 * hands a tapped one to the subclass. The appointment travels in the fragment arguments, so it
 * survives recreation. onCreateDialog reads the appointment back, creates the adapter and fills it
 * through refresh. Subclasses supply the title, the test for which components qualify and the
 * action taken on a selection.
 */
package epic.mychart.android.library.appointments.Views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one component appointment of a composite appointment for an action. The
 * listener is not kept across recreation; the host attaches it again.
 */
public abstract class CompositeAppointmentPopup extends DialogFragment {
    public interface Listener {
        void onPopupDismissed(CompositeAppointmentPopup popup);
    }

    private static final String appointmentKey = "appointment";

    private Appointment appointment;
    private ArrayAdapter<String> adapter;
    private final List<Appointment> components = new ArrayList<>();

    /**
     * Stores the appointment in a new arguments Bundle; a subclass factory calls this before the
     * popup is shown.
     */
    protected static <T extends CompositeAppointmentPopup> T withAppointment(T popup, Appointment appointment) {
        Bundle args = new Bundle();
        args.putParcelable(appointmentKey, appointment);
        popup.setArguments(args);
        return popup;
    }

    protected abstract Listener getListener();

    protected abstract int getTitleResId();

    protected abstract boolean isSelectable(Appointment component);

    protected abstract void onComponentSelected(Appointment component);

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws if the popup was built without withAppointment.
        appointment = requireArguments().getParcelable(appointmentKey);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        refresh();
        // which is the tapped position. It indexes components because refresh adds to components
        // and the adapter together, in the same order.
        return new AlertDialog.Builder(requireContext())
                .setTitle(getTitleResId())
                .setAdapter(adapter, (dialog, which) -> onComponentSelected(components.get(which)))
                .create();
    }

    /**
     * Updating the arguments as well as the field means a later recreation shows the new
     * appointment.
     */
    public void updateAppointment(Appointment appointment) {
        this.appointment = appointment;
        requireArguments().putParcelable(appointmentKey, appointment);
        refresh();
    }

    /**
     * Rebuilds the list from the appointment's components.
     */
    public void refresh() {
        // Before onCreateDialog has run, or once the fragment is detached, there is nothing to
        // refill. The list is built when the dialog is created.
        if (adapter == null || appointment == null || getContext() == null) {
            return;
        }
        components.clear();
        adapter.clear();
        // An appointment without components leaves the list empty after the clears above.
        if (appointment.hasComponentAppointments()) {
            for (Appointment component : appointment.getComponentAppointments()) {
                if (isSelectable(component)) {
                    components.add(component);
                    adapter.add(component.getDisplayTitle(getContext()));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // A null listener simply skips the callback.
        if (getListener() != null) {
            getListener().onPopupDismissed(this);
        }
    }
}
