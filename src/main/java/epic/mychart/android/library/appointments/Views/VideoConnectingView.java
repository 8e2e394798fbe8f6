package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import epic.mychart.android.library.R;

/**
 * Shown while the provider's status is checked before a video visit is joined.
 */
public class VideoConnectingView extends FrameLayout {
    public VideoConnectingView(Context context) {
        this(context, null);
    }

    public VideoConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.wp_apt_video_connecting_view, this);
    }
}
