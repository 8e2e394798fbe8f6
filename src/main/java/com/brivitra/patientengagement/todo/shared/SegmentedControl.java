/*
 * LinearLayout made of equal-width buttons, one per title. Clicking a button selects it and then
 * calls the listener with its index. setSelectedIndex only marks the chosen child as selected and
 * dims the others; it never notifies the listener. The selected index is kept when setSegments
 * replaces the buttons.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of segments of which one is selected; choosing another tells the listener its index.
 */
public class SegmentedControl extends LinearLayout {
    public interface OnSegmentChangedListener {
        void onSegmentChanged(int index);
    }

    private OnSegmentChangedListener listener;
    /**
     * Kept even when it lies outside the current segments, so a later setSegments call can still
     * apply it.
     */
    private int selectedIndex;

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setSegments(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int index = i;
            Button segment = new Button(getContext());
            segment.setText(titles[i]);
            segment.setOnClickListener(v -> {
                setSelectedIndex(index);
                if (listener != null) {
                    listener.onSegmentChanged(index);
                }
            });
            // Width 0 with weight 1 shares the row equally among the segments.
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Reapplies the earlier selection to the new buttons.
        setSelectedIndex(selectedIndex);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            // An index with no segment leaves every segment unselected and at 0.6 alpha. For
            // example, index 5 with three segments does this.
            getChildAt(i).setSelected(i == index);
            getChildAt(i).setAlpha(i == index ? 1f : 0.6f);
        }
    }

    public void setOnSegmentChangedListener(OnSegmentChangedListener listener) {
        this.listener = listener;
    }
}
