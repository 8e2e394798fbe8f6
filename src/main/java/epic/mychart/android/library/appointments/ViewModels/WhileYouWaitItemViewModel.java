package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An item of the while-you-wait section. WhileYouWaitViewModel creates it through its no-argument
 * constructor, hands it the section's listener and updates it with the appointment.
 */
public interface WhileYouWaitItemViewModel {
    /**
     * Implementations ignore listeners of types they do not handle.
     */
    void setListener(@Nullable Object listener);

    void update(@NonNull AppointmentCellViewModel appt);
}
