package com.brivitra.patientengagement.core.ui.buttons.legacy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.R;

/**
 * Lays out its buttons side by side with equal widths when each one's natural width fits in its
 * share of the row, and stacks them at full width otherwise.
 */
public class LegacyCoreButtonSet extends LinearLayout {

    private final int spacing;

    public LegacyCoreButtonSet(@NonNull Context context) {
        this(context, null);
    }

    public LegacyCoreButtonSet(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        spacing = getResources().getDimensionPixelSize(R.dimen.wp_general_padding_half);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int visibleCount = 0;
        int widest = 0;
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            visibleCount++;
            child.measure(unbounded, unbounded);
            widest = Math.max(widest, child.getMeasuredWidth());
        }
        // Each button gets an equal share of the row, less the spacing between them.
        int share = visibleCount > 0 ? (available - spacing * (visibleCount - 1)) / visibleCount : available;
        boolean horizontal = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || widest <= share;
        setOrientation(horizontal ? HORIZONTAL : VERTICAL);

        boolean first = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (horizontal) {
                params.width = 0;
                params.weight = 1;
                params.setMargins(first ? 0 : spacing, 0, 0, 0);
            } else {
                params.width = LayoutParams.MATCH_PARENT;
                params.weight = 0;
                params.setMargins(0, first ? 0 : spacing, 0, 0);
            }
            first = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
