/*
 * Defines the entries that can appear inside the get-ready section, pairing each one with an
 * ArrivalDetailView subclass, a FutureDetailBindable view-model class and an eligibility test on
 * an AppointmentHolder. For all eleven constants, the test is a static method on the same
 * view-model class that the constant returns. That means eligibility can be checked without
 * creating the view or the view model. To change when an item shows, edit that class's static
 * method; to change how it looks, edit the view or model class named here.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.AppointmentArrivalDetailView;
import epic.mychart.android.library.appointments.Views.ArrivalDetailView;
import epic.mychart.android.library.appointments.Views.CompositePatientInstructionsView;
import epic.mychart.android.library.appointments.Views.ConfirmationDetailView;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.appointments.Views.CustomFeatureSectionView;
import epic.mychart.android.library.appointments.Views.EcheckinDetailView;
import epic.mychart.android.library.appointments.Views.HardwareTestView;
import epic.mychart.android.library.appointments.Views.PFIOView;
import epic.mychart.android.library.appointments.Views.PatientInstructionView;
import epic.mychart.android.library.appointments.Views.QuestionnairesSectionView;
import epic.mychart.android.library.appointments.Views.VisitGuideDetailView;

/**
 * Items shown inside the get-ready section, each with a view class, a view-model class and a gate
 * taking an AppointmentHolder. The gate names differ per item (isEligible, hasFdiLinks,
 * isVisitGuideAvailable and others), so check each one when changing eligibility. Declaration
 * order fixes values() and ordinal().
 */
public enum GetReadyItemType {
    /**
     * Listed first, so it has ordinal 0. Its gate is EcheckinDetailViewModel.isEligible.
     */
    ECHECKIN {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return EcheckinDetailView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return EcheckinDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return EcheckinDetailViewModel.isEligible(point);
        }
    },

    /**
     * Shown when ConfirmationDetailViewModel.isConfirmable is true for the holder, so appointments
     * that cannot be confirmed get no confirmation entry.
     */
    CONFIRMATION {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return ConfirmationDetailView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return ConfirmationDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return ConfirmationDetailViewModel.isConfirmable(point);
        }
    },

    /**
     * The copay item's gate is CopayDetailViewModel.shouldDisplay, the same method name the
     * section-level gates use.
     */
    COPAY {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return CopayDetailView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return CopayDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return CopayDetailViewModel.shouldDisplay(point);
        }
    },

    /**
     * Gated by QuestionnairesViewModel.isQuestionnaireEligible.
     * QuestionnaireSelectionDialogViewModel uses
     * QuestionnairesViewModel.QuestionnaireSelectionData when it builds its questionnaire list.
     */
    QUESTIONNAIRES {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return QuestionnairesSectionView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return QuestionnairesViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return QuestionnairesViewModel.isQuestionnaireEligible(point);
        }
    },

    /**
     * FdiLinksViewModel is also returned by WhileYouWaitItemType.CUSTOM_FEATURES. The two return
     * types mean it must implement both FutureDetailBindable and WhileYouWaitItemViewModel, so a
     * change to that class affects both lists. Here its gate is hasFdiLinks on a holder.
     */
    CUSTOM_FEATURES {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return CustomFeatureSectionView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return FdiLinksViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return FdiLinksViewModel.hasFdiLinks(point);
        }
    },

    /**
     * Appears only when VisitGuideViewModel.isVisitGuideAvailable returns true.
     */
    VISIT_GUIDE {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return VisitGuideDetailView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return VisitGuideViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return VisitGuideViewModel.isVisitGuideAvailable(point);
        }
    },

    /**
     * The constant name does not match the classes it binds: AppointmentArrivalDetailView with
     * FutureLocationItemViewModel, gated by isLocationAlertEligible. Look up the behaviour through
     * these classes, not the name.
     */
    HELLO_PATIENT {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return AppointmentArrivalDetailView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return FutureLocationItemViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return FutureLocationItemViewModel.isLocationAlertEligible(point);
        }
    },

    /**
     * Gated by PfioDetailViewModel.hasPfioEnabled and drawn by PFIOView.
     */
    PATIENT_FACING_INTEROPS {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return PFIOView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return PfioDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return PfioDetailViewModel.hasPfioEnabled(point);
        }
    },

    /**
     * Binds the singular SurgicalCaseViewModel and shows only when hasFutureInstructions is true
     * for the holder.
     */
    PATIENT_INSTRUCTIONS {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return PatientInstructionView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return SurgicalCaseViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return SurgicalCaseViewModel.hasFutureInstructions(point);
        }
    },

    /**
     * A separate item from PATIENT_INSTRUCTIONS, with its own view, model and hasInstructions
     * gate. Editing one of these gates leaves the other unchanged.
     */
    COMPOSITE_INSTRUCTIONS {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return CompositePatientInstructionsView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return PatientInstructionsViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return PatientInstructionsViewModel.hasInstructions(point);
        }
    },

    /**
     * Listed last, so it is the final entry of values(). It shows when
     * HardwareTestViewModel.isHardwareTestNeeded is true.
     */
    HARDWARE_TEST {
        @Override
        public Class<? extends ArrivalDetailView> getItemViewClass() {
            return HardwareTestView.class;
        }

        @Override
        public Class<? extends FutureDetailBindable> getItemViewModelClass() {
            return HardwareTestViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder point) {
            return HardwareTestViewModel.isHardwareTestNeeded(point);
        }
    };

    /**
     * @param point The AppointmentHolder for this GetReady item
     * @return true if the item should be displayed (if eligible), otherwise false.
     */
    public abstract boolean shouldDisplayItem(AppointmentHolder point);

    /**
     * @return A reference to the class of the view to use for this item.
     */
    public abstract Class<? extends ArrivalDetailView> getItemViewClass();

    /**
     * @return A reference to the class of the view model to use for this item.
     */
    public abstract Class<? extends FutureDetailBindable> getItemViewModelClass();
}
