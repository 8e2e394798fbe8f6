/*
 * Inflates its layout once and shows a VideoVisitQueueViewModel's queueTime in the label, updating
 * it whenever the value changes. The text is resolved against the view's own context. View models
 * of any other type are ignored.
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
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.VideoVisitQueueViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * Shows when an on-demand video visit was queued. It binds only to a VideoVisitQueueViewModel.
 */
public class VideoVisitQueueTimeView extends FrameLayout implements BannerBindableView {
    /**
     * Found once in initView; both constructors call initView, so it is set before any binding.
     */
    private TextView queueTimeView;

    @Keep
    public VideoVisitQueueTimeView(Context context) {
        super(context);
        initView();
    }

    public VideoVisitQueueTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The layout is inflated into this FrameLayout as its parent, and the label is then looked up
     * among the new children.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_video_visit_queue_time_view, this);
        queueTimeView = findViewById(R.id.wp_video_visit_queue_time_label);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // A view model of another type returns before unbinding, so the previous time stays shown.
        if (!(viewModel instanceof VideoVisitQueueViewModel)) {
            return;
        }
        PEBindingManager.unbindAll(this);
        ((VideoVisitQueueViewModel) viewModel).queueTime.bindAndFire(this, new IPEChangeEventListener<VideoVisitQueueTimeView, DisplayText>() {
            @Override
            public void onChangeEvent(VideoVisitQueueTimeView source, DisplayText oldValue, DisplayText newValue) {
                // A null value clears the label so no stale time remains.
                source.queueTimeView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });
    }
}
