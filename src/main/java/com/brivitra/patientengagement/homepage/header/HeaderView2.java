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

    void animateHeader(boolean b, int i);

    void setMargins(int i, int i1, int i2, int i3);

    void setAnimating(boolean b);

    void collapse();

    HomePageDimens.ItemLayout getHeaderContext();

    void setHeaderColor(int headerColor);

    View getHeaderView();

    void setLoading(boolean isLoading);

    void addHeaderView(ViewGroup parent, FrameLayout.LayoutParams layoutParams);

    void setHeaderAction(View.OnClickListener action, int maxWidthDp);

    boolean isExpanded();

    void expand();

    boolean isVisible();

    /**
     * TO_HEIGHT is the target height; fade also animates transparency when true.
     */
    void animateTo(int TO_HEIGHT, long duration, Animation.AnimationListener listener, boolean fade);

    void reset();

    void setButtonClickListener(View button, View.OnClickListener clickListener);

    void hideHeader();

    void refresh();

    void clearHeader();

    /**
     * Animates transparency to toAlpha over duration and reports to listener.
     */
    void animateAlpha(int toAlpha, Animation.AnimationListener listener, int duration);

    boolean isAnimating();

}
