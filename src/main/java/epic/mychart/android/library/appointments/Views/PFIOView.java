/*
 * Binds a PFIO item to the shared detail-item layout and sends taps on its button to the
 * PfioDetailViewModel's onOptInClicked. The header, body, button and loading display come from the
 * base class.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.PfioDetailViewModel;

/**
 * The PFIO opt-in item of the get-ready section; its button asks to opt in.
 */
public class PFIOView extends FutureDetailItemView implements ArrivalDetailView {
    /**
     * Set only by a PfioDetailViewModel; it is null until then, so early taps do nothing.
     */
    private PfioDetailViewModel itemViewModel;

    @Keep
    public PFIOView(Context context) {
        super(context);
    }

    public PFIOView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PFIOView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onItemClicked() {
        if (itemViewModel != null) {
            itemViewModel.onOptInClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        super.setViewModel(viewModel);
        // A model of another type leaves this field unchanged after the base binding has run.
        if (viewModel instanceof PfioDetailViewModel) {
            this.itemViewModel = (PfioDetailViewModel) viewModel;
        }
    }
}
