/*
 * Pairs an appointment with enabled and visible flags that are fixed when it is built; there are
 * no setters, so changing either flag needs a new instance.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

public class AppointmentOptionsViewModel extends AppointmentHolder {
    private boolean enabled;
    private boolean visible;

    public AppointmentOptionsViewModel(Appointment appointment, boolean enabled, boolean visible) {
        super(appointment);
        this.enabled = enabled;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
