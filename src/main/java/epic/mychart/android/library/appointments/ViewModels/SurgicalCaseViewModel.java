/*
 * Publishes an instructions header and an instructions item as two observables for the view. They
 * are filled by one of four paths: the SurgicalCase constructor, bind from the future-appointment
 * sections, showAppointmentDetails, or showInstructions. Each path that gets past its checks
 * overwrites what it sets, so the last call wins. Wherever both are checked, HTML instructions win
 * over plain ones, and having none is published as null.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.DisplayText;

public class SurgicalCaseViewModel implements FutureDetailBindable {
    /**
     * isHtml tells the view whether text holds HTML or plain text.
     */
    public static class InstructionsItem {
        public final DisplayText text;
        public final boolean isHtml;

        private InstructionsItem(DisplayText text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
        }

        /**
         * Priority order: a surgery visit always gets the default surgery text, even if it has its
         * own instructions; then HTML, then plain text; otherwise null. This matches
         * hasAppointmentInstructions, so an appointment that passes that test never gets null
         * here.
         */
        public static InstructionsItem fromAppointment(Appointment appointment) {
            if (appointment.isSurgeryVisit()) {
                return new InstructionsItem(new DisplayText.ResourceText(R.string.wp_future_appointment_default_surgery_patient_instructions), false);
            } else if (!StringUtils.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
                return new InstructionsItem(new DisplayText.PlainText(appointment.getHtmlPatientInstructions()), true);
            } else if (!StringUtils.isNullOrEmpty(appointment.getPatientInstruction())) {
                return new InstructionsItem(new DisplayText.PlainText(appointment.getPatientInstruction()), false);
            } else {
                return null;
            }
        }
    }

    /**
     * Holds an InstructionsItem, or null when there are no instructions.
     */
    public final PEChangeObservable patientInstructions = new PEChangeObservable<>(null);
    /**
     * Holds the header text; both observables start null, so a model made with the no-argument
     * constructor shows nothing until bind or a show method runs.
     */
    public final PEChangeObservable instructionsHeader = new PEChangeObservable<>(null);

    // static methods

    public static boolean hasInstructions(SurgicalCase surgicalCase) {
        return !StringUtils.isNullOrEmpty(surgicalCase.getHtmlPatientInstructions()) || !StringUtils.isNullOrEmpty(surgicalCase.getPatientInstructions());
    }

    public static boolean hasFutureInstructions(AppointmentHolder wrapper) {
        return hasAppointmentInstructions(wrapper.appointment);
    }

    public static boolean hasAppointmentInstructions(Appointment appointment) {
        return appointment.isSurgeryVisit() || !StringUtils.isNullOrEmpty(appointment.getHtmlPatientInstructions()) || !StringUtils.isNullOrEmpty(appointment.getPatientInstruction());
    }

    // ctor

    public SurgicalCaseViewModel() {
        // Noop
    }

    /**
     * The header is always the surgical-instructions string; HTML instructions win over plain, and
     * having neither gives null.
     */
    public SurgicalCaseViewModel(SurgicalCase surgicalCase) {
        instructionsHeader.setValue(new DisplayText.ResourceText(R.string.wp_appointment_surgical_instructions));

        if (!StringUtils.isNullOrEmpty(surgicalCase.getHtmlPatientInstructions())) {
            patientInstructions.setValue(new InstructionsItem(new DisplayText.PlainText(surgicalCase.getHtmlPatientInstructions()), true));
        } else if (!StringUtils.isNullOrEmpty(surgicalCase.getPatientInstructions())) {
            patientInstructions.setValue(new InstructionsItem(new DisplayText.PlainText(surgicalCase.getPatientInstructions()), false));
        } else {
            patientInstructions.setValue(null);
        }
    }

    // FutureDetailBindable

    @Override
    public void setListener(Object listener) {

    }

    @Override
    public void bind(AppointmentHolder appointmentWrapper) {
        // Returns without touching the observables when the appointment has no instructions, so
        // values from an earlier call stay.
        if (!hasFutureInstructions(appointmentWrapper)) {
            return;
        }

        instructionsHeader.setValue(new DisplayText.ResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        patientInstructions.setValue(InstructionsItem.fromAppointment(appointmentWrapper.appointment));
    }

    // public methods

    public void showAppointmentDetails(Appointment appointment) {
        // The header becomes the visit title instead of a fixed string; the instructions follow
        // the fromAppointment order, surgery default included.
        instructionsHeader.setValue(appointment.getVisitTitle());
        patientInstructions.setValue(InstructionsItem.fromAppointment(appointment));
    }

    public void showInstructions(Appointment appointment) {
        // Unlike fromAppointment, a surgery visit gets no default text here, and the header is
        // left as it was.
        if (!StringUtils.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
            patientInstructions.setValue(new InstructionsItem(new DisplayText.PlainText(appointment.getHtmlPatientInstructions()), true));
        } else if (!StringUtils.isNullOrEmpty(appointment.getPatientInstruction())) {
            patientInstructions.setValue(new InstructionsItem(new DisplayText.PlainText(appointment.getPatientInstruction()), false));
        } else {
            patientInstructions.setValue(null);
        }
    }
}
