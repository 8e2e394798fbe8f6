/*
 * Keeps the behaviour of WPHorizontalScrollView, passing each standard view constructor straight
 * through so the view can be built in code or inflated from a layout.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

/** A horizontal scroll view that reports its scroll changes (WPHorizontalScrollView). */
public class CustomHorizontalScrollView extends WPHorizontalScrollView {
    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used when inflating with a default style attribute.
     */
    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
