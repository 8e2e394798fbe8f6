package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A view model that responds to updates from an Appointment.
 **/

public interface AppointmentViewModel
{
    /**
     * Implementations decide which listener types they accept.
     */
    void setListener(@Nullable final Object listener);

    void onAppointmentEvent(@NonNull AppointmentHolder holder);
}
