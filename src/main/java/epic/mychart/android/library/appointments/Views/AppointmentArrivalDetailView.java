package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.FutureLocationItemViewModel;

/**
 * A view that represents the arrival information for an appointments details fragment.
 */
public class AppointmentArrivalDetailView extends FutureDetailItemView implements ArrivalDetailView {
    private FutureLocationItemViewModel arrivalViewModel;

    @Keep
    public AppointmentArrivalDetailView(Context context) {
        super(context);
    }

    public AppointmentArrivalDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppointmentArrivalDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called when an action is clicked; the view model is then responsible for realizing the action.
     */
    @Override
    protected void onItemClicked() {
        // Clicks do nothing until a FutureLocationItemViewModel has been supplied.
        if (arrivalViewModel != null) {
            arrivalViewModel.onActionClicked();
        }
    }

    /**
     * Sets the view model for this view. Passes the supplied view model to the superclass setViewModel
     * and keeps it if it is a FutureLocationItemViewModel.
     */
    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        // The superclass binds every model. Only a FutureLocationItemViewModel replaces the one
        // that receives clicks; any other type leaves the previous arrival view model in place.
        super.setViewModel(viewModel);
        if (viewModel instanceof FutureLocationItemViewModel) {
            this.arrivalViewModel = (FutureLocationItemViewModel)viewModel;
        }
    }
}
