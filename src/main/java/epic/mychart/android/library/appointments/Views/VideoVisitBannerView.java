/*
 * Inflates its layout once and shows a VideoVisitBannerViewModel's bannerText in the message view,
 * updating it whenever the value changes. The text is resolved against the view's own context.
 * View models of any other type are ignored.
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
import epic.mychart.android.library.appointments.ViewModels.VideoVisitBannerViewModel;
import epic.mychart.android.library.customobjects.DisplayText;

/**
 * Banner telling the patient how to join the video visit, or why it cannot be joined. It binds
 * only to a VideoVisitBannerViewModel.
 */
public class VideoVisitBannerView extends FrameLayout implements BannerBindableView {
    /**
     * Looked up once in initView, which both constructors call before setViewModel can use it.
     */
    private TextView messageView;

    @Keep
    public VideoVisitBannerView(Context context) {
        super(context);
        initView();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Inflates with this view as the parent, so the layout's contents become children of this
     * FrameLayout; the message view is then found among them.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.wp_video_visit_banner_view, this);
        messageView = findViewById(R.id.wp_video_visit_banner_message);
    }

    @Override
    public void setViewModel(AppointmentViewModel viewModel) {
        // Another view model type returns before unbinding, so the previous text stays.
        if (!(viewModel instanceof VideoVisitBannerViewModel)) {
            return;
        }
        PEBindingManager.unbindAll(this);
        ((VideoVisitBannerViewModel) viewModel).bannerText.bindAndFire(this, new IPEChangeEventListener<VideoVisitBannerView, DisplayText>() {
            @Override
            public void onChangeEvent(VideoVisitBannerView source, DisplayText oldValue, DisplayText newValue) {
                // A null DisplayText clears the message rather than leaving the earlier text on
                // screen.
                source.messageView.setText(newValue == null ? null : newValue.getText(source.getContext()));
            }
        });
    }
}
