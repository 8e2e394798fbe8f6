/*
 * Builds an onboarding page's title and body text views in code, stacked vertically, and fills
 * them through setContent. Each text hides its view when empty, and moveAccessibilityFocus picks
 * whichever view is left visible for screen readers.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * The title and body text of an onboarding page.
 */
public class OnboardingTextContentView extends LinearLayout {

    private final MyChartTextView titleView;
    private final MyChartTextView bodyView;

    public OnboardingTextContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_padding);

        titleView = new MyChartTextView(context);
        titleView.setFontRamp(FontRamp.H2);
        // Marks the title as a heading so screen readers can jump to it.
        titleView.setAccessibilityHeading(true);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        bodyView = new MyChartTextView(context);
        bodyView.setFontRamp(FontRamp.Body);
        // Top padding only, which spaces the body below the title.
        bodyView.setPadding(0, padding, 0, 0);
        addView(bodyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the title and body; an empty one is hidden.
     */
    public void setContent(String title, String body) {
        titleView.setText(title);
        // Visibility is set on every call, so a view hidden for one page reappears when later text
        // is not empty.
        titleView.setVisibility(StringUtils.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
        bodyView.setText(body);
        bodyView.setVisibility(StringUtils.isNullOrEmpty(body) ? View.GONE : View.VISIBLE);
    }

    /**
     * Moves accessibility focus to the title, or to the body when there is no title.
     */
    public void moveAccessibilityFocus() {
        // With title "" and body "Welcome" the title is gone and the body gets focus; the body is
        // chosen even when it is gone too.
        View target = titleView.getVisibility() == View.VISIBLE ? titleView : bodyView;
        target.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
