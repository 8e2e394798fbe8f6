/*
 * Maps each section of the future appointment details screen to a view class, a view-model class
 * and a display gate that takes an AppointmentHolder. All but one gate call a static shouldDisplay
 * on the same view-model class the constant returns, which keeps a section's eligibility check and
 * its binding type together. USER_INITIATED_ARRIVAL is the exception: it reads the holder's
 * appointment itself and asks AppointmentDisplayManager. ECHECKIN_BANNER and JUST_SCHEDULED_BANNER
 * share BannerView but bind different view models. values() returns constants in declaration
 * order, so any caller that walks it checks sections in the order listed here.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Views.BannerBindableView;
import epic.mychart.android.library.appointments.Views.BannerView;
import epic.mychart.android.library.appointments.Views.BarcodeView;
import epic.mychart.android.library.appointments.Views.CancelledIndicatorView;
import epic.mychart.android.library.appointments.Views.CaseSectionView;
import epic.mychart.android.library.appointments.Views.ComponentVisitSectionView;
import epic.mychart.android.library.appointments.Views.FutureDetailsHeaderView;
import epic.mychart.android.library.appointments.Views.GetReadySectionView;
import epic.mychart.android.library.appointments.Views.InpatientDetailsView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.ProviderDepartmentView;
import epic.mychart.android.library.appointments.Views.TelehealthVisitModeBannerView;
import epic.mychart.android.library.appointments.Views.TimeAndWaitListView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentArrivalView;
import epic.mychart.android.library.appointments.Views.VideoVisitBannerView;
import epic.mychart.android.library.appointments.Views.VideoVisitQueueTimeView;
import epic.mychart.android.library.appointments.Views.WhileYouWaitSectionView;

/**
 * Each constant has its own class body, and the three abstract methods at the bottom force every
 * body to supply a view class, a view-model class and a gate; a new constant that omits one will
 * not compile.
 */
public enum FutureDetailsSectionType {
    /**
     * Declared first, so it has ordinal 0 and is the first entry of values().
     */
    CANCELLED_INDICATOR {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return CancelledIndicatorView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return AppointmentCancelViewModel.class;
        }

