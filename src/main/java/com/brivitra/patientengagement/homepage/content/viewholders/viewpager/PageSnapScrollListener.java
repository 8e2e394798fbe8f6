package com.brivitra.patientengagement.homepage.content.viewholders.viewpager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.homepage.R;

/**
 * RecyclerView scroll listener used to detect which page the view pager adapter is currently on
 * by comparing the center of the recyclerview screen to the dimensions of each page.
 */
public class PageSnapScrollListener extends RecyclerView.OnScrollListener {
    private RecyclerView recyclerView;
    private PageSelectedListener pageListener;
    private int itemWidth; //width of each page in pixels
    private int itemMargin; //margin used between pages in pixels
    /**
     * Negative means not yet read. The width is cached on the first callback and never refreshed,
     * so later width changes are not seen.
     */
    private int cachedWidth = -1; //width of the recyclerview in pixels

    /**
     * Constructor for PageSnapScrollListener
     * @param recyclerView The recyclerview to which this scroll listener is attached
     * @param pageListener Listener to notify on page changes
     * @param itemWidth Used to detect which page is currently focused. For equal width of display pages, just set to recyclerView.getWidth();
     */
    public PageSnapScrollListener(RecyclerView recyclerView, PageSelectedListener pageListener, int itemWidth) {
        this.recyclerView = recyclerView;
        this.pageListener = pageListener;
        this.itemWidth = itemWidth;
        // The page math assumes pages are spaced by exactly this dimension.
        this.itemMargin = recyclerView.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Snapping and page selection happen only once scrolling has settled.
        if (layoutManager != null && newState == RecyclerView.SCROLL_STATE_IDLE) {

            //If width is not set yet the value will be negative
            if(cachedWidth < 0) {
                cachedWidth = this.recyclerView.getWidth();
            }

            //1. find the relative position of the center of the view by adding half width to current scroll offset
            int offset = this.recyclerView.computeHorizontalScrollOffset() + cachedWidth / 2;

            //2. adjust offset by itemMargin/2
            offset += itemMargin / 2;

            //3. calculate which view is focused by dividing offset by pixel width of the views
            int currentPageIdx = offset / (itemWidth + itemMargin);

            //4. scroll to the position based on view offset
            if (layoutManager instanceof LinearLayoutManagerWithSmoothScroller) {
                //check if we are on the last page or first page so we don't have gaps
                if (currentPageIdx == 0) { //if we are on the first page, scroll all the way left
                    ((LinearLayoutManagerWithSmoothScroller) layoutManager).setScrollOffset(0);
                } else if (currentPageIdx == layoutManager.getItemCount() - 1) { //last page
                    //only scroll to end if user dragged to last page
                    if(recyclerView.computeHorizontalScrollOffset() >=  recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth())
                        return;

                    ((LinearLayoutManagerWithSmoothScroller) layoutManager).setScrollOffset(cachedWidth - itemWidth - itemMargin);
                }
                else {
                    ((LinearLayoutManagerWithSmoothScroller) layoutManager).setScrollOffset((cachedWidth - itemWidth - itemMargin) / 2);
                }
            }

            // Mirrored only after the offset was chosen from the unmirrored index. With 5 items,
            // index 0 becomes 4.
            if (recyclerView.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left) && recyclerView.getAdapter() != null)
                currentPageIdx = recyclerView.getAdapter().getItemCount() - 1 - currentPageIdx;

            recyclerView.smoothScrollToPosition(currentPageIdx);

            pageListener.onPageSelected(currentPageIdx);
        }
    }

    /**
     * Same page math as above, but run on every scroll step with no snapping. The listener can be
     * called many times with the same index.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {

            //If width is not set yet the value will be negative
            if(cachedWidth < 0) {
                cachedWidth = this.recyclerView.getWidth();
            }

            //1. find the relative position of the center of the view by adding half width to current scroll offset
            int offset = this.recyclerView.computeHorizontalScrollOffset() + cachedWidth / 2;

            //2. adjust offset by itemMargin/2
            offset += itemMargin / 2;

            //3. calculate which view is focused by dividing offset by pixel width of the views
            int currentPageIdx = offset / (itemWidth + itemMargin);

            if (recyclerView.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left) && recyclerView.getAdapter() != null)
                currentPageIdx = recyclerView.getAdapter().getItemCount() - 1 - currentPageIdx;

            pageListener.onPageSelected(currentPageIdx);
        }

    }
}
