package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.WhileYouWaitItemViewModel;

/**
 * An item of the while-you-wait section. WhileYouWaitSectionView creates it by reflection through
 * its Context-only constructor from WhileYouWaitItemType.getItemViewClass() and hands it the
 * item's view model.
 */
public interface WhileYouWaitItemView {
    void setViewModel(WhileYouWaitItemViewModel viewModel);
}
