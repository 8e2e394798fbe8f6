/*
 * Relies on FutureDetailItemView for the item's display and adds only the payment action.
 * setViewModel passes the view model to the base class and keeps it when it is a
 * CopayDetailViewModel, and onItemClicked calls onPayClicked on the kept model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;

/**
 * The copay item of the get-ready section; its button starts paying the copay.
 */
public class CopayDetailView extends FutureDetailItemView implements ArrivalDetailView {
    private CopayDetailViewModel itemViewModel;

    @Keep
    public CopayDetailView(Context context) {
        super(context);
    }

    public CopayDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CopayDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onItemClicked() {
        // With no copay view model kept yet, a tap is ignored.
        if (itemViewModel != null) {
            itemViewModel.onPayClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        // The base class receives every view model first. Only a CopayDetailViewModel replaces the
        // kept reference, so any other type leaves the previous one in place.
        super.setViewModel(viewModel);
        if (viewModel instanceof CopayDetailViewModel) {
            this.itemViewModel = (CopayDetailViewModel) viewModel;
        }
    }
}
