/*
 * Visit guide item that binds through the base setViewModel and sends taps to the
 * VisitGuideViewModel's onViewGuideClicked.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.VisitGuideViewModel;

/**
 * The visit guide item of the get-ready section; its button opens the visit guide.
 */
public class VisitGuideDetailView extends FutureDetailItemView implements ArrivalDetailView {
    /**
     * Set only when the bound model is a VisitGuideViewModel; any other model leaves the earlier
     * one here.
     */
    private VisitGuideViewModel itemViewModel;

    @Keep
    public VisitGuideDetailView(Context context) {
        super(context);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onItemClicked() {
        // Null until a VisitGuideViewModel is set, so taps do nothing before then.
        if (itemViewModel != null) {
            itemViewModel.onViewGuideClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        // The base setViewModel receives every model, whatever its type; the check below only
        // decides where taps go.
        super.setViewModel(viewModel);
        if (viewModel instanceof VisitGuideViewModel) {
            this.itemViewModel = (VisitGuideViewModel) viewModel;
        }
    }
}
