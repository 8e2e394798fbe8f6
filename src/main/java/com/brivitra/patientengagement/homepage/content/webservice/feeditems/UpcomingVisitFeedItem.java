/*
 * Holds an upcoming appointment's id, visit details and status text, filled by Gson from the JSON
 * keys on its fields, and chooses a layout for each display mode.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * Feed item representing the data needed to display an upcoming appointment card
 */
public class UpcomingVisitFeedItem extends FeedItem {

    @SerializedName("Csn")
    private String _csn;
    /**
     * Gson builds this nested VisitDisplayDetails object from the VisitDetails JSON key; it stays
     * null when that key is absent.
     */
    @SerializedName("VisitDetails")
    private VisitDisplayDetails _visitDetails;
    @SerializedName("VisitTypeDisplayText")
    private String _visitTypeDisplayText;
    @SerializedName("VisitBeingMonitoredDisplayText")
    private String _visitBeingMonitoredDisplayText;
    @SerializedName("ECheckInStatusDisplayText")
    private String  _eCheckInStatusDisplayText;

    /**
     * The compact promoted and promoted displays use the same time-sensitive layout, while the
     * standard display uses the upcoming appointment layout.
     */
    @Override
    public int getCompactPromotedViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_promoted_time_sensitive_upcoming_visit;
    }

    public String getCsn(){return _csn;}

    @Override
    public int getPromotedViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_promoted_time_sensitive_upcoming_visit;
    }

    @Override
    public int getStandardViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_upcoming_appointment;
    }

    public VisitDisplayDetails getVisitDetails() {
        return _visitDetails;
    }

    public String getVisitTypeDisplayText() {
        return _visitTypeDisplayText;
    }

    public String getVisitBeingMonitoredDisplayText() { return _visitBeingMonitoredDisplayText; }
}
