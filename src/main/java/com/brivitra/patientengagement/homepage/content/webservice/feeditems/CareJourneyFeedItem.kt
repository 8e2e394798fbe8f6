/*
 * Gson-mapped care journey feed item whose JSON keys are bound through SerializedName. All fields
 * are nullable with null defaults. The overrides choose separate layouts for the standard, compact
 * promoted and promoted view holders.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

data class CareJourneyFeedItem(
    @SerializedName("DisplayName") val displayName: String? = null,
    @SerializedName("SwoopClass") val swoopClass: String? = null,
    @SerializedName("Subheader") val subheader: List<CareJourneyHeaderPacket>? = null,
    @SerializedName("WrapUpText") val wrapUpText: String? = null,
    @SerializedName("SizeComparisonDisplayText") val sizeComparisonDisplayText: String? = null
) : FeedItem() {

    /**
     * Each override returns a fixed layout, so the item's data never changes which layout is used.
     */
    override fun getStandardViewHolderLayoutId(): Int {
        return R.layout.wp_hmp_feed_care_journey
    }

    override fun getCompactPromotedViewHolderLayoutId(): Int {
        return R.layout.wp_hmp_promoted_feed_care_journey_compact
    }

    override fun getPromotedViewHolderLayoutId(): Int {
        return R.layout.wp_hmp_promoted_feed_care_journey
    }
}
