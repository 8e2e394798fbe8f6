package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.GetReadySectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.GetReadySectionViewModel.GetReadyItemsManager.GetReadyItemEntry;

/**
 * The get-ready section: a header and one item view per displayed get-ready item, in the
 * configured order. Each item view is made from its item type's view class. It binds only to a
 * GetReadySectionViewModel.
 */
public class GetReadySectionView extends ItemsSectionView {

    @Keep
    public GetReadySectionView(Context context) {
        this(context, null);
    }

    public GetReadySectionView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.wp_get_ready_section_view, R.id.wp_get_ready_section_header, R.id.wp_get_ready_section_items);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (viewModel instanceof GetReadySectionViewModel) {
            GetReadySectionViewModel vm = (GetReadySectionViewModel) viewModel;
            bind(vm.header, vm.itemsManager.items);
        }
    }

    @Override
    View createItemView(Object item) {
        GetReadyItemEntry entry = (GetReadyItemEntry) item;
        // A null view model marks an item that is not displayed.
        if (entry == null || entry.viewModel == null) {
            return null;
        }
        View itemView = newItemView(entry.itemType.getItemViewClass(), "ArrivalDetailView");
        ((ArrivalDetailView) itemView).setViewModel(entry.viewModel);
        return itemView;
    }
}
