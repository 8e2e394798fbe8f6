package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.ItemViewModel;

/**
 * A row of the appointment list. The list creates it by reflection from
 * AppointmentListItemType.getViewClass() and hands it the row's view model.
 */
public interface AppointmentListItemView {
    void setViewModel(ItemViewModel viewModel);
}
