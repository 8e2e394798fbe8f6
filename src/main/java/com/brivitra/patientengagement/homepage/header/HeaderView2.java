package com.brivitra.patientengagement.homepage.header;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.homepage.HomePageDimens;

/**
 * Extends ProxySelectionListener, so the header also receives person selection and cancel events
 * from the dropdown.
 */
public interface HeaderView2 extends ProxySelectionListener {

    void animateHeader(boolean shifted, int offset);

    void setMargins(int left, int top, int right, int bottom);

    void setAnimating(boolean animating);

    void collapse();

    HomePageDimens.ItemLayout getQuickLinkLayout();

    void setContentTopMargin(int topMargin);

    View getContentContainer();

    void restorePage(boolean animate);

    void addHeaderView(ViewGroup parent, FrameLayout.LayoutParams layoutParams);

    void setHeaderAction(View.OnClickListener action, int tintColor);

    boolean isExpanded();

    void expand();

    boolean isVisible();

    /**
     * Shows the overlay, fading it in over duration after delay when animated is true, at once
     * otherwise.
     */
    void animateTo(int duration, long delay, Animation.AnimationListener listener, boolean animated);

    void reset();

    void setButtonClickListener(View button, View.OnClickListener clickListener);

    void updateHeaderLayout();

    void showFunFacts();

    void scrollFeedToTop();

    /**
     * Fades the overlay out over duration, or over contentDuration when that is longer and
     * duration is not 0, and reports to listener.
     */
    void animateAlpha(int duration, Animation.AnimationListener listener, int contentDuration);

    boolean isAnimating();

}
