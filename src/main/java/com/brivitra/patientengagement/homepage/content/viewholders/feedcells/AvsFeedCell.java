/*
 * Renders an after-visit summary feed item. The header shows the feature name, and a visit-details
 * control bound to the item's visit details shows the rest. initViews looks up that control, and
 * bind uses it after super.bind.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.content.views.FeedVisitDetailsControl;
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType;
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.AvsFeedItem;

public class AvsFeedCell extends FeedCell {

    public AvsFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvsFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private FeedVisitDetailsControl visitDetailsControl;

    @Override
    public void initViews() {
        super.initViews();
        visitDetailsControl = findViewById(R.id.wp_hmp_visit_display);
    }

    /**
     * Items of any other type get only the base binding.
     */
    @Override
    public void bind(FeedCardType item) {
        super.bind(item);
        if (item instanceof AvsFeedItem) {
            AvsFeedItem avsFeedItem = (AvsFeedItem) item;
            displayText.setSemiBoldText(avsFeedItem.getFeatureNameDisplayText());
            visitDetailsControl.bindDetails(avsFeedItem.getVisitDetails());
        }
    }
}
