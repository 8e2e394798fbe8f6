package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import epic.mychart.android.library.custominterfaces.ScrollListener;

/**
 * A subclass of HorizontalScrollView that has a listener for when the scroll's position changes.
 */
public class WPHorizontalScrollView extends HorizontalScrollView
{
    /**
     * Optional. While null, scroll changes reach only the base class.
     */
    private ScrollListener scrollListener;

    /**
     * Create a new scroll view
     *
     * @param context The context of the application.
     */
    public WPHorizontalScrollView(Context context)
    {
        super(context);
    }

    /**
     * Create a new scroll view
     *
     * @param context The context of the application.
     * @param attrs   The attributes for this scroll view
     */
    public WPHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WPHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Set the interface that will be called when a scroll changes position.
     *
     * @param listener The interface for when a scroll changes position.
     */
    public void setOnScrollChangedListener(ScrollListener listener)
    {
        // Replaces any earlier listener. Passing null stops the notifications.
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // l and t are the new horizontal and vertical offsets, and oldl and oldt the previous
        // ones. The listener sees them before the base class handles the change.
        if (scrollListener != null)
        {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
