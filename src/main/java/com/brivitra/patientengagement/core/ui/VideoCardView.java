/*
 * Builds a tappable row in code with a play icon and a link-styled caption, and plays a video URL
 * through a component host. bindResponse stores the URL from a response and reports whether it is
 * non-empty, and the caller uses that result to set the card's visibility. setComponentHost
 * supplies the host. The two may be called in either order, because a tap checks both only when it
 * happens.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A card inviting the user to watch a how-to video. Tapping it plays the video over the current
 * screen.
 */
public class VideoCardView extends LinearLayout {

    @Nullable
    private IComponentHost componentHost;
    @Nullable
    private String videoUrl;

    public VideoCardView(@NonNull Context context) {
        this(context, null);
    }

    public VideoCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
        setPadding(padding, padding, padding, padding);

        ImageView playIcon = new ImageView(context);
        playIcon.setImageResource(android.R.drawable.ic_media_play);
        // The icon is decorative; the caption carries the meaning for accessibility services.
        playIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(playIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        MyChartTextView title = new MyChartTextView(context);
        title.setFontRamp(FontRamp.Link);
        title.setText(R.string.wp_core_onboarding_how_to_video);
        title.setPadding(padding, 0, 0, 0);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // A tap before both a host and a URL are set does nothing, since playVideo checks each of
        // them.
        setOnClickListener(v -> playVideo());
    }

    /**
     * The host that shows the video when the card is tapped.
     */
    public void setComponentHost(@Nullable IComponentHost componentHost) {
        this.componentHost = componentHost;
    }

    /**
     * Takes the video from {@code response}.
     *
     * @return true if the response has a video to show, so the card should be visible
     */
    public boolean bindResponse(@Nullable VideoResponse response) {
        // A null response clears any earlier URL, so a card that is bound again no longer plays
        // the old video.
        videoUrl = response == null ? null : response.getVideoUrl();
        return !StringUtils.isNullOrEmpty(videoUrl);
    }

    private void playVideo() {
        // Returns quietly when either the host or the URL is missing, instead of failing.
        if (componentHost == null || StringUtils.isNullOrEmpty(videoUrl)) {
            return;
        }
        DialogFragment videoFragment = EmbeddedVideoFragment.newInstance(videoUrl);
        // Removes the dialog's title area so the video fills the dialog.
        videoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The host is left to decide how a fragment sent with ALERT navigation is shown.
        componentHost.navigateTo(videoFragment, NavigationType.ALERT);
    }
}
