/*
 * Measures and places children in a grid whose column count follows from the available width and
 * the item width. onMeasure stores the column count and cell width in fields that onLayout then
 * reuses, so each layout relies on the last measure pass. Children set to GONE take no cell in
 * either pass, and both passes walk the children in the same order, so the rows line up.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lays out its children in rows of equal-width cells. As many cells of the item width as fit go in
 * each row, the spare width is shared out between them, and each row is as tall as its tallest
 * child.
 */
public class SmartGridLayout extends ViewGroup {

    private int itemWidth;
    private int columns = 1;
    private int cellWidth;

    public SmartGridLayout(@NonNull Context context) {
        super(context);
    }

    public SmartGridLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param itemWidth The smallest width, in pixels, a cell may have
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        // With 350px available and an item width of 100 this gives 3 columns. At least one column
        // is kept when the item width is wider than the space, and an item width of 0 also means
        // one column.
        columns = itemWidth > 0 ? Math.max(1, available / itemWidth) : 1;
        // Integer division drops the remainder, e.g. 350 / 3 gives 116px cells and leaves 2px
        // unused in each row.
        cellWidth = available / columns;

        int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is forced to exactly the cell width, while its height follows its own
            // layout params within the parent's height spec.
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            column++;
            if (column == columns) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        // Adds the height of a last, partly filled row; after a full last row rowHeight is already
        // 0.
        height += rowHeight;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int top = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // In right-to-left layouts column 0 sits against the right padding and later columns
            // move leftward.
            int left = rtl
                    ? getWidth() - getPaddingRight() - (column + 1) * cellWidth
                    : getPaddingLeft() + column * cellWidth;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            column++;
            if (column == columns) {
                top += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
