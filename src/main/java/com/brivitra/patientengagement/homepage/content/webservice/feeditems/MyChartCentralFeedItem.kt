/*
 * Holds header and summary text that Gson reads from "HeaderText" and "SummaryText"; both stay
 * null when a key is missing.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

/**
 * Represents mychart central information
 */
data class MyChartCentralFeedItem(
        @SerializedName("HeaderText") val headerText: String? = null,
        @SerializedName("SummaryText") val summaryText: String? = null)
    : FeedItem() {

    /**
     * Only the standard layout is overridden, so any promoted layout comes from FeedItem.
     */
    override fun getStandardViewHolderLayoutId(): Int = R.layout.wp_hmp_feed_mychart_central

}
