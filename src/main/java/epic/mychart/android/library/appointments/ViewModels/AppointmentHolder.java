package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * The appointment handed to the detail sections: FutureDetailsSectionType decides from it which
 * sections show, and each section's AppointmentViewModel binds it in onAppointmentEvent.
 */
public class AppointmentHolder {
    @NonNull
    public final Appointment appointment;

    public AppointmentHolder(@NonNull Appointment appointment) {
        this.appointment = appointment;
    }
}
