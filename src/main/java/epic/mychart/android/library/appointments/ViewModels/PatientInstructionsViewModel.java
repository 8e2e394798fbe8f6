/*
 * Collects surgical-case instruction entries for an appointment and its component appointments
 * into one observable list under a fixed header. hasInstructions gates bind, and each entry is a
 * SurgicalCaseViewModel.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.ArrayList;
import java.util.List;

public class PatientInstructionsViewModel implements FutureDetailBindable {

    public final PEChangeObservable<DisplayText> title = new PEChangeObservable<>(null);
    public final PEChangeObservable<List<SurgicalCaseViewModel>> instructions = new PEChangeObservable<>(null);

    public static boolean hasInstructions(AppointmentHolder appointmentWrapper){
        Appointment appointment = appointmentWrapper.appointment;
        // Only component appointments are checked here, so an appointment without components gets
        // no list even when it has instructions of its own.
        if (!appointment.hasComponentAppointments())
            return false;
        return ListUtil.anyMatch(appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean apply(Appointment item) {
                return SurgicalCaseViewModel.hasAppointmentInstructions(item);
            }
        });
    }

    @Override
    public void bind(AppointmentHolder appointmentWrapper) {
        // When the gate fails, the title and instructions keep their previous values.
        if (!hasInstructions(appointmentWrapper)) return;

        title.setValue(new DisplayText.ResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        List<SurgicalCaseViewModel> instructions = new ArrayList<>();

        // The parent's entry comes first and uses showInstructions, while components use
        // showAppointmentDetails. Example: a parent with instructions and components A (with) and
        // B (without) gives [parent, A].
        if (SurgicalCaseViewModel.hasAppointmentInstructions(appointmentWrapper.appointment)) {
            SurgicalCaseViewModel viewModel = new SurgicalCaseViewModel();
            viewModel.showInstructions(appointmentWrapper.appointment);
            instructions.add(viewModel);
        }

        for (Appointment appointment : appointmentWrapper.appointment.getComponentAppointments()) {
            if (SurgicalCaseViewModel.hasAppointmentInstructions(appointment)) {
                SurgicalCaseViewModel viewModel = new SurgicalCaseViewModel();
                viewModel.showAppointmentDetails(appointment);
                instructions.add(viewModel);
            }
        }

        // Each successful bind sets a new list, which replaces the previous one.
        this.instructions.setValue(instructions);
    }

    @Override
    public void setListener(Object surgicalCaseGuideListListener) {
        // Not needed
    }
}
