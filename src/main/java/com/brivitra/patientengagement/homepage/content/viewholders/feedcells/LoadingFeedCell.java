package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.homepage.content.viewholders.BaseFeedCell;

/**
 * A feed cell designed to be shown while any content better than a loading indicator
 * isn't immediately available.
 */
public class LoadingFeedCell extends BaseFeedCell {
    /**
     * This cell binds no data of its own. Whatever it shows comes from its layout and
     * BaseFeedCell.
     */
    public LoadingFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initViews() {
        // This cell has no child views to look up.
    }
}
