package epic.mychart.android.library.appointments.ViewModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018;
import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.webapp.LoginTokenRequester;

import java.util.ArrayList;
import java.util.List;

public class QuestionnairesViewModel implements FutureDetailBindable,
        QuestionnaireViewModel.QuestionnaireListener
{
    private QuestionnairesListener listener;

    /**
     * Holds QuestionnaireViewModel entries. It is reset to an empty list when the appointment
     * is not eligible.
     */
    public final PEChangeObservable questionnaireItems = new PEChangeObservable<List>(new ArrayList<>());

    public interface QuestionnairesListener
    {
        void onOpenAppointment(@NonNull final Appointment appointment);

        void onOpenOrganization(@NonNull String csn, @NonNull OrganizationInfo orgInfo);
    }

    /**
     * For figuring out what Questionnaire are eligible for an appointment, then store them
     * for ease of reference.
     */
    public static class QuestionnaireSelectionData
    {
        private List<Appointment> appointments = new ArrayList<>();
        private List<SurgicalCase> surgicalCases = new ArrayList<>();

        /**
         * Getter for appointments needing a Questionnaire
         *
         * @return List of appointments with Questionnaires needing to be shown
         */
        public List<Appointment> getAppointments()
        {
            return appointments;
        }

        /**
         * Getter for surgical cases with Questionnaire needing to be shown
         *
         * @return List of surgical cases with Questionnaires needing to be shown
         */
        public List<SurgicalCase> getSurgicalCases()
        {
            return surgicalCases;
        }

        /**
         * Figure out what questionnaires need to be displayed in a questionnaire item.
         */
        @NonNull
        public static QuestionnaireSelectionData forAppointment(@NonNull Appointment appointment)
        {
            QuestionnaireSelectionData data;
            if (appointment.hasComponentAppointments())
            {
                data = forComponentAppointment(appointment);
            }
            else
            {
                data = forSingleAppointment(appointment);
            }

            return data;
        }

        /**
         * Figures out cases for an appointment with component appointments
         *
         * @param appointment Appointment with component appointments
         * @return Information about which cases and what about them to show as Questionnaires
         */
        @NonNull
        public static QuestionnaireSelectionData forComponentAppointment(@NonNull Appointment appointment)
        {
            QuestionnaireSelectionData data = new QuestionnaireSelectionData();
            // For each component, the appointment list gets the component once if any
            // questionnaire or history questionnaire is incomplete. Each surgical case is added
            // once if any of its questionnaires is incomplete.
            for (Appointment component : appointment.getComponentAppointments())
            {
                // skip components with echeckin available, not completed, and a step seven
                if (AppointmentDisplayManager.isECheckInAvailable(component)
                        && component.getECheckInStatus() != Appointment.ECheckInStatus.Completed
                        && !AppointmentDisplayManager.isECheckInStepSevenAbsent(component))
                {
                    // The continue also skips this component's surgical cases, so their
                    // questionnaires are not offered here.
                    continue;
                }
                boolean hasQuestionnaires = false;
                for (Questionnaire q : component.getQuestionnaires())
                {
                    if (!q.isCompleted())
                    {
                        hasQuestionnaires = true;
                        // One incomplete questionnaire is enough. The break keeps the appointment
                        // from being added twice.
                        break;
                    }
                }
                boolean hasHistoryQuestionnaires = false;
                for (HistoryQuestionnaire q : component.getHistoryQuestionnaires())
                {
                    if (!q.isSubmitted())
                    {
                        hasHistoryQuestionnaires = true;
                        break;
                    }
                }
                if (hasQuestionnaires || hasHistoryQuestionnaires)
                {
                    data.appointments.add(component);
                }
                for (SurgicalCase sc : component.getSurgicalCases())
                {
                    for (Questionnaire q : sc.getQuestionnaires())
                    {
                        if (!q.isCompleted())
                        {
                            data.surgicalCases.add(sc);
                            // The break adds each surgical case at most once, however many of its
                            // questionnaires are incomplete.
                            break;
                        }
                    }
                }
            }

            return data;
        }

        /**
         * Figures out cases for an appointment with no component appointments
         *
         * @param appointment Appointment with no component appointments
         * @return Information about which cases and what about them to show questionnaires for
         */
        @NonNull
        public static QuestionnaireSelectionData forSingleAppointment(@NonNull Appointment appointment)
        {
            QuestionnaireSelectionData data = new QuestionnaireSelectionData();
            boolean hasQuestionnaires = false;
            for (Questionnaire q : appointment.getQuestionnaires())
            {
                if (!q.isCompleted())
                {
                    hasQuestionnaires = true;
                    break;
                }
            }
            boolean hasHistoryQuestionnaires = false;
            for (HistoryQuestionnaire q : appointment.getHistoryQuestionnaires())
            {
                if (!q.isSubmitted())
                {
                    hasHistoryQuestionnaires = true;
                    break;
                }
            }
            if (hasQuestionnaires || hasHistoryQuestionnaires)
            {
                data.appointments.add(appointment);
            }
            for (SurgicalCase sc : appointment.getSurgicalCases())
            {
                for (Questionnaire q : sc.getQuestionnaires())
                {
                    if (!q.isCompleted())
                    {
                        data.surgicalCases.add(sc);
                        break;
                    }
                }
            }

            return data;
        }
    }

    public static boolean isQuestionnaireEligible(@NonNull AppointmentHolder apptWrapper)
    {
        Appointment appointment = apptWrapper.appointment;
        // This check covers only appointments without components. Composite appointments are
        // filtered per component in forComponentAppointment.
        if (!appointment.hasComponentAppointments()
                && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed
                && AppointmentDisplayManager.isECheckInAvailableForAny(appointment)
                && !AppointmentDisplayManager.isECheckInStepSevenAbsent(appointment))
        {
            // No component appointments, echeckin not completed, echeckin available and a step seven present
            return false;
        }

        if (appointment.isExternalOrganization() && !WPUser.hasFeatureBit(EpicServicesAvailable2018.MO_HAPPYTOGETHER))
        {
            return false;
        }

        // Without a login token, questionnaires cannot be opened, so none are listed.
        if (!LoginTokenRequester.isLoginTokenEnabled())
        {
            return false;
        }

        QuestionnaireSelectionData questionnaireSelectionData = QuestionnaireSelectionData.forAppointment(appointment);
        // Eligible when at least one appointment or surgical case still has an incomplete
        // questionnaire.
        return questionnaireSelectionData.getAppointments().size() > 0
                || questionnaireSelectionData.getSurgicalCases().size() > 0;
    }

    /**
     * Fills the questionnaire items for the given appointment.
     */
    @Override
    public void bind(@NonNull AppointmentHolder apptWrapper)
    {
        if (!isQuestionnaireEligible(apptWrapper))
        {
            // Clearing the list keeps items from an earlier bind from staying on screen.
            questionnaireItems.setValue(new ArrayList<>());
            return;
        }

        Appointment appointment = apptWrapper.appointment;

        QuestionnaireSelectionData questionnaireSelectionData = QuestionnaireSelectionData.forAppointment(appointment);

        List items = new ArrayList<>();
        // However many components qualify, one item is built from the top-level appointment.
        // Surgical cases get one item each after it.
        if (questionnaireSelectionData.getAppointments().size() > 0)
        {
            items.add(new QuestionnaireViewModel(appointment, this, false));
        }

        for (SurgicalCase sc : questionnaireSelectionData.getSurgicalCases())
        {
            items.add(new QuestionnaireViewModel(sc, this));
        }

        questionnaireItems.setValue(items);
    }

    // region QuestionnaireViewModel.QuestionnaireListener
    @Override
    public void onOpenAppointment(@NonNull Appointment appointment)
    {
        if (listener != null)
        {
            listener.onOpenAppointment(appointment);
        }
    }
    // endregion

    // region FutureDetailBindable
    @Override
    public void setListener(@Nullable Object listener)
    {
        if (listener instanceof QuestionnairesListener)
        {
            this.listener = (QuestionnairesListener)listener;
        }
    }
    // endregion

    @Override
    public void onOpenOrganization(@NonNull String csn, @NonNull OrganizationInfo orgInfo)
    {
        if (listener != null)
        {
            listener.onOpenOrganization(csn, orgInfo);
        }
    }
}