        // Takes the whole holder rather than an Appointment, so the view model's static check
        // decides how to treat a holder without an appointment.
        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return AppointmentCancelViewModel.shouldDisplay(point);
        }
    },
    /**
     * The summary header binds AppointmentSummaryViewModel, whose name does not follow the view
     * class name, so look up the model by this mapping and not by naming convention.
     */
    HEADER {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return FutureDetailsHeaderView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return AppointmentSummaryViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return AppointmentSummaryViewModel.shouldDisplay(point);
        }
    },
    /**
     * A separate section from VIDEO_VISIT_QUEUE_TIME further down. Each has its own view model and
     * gate, so both can be shown or hidden on their own.
     */
    VIDEO_VISIT {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return VideoVisitBannerView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return VideoVisitBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return VideoVisitBannerViewModel.shouldDisplay(point);
        }
    },
    VISIT_MODE {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return TelehealthVisitModeBannerView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return VisitModeViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return VisitModeViewModel.shouldDisplay(point);
        }
    },
    /**
     * The wait-list offer section binds LinkedOfferView and LinkedOfferViewModel, so its
     * eligibility lives in LinkedOfferViewModel.shouldDisplay.
     */
    WAIT_LIST_OFFER {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return LinkedOfferViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return LinkedOfferViewModel.shouldDisplay(point);
        }
    },
    BARCODE {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return BarcodeView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return BarcodeViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return BarcodeViewModel.shouldDisplay(point);
        }
    },
    /**
     * Time and wait-list details share one section and one view model, so both parts are gated
     * together by a single shouldDisplay.
     */
    TIME_AND_WAIT_LIST {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return TimeAndWaitListView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return TimeAndWaitListViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return TimeAndWaitListViewModel.shouldDisplay(point);
        }
    },
    /**
     * The inpatient view binds FutureAppointmentDetailViewModel, and its gate is that class's
     * shouldDisplay, so changing that check changes only when the inpatient section appears.
     */
    INPATIENT {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return InpatientDetailsView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return FutureAppointmentDetailViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return FutureAppointmentDetailViewModel.shouldDisplay(point);
        }
    },
    /**
     * Provider and department details come from AppointmentDetailsViewModel, a different class
     * from the FutureAppointmentDetailViewModel used by INPATIENT.
     */
    PROVIDER_DEPARTMENT {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return ProviderDepartmentView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return AppointmentDetailsViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return AppointmentDetailsViewModel.shouldDisplay(point);
        }
    },
    /**
     * Binds the plural SurgicalCasesViewModel. GetReadyItemType.PATIENT_INSTRUCTIONS uses the
     * singular SurgicalCaseViewModel, which is a different class.
     */
    CASES {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return CaseSectionView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return SurgicalCasesViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return SurgicalCasesViewModel.shouldDisplay(point);
        }
    },
    /**
     * Only the section-level gate is here. The get-ready entries have their own per-item gates in
     * GetReadyItemType.
     */
    GET_READY {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return GetReadySectionView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return GetReadySectionViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return GetReadySectionViewModel.shouldDisplay(point);
        }
    },
    WHILE_YOU_WAIT {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return WhileYouWaitSectionView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return WhileYouWaitViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return WhileYouWaitViewModel.shouldDisplay(point);
        }
    },

    /**
     * Component appointments are bound through MultiAppointmentViewModel, and its shouldDisplay
     * decides whether the section appears.
     */
    COMPONENT_APPOINTMENTS {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return ComponentVisitSectionView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return MultiAppointmentViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return MultiAppointmentViewModel.shouldDisplay(point);
        }
    },

    /**
     * ArrivalBannerViewModel is only the binding type here. Whether the banner appears does not
     * depend on that class.
     */
    USER_INITIATED_ARRIVAL {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return UpcomingAppointmentArrivalView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return ArrivalBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            Appointment appointment = point.appointment;
            // A holder with no appointment gives false before the display manager is called, so
            // that manager never receives null from this gate. A null holder still throws on the
            // field access above.
            if (appointment == null) { return false; }

            // Shown exactly when AppointmentDisplayManager reports that arrival check-in is
            // available for this appointment.
            return AppointmentDisplayManager.isArrivalCheckInAvailable(appointment);
        }
    },

    VIDEO_VISIT_QUEUE_TIME {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return VideoVisitQueueTimeView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return VideoVisitQueueViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return VideoVisitQueueViewModel.shouldDisplay(point);
        }
    },

    /**
     * Uses the shared BannerView class. The e-check-in content comes entirely from
     * AppointmentBannerViewModel.
     */
    ECHECKIN_BANNER {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return BannerView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return AppointmentBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            return AppointmentBannerViewModel.shouldDisplay(point);
        }
    },

    /**
     * Also uses BannerView. Its content and gate come from JustScheduledBannerViewModel, so the
     * two banner sections differ only in their view model.
     */
    JUST_SCHEDULED_BANNER {
        @Override
        public Class<? extends BannerBindableView> getSectionViewClass() {
            return BannerView.class;
        }

        @Override
        public Class<? extends AppointmentViewModel> getSectionViewModelClass() {
            return JustScheduledBannerViewModel.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentHolder point) {
            // This goes to isJustScheduled(holder.appointment), which calls methods on the
            // appointment without a null check. Unlike USER_INITIATED_ARRIVAL, this gate therefore
            // needs the holder's appointment to be non-null.
            return JustScheduledBannerViewModel.shouldDisplay(point);
        }
    };

    /**
     * @return A reference to the class of the view to use for this section.
     */
    public abstract Class<? extends BannerBindableView> getSectionViewClass();

    /**
     * @return A reference to the class of the view model to use for this section.
     */
    public abstract Class<? extends AppointmentViewModel> getSectionViewModelClass();

    /**
     * @return true if the section should be displayed (if eligible), otherwise false.
     */
    public abstract boolean shouldDisplaySection(AppointmentHolder holder);
}
