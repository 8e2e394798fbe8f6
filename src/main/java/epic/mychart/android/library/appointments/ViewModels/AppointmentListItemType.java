/*
 * Maps each kind of row in the appointment list to an integer view type, the view class that draws
 * it and the view-model class that feeds it. typeForItemViewModel finds the constant for a
 * view-model object, and get turns an integer code back into its constant. A view model can thus
 * be mapped to a view type, and that code back to a view class. Both lookups scan the constants in
 * declaration order and return null when nothing matches.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.AppointmentListItemView;
import epic.mychart.android.library.appointments.Views.AppointmentRequestItemView;
import epic.mychart.android.library.appointments.Views.BannerView;
import epic.mychart.android.library.appointments.Views.FooterSpacerItemView;
import epic.mychart.android.library.appointments.Views.FutureAppointmentItemView;
import epic.mychart.android.library.appointments.Views.GenericMessageItemView;
import epic.mychart.android.library.appointments.Views.InactiveOfferView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.LoadMoreItemView;
import epic.mychart.android.library.appointments.Views.LoadingItemView;
import epic.mychart.android.library.appointments.Views.PastAppointmentItemView;
import epic.mychart.android.library.appointments.Views.StandAloneOfferView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentItemView;
import epic.mychart.android.library.appointments.Views.VisitGuideItemView;
import epic.mychart.android.library.shared.ViewModels.SectionHeaderViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;

/**
 * The integer codes run 0 to 13 in declaration order and must stay distinct. If two constants
 * shared a code, get would return whichever is declared first.
 */
public enum AppointmentListItemType {
    VISIT_GUIDE(0) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return VisitGuideItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return VisitGuideItem.class;
        }
    },
    UPCOMING_APPOINTMENT(1) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return UpcomingAppointmentItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return AppointmentItemViewModel.class;
        }
    },
    FUTURE_APPOINTMENT(2) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return FutureAppointmentItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return FutureAppointmentCellViewModel.class;
        }
    },
    PAST_APPOINTMENT(3) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return PastAppointmentItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return PastAppointmentViewModel.class;
        }
    },
    STANDALONE_OFFER(4) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return StandAloneOfferView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return WaitListOfferViewModel.class;
        }
    },
    LINKED_OFFER(5) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return LinkedOfferViewModel.class;
        }
    },
    INACTIVE_OFFER(6) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return InactiveOfferView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return WaitListEntryViewModel.class;
        }
    },
    LOADING(7) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return LoadingItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return PlaceholderViewModel.class;
        }
    },
    LOAD_MORE(8) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return LoadMoreItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return ActionSourceViewModel.class;
        }
    },
    GENERIC_MESSAGE(9) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return GenericMessageItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return GenericMessageItemViewModel.class;
        }
    },
    /**
     * The view and view model for this row come from the shared package. SectionHeaderView must
     * therefore extend AppointmentListItemView, and SectionHeaderViewModel must extend
     * ItemViewModel, for these overrides to compile.
     */
    SECTION_HEADER(10) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return SectionHeaderView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return SectionHeaderViewModel.class;
        }
    },
    FOOTER_SPACER(11) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return FooterSpacerItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return FooterSpacerItemViewModel.class;
        }
    },
    JUST_SCHEDULED_BANNER(12) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return BannerView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return JustScheduledBannerViewModel.class;
        }
    },
    APPOINTMENT_REQUESTS(13) {
        @Override
        public Class<? extends AppointmentListItemView> getViewClass() {
            return AppointmentRequestItemView.class;
        }

        @Override
        public Class<? extends ItemViewModel> getViewModelClass() {
            return AppointmentRequestViewModel.class;
        }
    };

    /**
     * The code is fixed per constant by the constructor argument. It is not taken from the
     * ordinal, though the current values coincide with declaration positions.
     */
    private int _viewType;

    AppointmentListItemType(int viewType) {
        _viewType = viewType;
    }

    /**
     * Declared final, so no constant body can override the code it reports.
     */
    public final int intValue() {
        return _viewType;
    }

    public abstract Class<? extends AppointmentListItemView> getViewClass();
    public abstract Class<? extends ItemViewModel> getViewModelClass();

    /**
     * Linear scan over all constants. An unknown code such as 14 or -1 returns null, so callers
     * must handle a null result.
     */
    public static AppointmentListItemType get(int type) {
        for (AppointmentListItemType value : values()) {
            if (value._viewType == type) {
                return value;
            }
        }

        return null;
    }

    /**
     * Returns the first constant, in declaration order, whose view-model class accepts the object
     * by isInstance, so an instance of a subclass also matches. If one listed view-model class
     * extended another, the earlier-declared constant would win. A null viewModel matches nothing
     * and yields null.
     */
    public static AppointmentListItemType typeForItemViewModel(ItemViewModel viewModel) {
        for (AppointmentListItemType type : AppointmentListItemType.values()) {
            if (type.getViewModelClass().isInstance(viewModel)) {
                return type;
            }
        }

        return null;
    }
}
