package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;

/**
 * An item of the get-ready section. GetReadySectionView creates it by reflection through its
 * Context-only constructor from GetReadyItemType.getItemViewClass() and hands it the item's view
 * model.
 */
public interface ArrivalDetailView {
    void setViewModel(FutureDetailBindable viewModel);
}
