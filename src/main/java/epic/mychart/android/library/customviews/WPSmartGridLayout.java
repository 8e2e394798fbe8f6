/*
 * Arranges children in a grid whose column count follows the available width. Once an item width
 * is set, each measure pass divides the width by it and reassigns every child, in order, to
 * row-major cells before the normal GridLayout measure; with no item width it measures as a plain
 * GridLayout.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.widget.GridLayout;
import android.util.AttributeSet;
import android.view.View;

public class WPSmartGridLayout extends GridLayout
{
    private int itemWidth = 0;
    /**
     * Keeps the reassignment from running again while it is already in progress.
     */
    private boolean isLayingOut = false;

    public WPSmartGridLayout(Context context) {
        super(context);
    }

    public WPSmartGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WPSmartGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        if (itemWidth > 0 && !isLayingOut)
        {
            isLayingOut = true;
            // At least one column, even when the available width is smaller than an item
            int columnCount = Math.max(1, MeasureSpec.getSize(widthSpec) / itemWidth);

            // Row-major fill, e.g. width 1000 and item width 300 give 3 columns, so the child at
            // index 3 lands in row 1, column 0.
            int row = 0;
            int col = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);

                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                lp.rowSpec = GridLayout.spec(row, 1);
                // Column weight 1 lets each column stretch to share leftover width.
                lp.columnSpec = GridLayout.spec(col, 1, 1f);
                child.setLayoutParams(lp);

                col++;
                if (col >= columnCount)
                {
                    row++;
                    col = 0;
                }
            }
            requestLayout();

            setColumnCount(columnCount);
            isLayingOut = false;
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * A value of zero or less leaves onMeasure as plain GridLayout; a new value takes effect at
     * the next measure.
     */
    public void setItemWidth(int width)
    {
        itemWidth = width;
    }
}
