/*
 * Abstract base that keeps, in a public field, the appointment a view model was built for.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

public abstract class AppointmentItemViewModel2 {
    public Appointment appointment;

    public AppointmentItemViewModel2(Appointment appointment) {
        this.appointment = appointment;
    }
}
