/*
 * A list-cell view model that hands its appointment to AppointmentItemViewModel2 and adds nothing
 * else.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

public class AppointmentCellViewModel extends AppointmentItemViewModel2 {
    public AppointmentCellViewModel(Appointment appointment) {
        super(appointment);
    }
}
