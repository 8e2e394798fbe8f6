/*
 * Describes a video visit feed entry that Gson deserializes; the compact promoted and promoted
 * views share one time-sensitive layout, while the standard view uses its own.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

class VideoVisitFeedItem : FeedItem() {

    override fun getCompactPromotedViewHolderLayoutId() = R.layout.wp_hmp_feed_promoted_time_sensitive_video_visit
    override fun getPromotedViewHolderLayoutId() = R.layout.wp_hmp_feed_promoted_time_sensitive_video_visit
    override fun getStandardViewHolderLayoutId() = R.layout.wp_hmp_feed_video_visit

    /**
     * Date, time, provider and arrival details for the visit.
     */
    @SerializedName("VisitDetails")
    var visitDetails: VisitDisplayDetails? = null
        private set

    @SerializedName("VisitTypeDisplayText")
    var visitTypeDisplayText: String? = null
        private set
}
