/*
 * Renders an empty spacer cell that only takes up vertical space. bind writes the height from a
 * SpacerFeedItem into this view's layout parameters, and Android reads that value as pixels.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.SpacerFeedItem;

/**
 * Feed cell for rendering spacers in your feed.  The height of a spacer comes from its
 * {@link SpacerFeedItem}
 */
public class SpacerFeedCell extends BaseFeedCell {
    public SpacerFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpacerFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The spacer has no child views, so there is nothing to look up.
     */
    @Override
    public void initViews() {

    }

    @Override
    public void bind(final FeedCardType feedItem){
        super.bind(feedItem);
        if(feedItem instanceof SpacerFeedItem){
            SpacerFeedItem spacerFeedItem = (SpacerFeedItem) feedItem;
            // The existing params object is edited and then passed back through setLayoutParams,
            // which asks for a new layout. Changing the field alone would not trigger that.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = spacerFeedItem.getHeight();
            setLayoutParams(params);
        }
    }
}
