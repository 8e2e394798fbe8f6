package com.brivitra.patientengagement.homepage.content.viewholders.viewpager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager with the smoothScrollToPosition overridden to provide a working
 * scrollOffset for that method.
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    /**
     * Keeps the last scroller started so setScrollOffset can change the offset of a scroll already
     * running.
     */
    private OffsetSmoothScroller smoothScroller;
    /**
     * Pixel offset to scroll to, set using #setScrollOffset
     */
    private int scrollOffset = 0;

    /**
     * Constructor for LinearLayoutManagerWithSmoothScroller
     * @param context
     * @param orientation
     * @param reverseLayout
     */
    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Smoothly scrolls to the specified position
     * @param recyclerView
     * @param state
     * @param position
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        // Use smoothScroller with offset set
        smoothScroller = new OffsetSmoothScroller(recyclerView.getContext());
        // A new scroller is made on every call, and it takes the current offset before it starts.
        smoothScroller.applyOffset(scrollOffset);

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Sets the scroll offset in pixels used by the smooth scroller
     * @param scrollOffset
     */
    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
        // Null until the first smoothScrollToPosition. After that, new offsets also reach the most
        // recent scroller.
        if (smoothScroller != null)
            smoothScroller.applyOffset(scrollOffset);
    }

    private class OffsetSmoothScroller extends LinearSmoothScroller {
        private int offset = 0;
        private OffsetSmoothScroller(Context context) {
            super(context);
        }

        void applyOffset(int offset) {
            this.offset = offset;
        }

        @Override
        protected int getHorizontalSnapPreference() {
            // Always returns SNAP_TO_START, whatever the scroll direction.
            return SNAP_TO_START;
        }

        /**
         * With SNAP_TO_START, lowering the first argument by offset adds offset to the returned
         * distance. For example, offset 80 stops the item 80 px in from the start edge instead of
         * flush with it.
         */
        @Override
        public int calculateDtToFit(int dx, int boxStart, int viewStart, int viewEnd, int boxEnd) {
            // Shift the first argument by the offset
            return super.calculateDtToFit(dx - offset, boxStart, viewStart, viewEnd, boxEnd);
        }
    }
}
