/*
 * A feed card holding a feature name and a VisitDisplayDetails object, both read from JSON by Gson
 * and returned as is, drawn with the avs layout.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AvsFeedItem extends FeedItem {

    @SerializedName("FeatureNameDisplayText")
    private String _featureNameDisplayText;

    @SerializedName("VisitDetails")
    private VisitDisplayDetails _visitDetails;

    public String getFeatureNameDisplayText() {
        return _featureNameDisplayText;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_avs;
    }

    public VisitDisplayDetails getVisitDetails() {
        return _visitDetails;
    }
}
