/*
 * Lets the user pick one component of a composite appointment to open questionnaires for. Only
 * components that have current or history questionnaires can be picked. Picking one passes the
 * questionnaires feature string and that component's organization to the listener.
 */
package epic.mychart.android.library.appointments.Views;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Picks the component appointment whose questionnaires to open; they open in the questionnaires
 * web feature of the component's organization.
 */
public class QuestionnairePopup extends CompositeAppointmentPopup {
    /**
     * The listener receives the feature string as questionnaireUrl, together with the chosen
     * component's organization.
     */
    public interface Listener extends CompositeAppointmentPopup.Listener {
        void onQuestionnaireRequested(String questionnaireUrl, OrganizationInfo orgInfo);
    }

    private Listener listener;

    /**
     * Creates the popup and attaches the listener in one step; without attachListener, selections
     * are ignored.
     */
    public static QuestionnairePopup newInstance(Appointment appointment, Listener listener) {
        QuestionnairePopup popup = withAppointment(new QuestionnairePopup(), appointment);
        popup.attachListener(listener);
        return popup;
    }

    public void attachListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Narrows the return type to this popup's Listener, held in the field that attachListener
     * sets.
     */
    @Override
    protected Listener getListener() {
        return listener;
    }

    @Override
    protected int getTitleResId() {
        return R.string.wp_apt_popup_questionnaire_title;
    }

    @Override
    protected boolean isSelectable(Appointment component) {
        // Either non-empty list makes the component selectable; both empty means it cannot be
        // picked.
        return !component.getQuestionnaires().isEmpty() || !component.getHistoryQuestionnaires().isEmpty();
    }

    @Override
    protected void onComponentSelected(Appointment component) {
        if (listener != null) {
            listener.onQuestionnaireRequested(DeepLinkFeatureIdentifier.QUESTIONNAIRES.getFeatureString(), component.getOrganizationInfo());
        }
    }
}
