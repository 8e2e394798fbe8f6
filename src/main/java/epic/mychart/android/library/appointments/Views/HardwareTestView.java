/*
 * Binds a hardware-test item to the shared detail-item layout and sends taps on its button to the
 * HardwareTestViewModel's onTestClicked. The base class does the layout binding itself.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.HardwareTestViewModel;

/**
 * The video hardware test item of the get-ready section; its button starts the test.
 */
public class HardwareTestView extends FutureDetailItemView implements ArrivalDetailView {
    /**
     * Null until a HardwareTestViewModel is bound; a tap before then is ignored.
     */
    private HardwareTestViewModel itemViewModel;

    @Keep
    public HardwareTestView(Context context) {
        super(context);
    }

    public HardwareTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HardwareTestView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onItemClicked() {
        if (itemViewModel != null) {
            itemViewModel.onTestClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        super.setViewModel(viewModel);
        // A model of another type still reaches the base binding above but leaves this field as it
        // was.
        if (viewModel instanceof HardwareTestViewModel) {
            this.itemViewModel = (HardwareTestViewModel) viewModel;
        }
    }
}
