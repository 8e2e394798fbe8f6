package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;

/**
 * Represents a special feed item for displaying a loading indicator in the feed.
 */
public class LoadingFeedItem extends FeedItem {
    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_loading;
    }

    @Override
    public boolean shouldShowSideBar() {
        // Never shows the side bar, whatever the promoted or hidden state.
        return false;
    }
}
