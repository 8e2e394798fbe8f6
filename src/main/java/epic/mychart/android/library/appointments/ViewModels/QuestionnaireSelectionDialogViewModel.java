/*
 * Builds the dialog that lets the user choose which questionnaire to open for an appointment made
 * of component appointments. loadAppointment makes one item for each component appointment and
 * each surgical case taken from QuestionnaireSelectionData, with this object as every item's
 * listener. It then publishes a single state holding the items, a title and a subtitle. When an
 * item reports an organization, the choice is re-emitted through selectionEvent. A request to open
 * a nested appointment is only logged.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * View model for the questionnaire selection dialog.
 */
public class QuestionnaireSelectionDialogViewModel extends BaseAppointmentViewModel
        implements QuestionnaireItemViewModel.QuestionnaireListener {

    /**
     * Triggered when a questionnaire item is opened by the user
     */
    public final PEEventInfoObservable<AppointmentEvents.OrganizationSelectedEvent> selectionEvent = new PEEventInfoObservable<>();

    @Override
    public void loadAppointment(Appointment appointment) {
        // An appointment without components publishes nothing, so stateObservable keeps whatever
        // value it had before.
        if (!appointment.hasComponentAppointments()) {
            return;
        }

        ViewState state = new ViewState();
        state.setEnabled(false);

        // Build one item per component appointment and per surgical case
        QuestionnairesViewModel.QuestionnaireSelectionData selectionData = QuestionnairesViewModel.QuestionnaireSelectionData.create(appointment);

        List<QuestionnaireItemViewModel> viewModels = new ArrayList<>();
        // Component items go into the list before surgical-case items, which fixes their order in
        // the dialog. Component items use the constructor that takes a third true argument.
        for(Appointment component: selectionData.getAppointments()) {
            QuestionnaireItemViewModel questionnaireViewModel = new QuestionnaireItemViewModel(component, this, true);
            viewModels.add(questionnaireViewModel);
        }

        for(SurgicalCase surgicalCase: selectionData.getSurgicalCases()) {
            QuestionnaireItemViewModel questionnaireViewModel = new QuestionnaireItemViewModel(surgicalCase, this);
            viewModels.add(questionnaireViewModel);
        }

        state.setItems(viewModels);

        // Prepare the display text, title and subtitle
        state.setTitle(new DisplayText.ResourceText(R.string.wp_future_appointment_questionnaires_header_title));
        state.setSubtitle(new DisplayText.ResourceText(R.string.wp_future_appointment_questionnaires_details_message));
        // Published once, after the items and text are set, so observers never see a partly built
        // state.
        stateObservable.setValue(state);
    }

    @Override
    public void onOpenAppointment(Appointment appointment) {
        //Not used here
        Logger.getInstance().log("openQuestionnaireSelectionForCompositeAppointment should never get called in " +
                "QuestionnaireSelectionDialogViewModel. We may have a panel appointment containing " +
                "another panel appointment.");
    }

    @Override
    public void onOpenOrganization(String organizationId, OrganizationInfo organizationInfo) {
        // The organization id and info are wrapped in one OrganizationSelectedEvent, so a
        // subscriber gets both in a single emission.
        selectionEvent.emit(new AppointmentEvents.OrganizationSelectedEvent(organizationId, organizationInfo));
    }
}
