/*
 * A tab-style switcher item that inflates its own layout (label, badge, icon and underline) and
 * tints them between an unselected resource color and a selected color. The selected color comes
 * from the organization theme when one exists and is black otherwise. Selection changes go through
 * updateSelection, which either animates the icon tint, label color and underline alpha together
 * or sets them at once. The label and badge setters each rebuild the accessibility content
 * description, so a visible badge count is spoken together with the label. The switcher context is
 * only stored for callers to read back.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.mychartnow.R;

public class MyChartNowSwitcherItem extends ConstraintLayout {
    private final TextView badge;
    private final ImageView image;
    private final MyChartTextView label;
    private final View underline;
    private final int unselectedColor;
    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext;
    /**
     * Not final because the constructor first assigns black and may then overwrite it with the
     * theme's branded color.
     */
    private int selectedColor;

    public MyChartNowSwitcherItem(Context c) {
        // Delegates with no attributes and a default style of 0, so all setup happens in the
        // three-argument constructor.
        this(c, null, 0);
    }
    public MyChartNowSwitcherItem(Context c, AttributeSet attrs, int defStyle) {
        super(c,attrs,defStyle);

        // Attaching to this layout makes the inflated views its children, and the view lookups
        // below depend on that.
        View content = LayoutInflater.from(c).inflate(R.layout.wp_mychart_now_switcher_item, this, true);
        label = content.findViewById(R.id.buttonLabel);
        badge = content.findViewById(R.id.buttonBadge);
        image = content.findViewById(R.id.buttonImage);
        underline = content.findViewById(R.id.underlineView);

        unselectedColor = c.getResources().getColor(R.color.wp_TabBarItemColor);
        // Fallback when there is no organization context, organization or theme.
        selectedColor = Color.BLACK;

        OrganizationContext ctx = ContextProvider.getInstance().getOrganizationContext();
        if (ctx!=null && ctx.getOrganization()!=null) {
            IPETheme theme = ctx.getOrganization().getTheme();
            if (theme!=null) {
                selectedColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
            }
        }

        // The item starts unselected. The underline already carries the selected color, so
        // selection only has to change its alpha.
        underline.setAlpha(0f);
        underline.setBackgroundColor(selectedColor);

        label.setTextColor(unselectedColor);
        image.setColorFilter(unselectedColor);

        // Sets an initial description from whatever label text and badge state the inflated layout
        // holds.
        updateContentDescription();
    }

    public void setLabel(CharSequence value) {
        label.setText(value);
        updateContentDescription();
    }

    public void setLabel(@StringRes int id) {
        label.setText(id);
        updateContentDescription();
    }

    private void updateContentDescription() {
        // The label text is converted to a plain String, so a styled CharSequence passed to
        // setLabel is accepted here.
        String labelStr = label.getText().toString();
        Context c = getContext();
        // Only a GONE badge is left out of the description. With count 3, the label and "3" are
        // formatted into the string resource, while setBadgeCount(0) hides the badge and leaves
        // the plain label.
        if (badge.getVisibility() != View.GONE && c != null) {
            CharSequence badgeStr = badge.getText();
            String unreadMsg = c.getString(R.string.wp_now_tab_acc_label, labelStr, badgeStr);
            setContentDescription(unreadMsg);
        } else {
            setContentDescription(labelStr);
        }
    }

    public void updateSelection(boolean selected, boolean animated) {
        super.setSelected(selected);

        // Animations start from the current values, so a call made while a previous animation runs
        // continues from the present state rather than jumping.
        float currentIndicatorAlpha = underline.getAlpha();
        float desiredIndicatorAlpha = selected ? 1f : 0f;

        // The label's current color is the start value for both the label and the icon tint. Every
        // path here sets the two together.
        int currentTextColor = label.getCurrentTextColor();
        int desiredTextColor = selected ? selectedColor : unselectedColor;

        if (animated) {
            // The property name resolves to ImageView.setColorFilter(int), and ofArgb interpolates
            // the channels as colors rather than as plain integers.
            ObjectAnimator tintAnimator = ObjectAnimator.ofArgb(image, "colorFilter", currentTextColor, desiredTextColor);
            ObjectAnimator colorAnimator = ObjectAnimator.ofArgb(label, "textColor", currentTextColor, desiredTextColor);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(underline, "alpha", currentIndicatorAlpha, desiredIndicatorAlpha);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(tintAnimator, colorAnimator, alphaAnimator);
            // All three changes share one 500 ms linear timeline.
            animatorSet.setDuration(500);
            animatorSet.setInterpolator(new LinearInterpolator());
            animatorSet.start();
        } else {
            underline.setAlpha(desiredIndicatorAlpha);

            image.setColorFilter(desiredTextColor);
            label.setTextColor(desiredTextColor);
        }
    }

    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    public void setSwitcherContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext ctx) {
        switcherContext = ctx;
    }

    public void setBadgeCount(int count) {
        // A count of zero or below clears and hides the badge, which also drops it from the
        // content description.
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setText("");
            badge.setVisibility(View.GONE);
        }

        updateContentDescription();
    }

    public void setImage(@DrawableRes int id) {
        image.setImageResource(id);
    }
}
