/*
 * Shows a visit-guide card for an appointment when the guide is available, and passes taps on its
 * button to a VisitGuideListener. isVisitGuideAvailable gates bind, and bind fills the inherited
 * header, body and button.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

public class VisitGuideViewModel extends FutureDetailItemViewModel implements FutureDetailBindable {

    public static boolean isVisitGuideAvailable(AppointmentHolder appointmentWrapper){
        if(appointmentWrapper.appointment.isAdmissionCategory() && appointmentWrapper.appointment.getProcedureCount() == 0){
            // Don't show view guide for Admission appointments if it has no procedures
            return false;
        }
        if(appointmentWrapper.appointment.isExternalOrganization())
        {
            // Don't show view guide for external appointments
            return false;
        }

        // Needs both the PATIENTVISITGUIDE security point for the selected person and the
        // visit-guide feature bit. After that, a guide on any component appointment or on the
        // appointment itself makes it available. Example: an appointment with no guide of its own
        // but one component with a guide returns true.
        if (MyChartPerson.hasSecurityPoint("PATIENTVISITGUIDE", WPUser.getSelectedPerson())
                && WPUser.hasFeatureBit(EpicServicesAvailable2017.VISIT_GUIDE)) {
            return ListUtil.anyMatch(appointmentWrapper.appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean apply(Appointment item) {
                    return item.hasPvg();
                }
            }) || appointmentWrapper.appointment.hasPvg();
        } else return false;
    }

    @Override
    public void bind(AppointmentHolder appointmentWrapper) {
        // When the guide is unavailable nothing on the card changes, including the loading state
        // and button visibility.
        if (!isVisitGuideAvailable(appointmentWrapper)) return;

        finishLoading();
        showButton();
        setHeaderText(new DisplayText.ResourceText(R.string.wp_future_appointment_visit_guide_detail_title));
        // A guide limited to a single encounter gets its own body text.
        if (appointmentWrapper.appointment.isPvgLimitedToEncounter()) {
            setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_visit_guide_detail_message_single_encounter));
        } else {
            setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_visit_guide_detail_message));
        }
        setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_view_visit_guide_button_title), R.drawable.wp_icon_appointments_pvg));
    }

    private VisitGuideListener listener;

    @Override
    public void setListener(Object visitGuideListener) {
        // Other listener types are ignored.
        if (visitGuideListener instanceof VisitGuideListener) {
            this.listener = (VisitGuideListener)visitGuideListener;
        }
    }

    public interface VisitGuideListener {
        void onGuideClicked();
    }

    public void onViewGuideClicked() {
        // Taps before a listener is set are dropped.
        if (listener == null) return;
        listener.onGuideClicked();
    }
}
