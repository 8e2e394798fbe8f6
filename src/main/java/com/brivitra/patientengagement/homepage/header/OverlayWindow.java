package com.brivitra.patientengagement.homepage.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * The layer of the home page that shows content (search results, the person switcher, fun facts)
 * over the page, on a blurred or tinted backdrop that can close it when tapped.
 */
public class OverlayWindow extends FrameLayout {

    /**
     * True while the overlay is being shown or dismissed; the page then leaves it alone.
     */
    public boolean animating;

    public OverlayWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a backdrop blurring the given view; a tap on it calls the listener (none when null).
     */
    public void addBlurView(View source, @Nullable OnClickListener listener) {
        BlurBackdropView backdrop = new BlurBackdropView(getContext());
        addView(backdrop, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backdrop.startBlur(source, 20f, Color.TRANSPARENT);
        if (listener != null) {
            backdrop.setOnClickListener(listener);
        }
    }

    /**
     * Adds a backdrop of the given colour; a tap on it calls the listener.
     */
    public void addTintView(OnClickListener listener, @ColorInt int color) {
        View tint = new View(getContext());
        tint.setBackgroundColor(color);
        tint.setOnClickListener(listener);
        addView(tint, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the given content over the backdrops.
     */
    public void setContentView(View content, ViewGroup.LayoutParams params) {
        addView(content, params);
    }

    /**
     * Fades the overlay in.
     *
     * @param animated false shows it at once
     */
    public void showAnimated(int duration, long delay, @Nullable Animation.AnimationListener listener, boolean animated) {
        setVisibility(VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(animated ? duration : 0);
        fadeIn.setStartOffset(animated ? delay : 0);
        animating = true;
        fadeIn.setAnimationListener(new ForwardingListener(listener, false));
        startAnimation(fadeIn);
    }

    /**
     * Fades the overlay out over the duration, then removes its content and backdrops.
     *
     * @param contentDuration how long the content itself takes to fade
     */
    public void dismiss(int duration, @Nullable Animation.AnimationListener listener, int contentDuration) {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(Math.max(duration, duration > 0 ? contentDuration : 0));
        animating = true;
        fadeOut.setAnimationListener(new ForwardingListener(listener, true));
        startAnimation(fadeOut);
    }

    private class ForwardingListener implements Animation.AnimationListener {
        private final Animation.AnimationListener listener;
        private final boolean dismissing;

        ForwardingListener(@Nullable Animation.AnimationListener listener, boolean dismissing) {
            this.listener = listener;
            this.dismissing = dismissing;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (listener != null) {
                listener.onAnimationStart(animation);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            if (dismissing) {
                removeAllViews();
                setVisibility(GONE);
            }
            if (listener != null) {
                listener.onAnimationEnd(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (listener != null) {
                listener.onAnimationRepeat(animation);
            }
        }
    }
}
