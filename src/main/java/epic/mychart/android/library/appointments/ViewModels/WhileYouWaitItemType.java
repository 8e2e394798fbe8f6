package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Views.CustomFeatureSectionView;
import epic.mychart.android.library.appointments.Views.WhileYouWaitItemView;

/**
 * This enum has a single item. Its gate checks while-you-wait links on an
 * AppointmentCellViewModel, not FDI links on an AppointmentHolder as in GetReadyItemType.
 */
public enum WhileYouWaitItemType {
    CUSTOM_FEATURES {
        @Override
        public Class<? extends WhileYouWaitItemView> getItemViewClass() {
            return CustomFeatureSectionView.class;
        }

        @Override
        public Class<? extends WhileYouWaitItemViewModel> getItemViewModelClass() {
            return FdiLinksViewModel.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentCellViewModel point) {
            return FdiLinksViewModel.hasAssociatedLinks(point);
        }
    };

    /**
     * @return A reference to the class of the view to use for this item.
     */
    public abstract Class<? extends WhileYouWaitItemView> getItemViewClass();

    /**
     * @return A reference to the class of the view model to use for this item.
     */
    public abstract Class<? extends WhileYouWaitItemViewModel> getItemViewModelClass();


    /**
     * @return true if the item should be displayed (if eligible), otherwise false.
     */
    public abstract boolean shouldDisplayItem(AppointmentCellViewModel ACVM);
}
