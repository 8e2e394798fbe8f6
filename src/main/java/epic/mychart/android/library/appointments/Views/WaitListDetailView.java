package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.WaitListItemViewModel;

/**
 * The wait-list detail of an appointment: header, message and the add/remove button (addToWaitList decides what a tap does from the appointment's wait-list status).
 */
public class WaitListDetailView extends FutureDetailItemView {
    private WaitListItemViewModel itemViewModel;

    @Keep
    public WaitListDetailView(Context context) {
        super(context);
    }

    public WaitListDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemClicked() {
        if (itemViewModel != null) {
            itemViewModel.addToWaitList();
        }
    }

    public void setViewModel(WaitListItemViewModel viewModel) {
        this.itemViewModel = viewModel;
        bindItem(viewModel);
    }
}
