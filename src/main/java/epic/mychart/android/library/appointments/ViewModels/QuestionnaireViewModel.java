/*
 * Sets up the questionnaire card for an appointment or a surgical case: header, optional body and
 * an answer button. Each constructor either fills csn and organization or keeps the appointment.
 * onAnswerClick prefers a CSN, opening by organization, and falls back to opening the whole
 * appointment.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.List;

public class QuestionnaireViewModel extends FutureDetailItemViewModel {
    private QuestionnaireListener listener;
    /**
     * Set only for appointments with component appointments; otherwise it stays null, which turns
     * off the fallback in onAnswerClick.
     */
    private Appointment appointment;
    /**
     * Left null when a component appointment has zero or several questionnaire appointments, so
     * the click opens the whole appointment instead.
     */
    private String csn;
    private OrganizationInfo organization;

    public interface QuestionnaireListener {
        void onOpenOrganization(String csn, OrganizationInfo organization);
        void onOpenAppointment(Appointment appointment);
    }

    public QuestionnaireViewModel(Appointment appointment, QuestionnaireListener listener, boolean hasVisitType) {
        this.listener = listener;
        addAnswerButton();

        // With a visit type, the visit title becomes the header and no body text is set here.
        if(hasVisitType) {
            setHeaderText(appointment.getVisitTitle());
        }
        else{
            setHeaderText(new DisplayText.ResourceText(R.string.wp_future_appointment_questionnaires_header_title));
            setBodyText(new DisplayText.ResourceText(R.string.wp_future_appointment_questionnaires_details_message));
        }

        if (appointment.hasComponentAppointments()) {
            this.appointment = appointment;
            QuestionnairesViewModel.QuestionnaireSelectionData data = QuestionnairesViewModel.QuestionnaireSelectionData.forAppointment(appointment);
            List<Appointment> questionnaireAppointments = data.getAppointments();
            // Example: two questionnaire appointments leave csn null and the click opens the
            // parent; exactly one uses that appointment's CSN with the parent's organization.
            if(questionnaireAppointments.size() == 1) {
                csn = questionnaireAppointments.get(0).getCsn();
                organization = appointment.getOrganizationInfo();
            }
        } else {
            csn = appointment.getCsn();
            organization = appointment.getOrganizationInfo();
        }
    }

    public QuestionnaireViewModel(final SurgicalCase surgicalCase, QuestionnaireListener listener) {
        this.listener = listener;
        addAnswerButton();
        setHeaderText(new DisplayText.ResourceText(R.string.wp_future_appointment_questionnaires_header_title));
        final Date date = surgicalCase.getDate();

        // Body text stays unset when the case has no date; otherwise it is formatted only when a
        // Context asks for it.
        if (date != null) {
            setBodyText(new DisplayText.LambdaText(new DisplayText.LambdaText.TextProvider() {
                @Override
                public String getText(Context context) {
                    String dateStr = DateUtil.formatDateWithType(context, date, DateUtil.DateFormatType.LONG_WITHOUT_YEAR);
                    return context.getString(R.string.wp_appointment_surgical_questionnaire_details, dateStr);
                }
            }));
        }
        // Organization is not set for surgical cases, so the listener receives null for it.
        csn = surgicalCase.getCsn();
    }


    private void addAnswerButton() {
        setButtonModel(new ActionViewModel(new DisplayText.ResourceText(R.string.wp_future_appointment_answer_questionnaires_button_title),
                R.drawable.wp_icon_questionnaire));
    }

    /**
     * Does nothing when there is no listener, or when csn is empty and no appointment was kept.
     */
    public void onAnswerClick() {
        if (listener != null) {
            if(!StringUtils.isNullOrEmpty(csn)) {
                listener.onOpenOrganization(csn, organization);
            }
            else if(appointment != null) {
                listener.onOpenAppointment(appointment);
            }
        }
    }
}
