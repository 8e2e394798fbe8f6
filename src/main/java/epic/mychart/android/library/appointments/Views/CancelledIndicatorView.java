/*
 * Shows or hides a cancellation label from a single observable of an AppointmentCancelViewModel;
 * any other view model is ignored and leaves the current bindings in place. bindAndFire applies
 * the present value immediately, so a freshly bound view is already shown or hidden before it is
 * drawn.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentCancelViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * Marker shown on an appointment whose cancellation was requested. It binds only to an
 * AppointmentCancelViewModel.
 */
public class CancelledIndicatorView extends FrameLayout implements BannerBindableView {
    private TextView labelView;

    @Keep
    public CancelledIndicatorView(Context context) {
        super(context);
        initView();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Both constructors run this, and the label must exist before setViewModel binds, because the
     * listener writes to it.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_cancelled_indicator_view, this);
        labelView = findViewById(R.id.wp_cancelled_indicator_label);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        if (!(viewModel instanceof AppointmentCancelViewModel)) {
            return;
        }
        // Earlier bindings on this view are dropped, so a reused indicator follows only the new
        // view model.
        PEBindingManager.unbindAll(this);
        ((AppointmentCancelViewModel) viewModel).changeObservable.bindAndFire(this, new IPEChangeEventListener<CancelledIndicatorView, DisplayText>() {
            @Override
            public void onChangeEvent(CancelledIndicatorView source, DisplayText oldValue, DisplayText newValue) {
                // No text yet means no cancellation request: the marker stays hidden.
                source.setVisibility(newValue == null ? GONE : VISIBLE);
                // A null value also clears the label, so no old text remains while the view is
                // hidden.
                source.labelView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });
    }
}
