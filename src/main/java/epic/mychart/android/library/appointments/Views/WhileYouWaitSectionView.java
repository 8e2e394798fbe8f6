package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.WhileYouWaitViewModel;
import epic.mychart.android.library.appointments.ViewModels.WhileYouWaitViewModel.WhileYouWaitItemsHolder.WhileYouWaitItemEntry;

/**
 * The while-you-wait section: a header and one item view per displayed item, in the configured
 * order. Each item view is made from its item type's view class. It binds only to a
 * WhileYouWaitViewModel.
 */
public class WhileYouWaitSectionView extends ItemsSectionView {

    @Keep
    public WhileYouWaitSectionView(Context context) {
        this(context, null);
    }

    public WhileYouWaitSectionView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.wp_while_you_wait_section_view, R.id.wp_while_you_wait_section_header, R.id.wp_while_you_wait_section_items);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (viewModel instanceof WhileYouWaitViewModel) {
            WhileYouWaitViewModel vm = (WhileYouWaitViewModel) viewModel;
            bind(vm.sectionHeader, vm.itemsHolder.items);
        }
    }

    @Override
    View createItemView(Object item) {
        WhileYouWaitItemEntry entry = (WhileYouWaitItemEntry) item;
        // A null view model marks an item that is not displayed.
        if (entry == null || entry.itemViewModel == null) {
            return null;
        }
        View itemView = newItemView(entry.itemType.getItemViewClass(), "WhileYouWaitItemView");
        ((WhileYouWaitItemView) itemView).setViewModel(entry.itemViewModel);
        return itemView;
    }
}
