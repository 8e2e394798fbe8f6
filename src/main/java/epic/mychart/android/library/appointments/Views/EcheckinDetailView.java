/*
 * Binds an eCheck-In item to the shared detail-item layout and sends taps on its button to the
 * eCheck-In view model's onButtonClicked. The base class does all of the header, body, button and
 * loading binding.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.EcheckinDetailViewModel;

/**
 * The eCheck-In item of the get-ready section; its button starts or continues eCheck-In.
 */
public class EcheckinDetailView extends FutureDetailItemView implements ArrivalDetailView {
    /**
     * Set only when setViewModel receives an EcheckinDetailViewModel. Until then it is null, and a
     * tap does nothing.
     */
    private EcheckinDetailViewModel itemViewModel;

    @Keep
    public EcheckinDetailView(Context context) {
        super(context);
    }

    public EcheckinDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcheckinDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onItemClicked() {
        if (itemViewModel != null) {
            itemViewModel.onButtonClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        super.setViewModel(viewModel);
        // The base call above has already bound the layout; this only keeps the typed model for
        // onItemClicked. A model of another type leaves the earlier value in place.
        if (viewModel instanceof EcheckinDetailViewModel) {
            this.itemViewModel = (EcheckinDetailViewModel) viewModel;
        }
    }
}
