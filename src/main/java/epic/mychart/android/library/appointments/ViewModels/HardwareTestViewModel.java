/*
 * Shows a hardware-test card for telemedicine appointments that carry a hardware test id, and
 * passes a tap on its button to a HardwareTestListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

public class HardwareTestViewModel extends FutureDetailItemViewModel implements FutureDetailBindable {

    public static boolean isHardwareTestNeeded(AppointmentHolder appointmentWrapper){
        return isHardwareTestNeeded(appointmentWrapper.appointment);
    }

    public static boolean isHardwareTestNeeded(Appointment appointment){
        // Both conditions are needed: an appointment that is not telemedicine gets no card, even
        // if it has the id.
        return (appointment.isTelemedicine() && appointment.hasHardwareTestFdiId());
    }

    @Override
    public void bind(AppointmentHolder appointmentWrapper) {
        // When no test is needed nothing is set, so the stored appointment and the texts stay as
        // they were.
        if (!isHardwareTestNeeded(appointmentWrapper)) return;
        appointment = appointmentWrapper.appointment;

        setHeaderText(new DisplayText.ResourceText(R.string.wp_hardware_test_header));
        setBodyText(new DisplayText.ResourceText(R.string.wp_hardware_test_content));
        setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_hardware_test_button), R.drawable.wp_video_visit_button_prefix));
    }

    private Appointment appointment;
    private HardwareTestListener listener;

    @Override
    public void setListener(Object hardwareTestListener) {
        // Other listener types are ignored.
        if (hardwareTestListener instanceof HardwareTestListener) {
            this.listener = (HardwareTestListener)hardwareTestListener;
        }
    }

    public interface HardwareTestListener {
        void onHardwareTest(Appointment appointment);
    }

    /**
     * Fires only after a bind has stored an appointment and a listener has been set, in either
     * order.
     */
    public void onTestClicked() {
        if (appointment == null) return;
        if (listener == null) return;
        listener.onHardwareTest(appointment);
    }
}
