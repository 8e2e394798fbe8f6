/*
 * Relies on FutureDetailItemView for the item's display and adds only what its button does.
 * setViewModel passes the view model to the base class and keeps it when it is a
 * ConfirmationDetailViewModel, and onItemClicked calls confirm on the kept model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.ConfirmationDetailViewModel;

/**
 * The confirmation item of the get-ready section; its button confirms the appointment.
 */
public class ConfirmationDetailView extends FutureDetailItemView implements ArrivalDetailView {
    private ConfirmationDetailViewModel itemViewModel;

    @Keep
    public ConfirmationDetailView(Context context) {
        super(context);
    }

    public ConfirmationDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmationDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onItemClicked() {
        // Before a matching view model arrives, a click does nothing.
        if (itemViewModel != null) {
            itemViewModel.confirm();
        }
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        // The base class receives every view model first. The field below is set only for a
        // matching type, so any other type leaves the previous reference in place.
        super.setViewModel(viewModel);
        if (viewModel instanceof ConfirmationDetailViewModel) {
            this.itemViewModel = (ConfirmationDetailViewModel) viewModel;
        }
    }
}
