/*
 * Shrinks a text view's measured width to its widest laid-out line plus padding, so wrapped
 * multi-line text does not keep the full width it was offered.
 */
package com.brivitra.patientengagement.homepage.content.views;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.ui.MyChartTextView;

public class WrapWidthTextView extends MyChartTextView {
    public WrapWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the widest line's width in pixels, or 0 when the layout has no lines.
     */
    private float maxLineWidth(Layout layout){
        float maxWidth = 0.0f;
        for (int i = 0; i < layout.getLineCount(); i++){
            if (layout.getLineWidth(i) > maxWidth){
                maxWidth = layout.getLineWidth(i);
            }
        }
        return maxWidth;
    }

    /**
     * Lines of 120.3 and 80 pixels give a width of 121 plus the left and right compound padding,
     * and the height from the normal measure pass is kept. With no layout, the normal result
     * stands.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if(layout != null){
            final int width = (int) Math.ceil(maxLineWidth(layout)) +
                    getCompoundPaddingLeft() + getCompoundPaddingRight();
            final int height = getMeasuredHeight();
            setMeasuredDimension(width, height);
        }
    }

}
