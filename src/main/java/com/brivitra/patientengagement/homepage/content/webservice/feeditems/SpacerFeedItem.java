/*
 * Adds a blank gap of a set height to the feed, drawn without a sidebar.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;

/**
 * Feed item that adds blank space to the feed.
 */
public class SpacerFeedItem extends FeedItem {
    private int _height = 0;

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_spacer_item;
    }

    public int getHeight() { return _height; }

    public void setHeight(int height) {
        // Clamps negative heights to zero, so setHeight(-5) stores 0; an unset height also stays
        // 0.
        _height = height < 0 ? 0 : height;
    }

    @Override
    public boolean shouldShowSideBar() { return false; }
}
