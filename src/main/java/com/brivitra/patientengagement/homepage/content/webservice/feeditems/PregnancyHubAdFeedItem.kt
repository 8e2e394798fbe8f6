/*
 * Carries the name, invitation text and swoop class that Gson reads for a Pregnancy Hub promotion.
 * Each of the compact promoted, promoted and standard presentations gets its own layout.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

/**
 * Represents a feed item promoting Pregnancy Hub, in the context of a Feed.
 */
data class PregnancyHubAdFeedItem(@SerializedName("DisplayName") val displayName: String? = null,
                                  @SerializedName("InvitationText") val invitationText: String? = null,
                                  @SerializedName("SwoopClass") val swoopClass: String? = null)
    : FeedItem() {

    /**
     * All three layouts are fixed and do not depend on the parsed fields.
     */
    override fun getCompactPromotedViewHolderLayoutId(): Int = R.layout.wp_hmp_promoted_feed_pregnancy_hub_ad_compact
    override fun getPromotedViewHolderLayoutId(): Int = R.layout.wp_hmp_promoted_feed_pregnancy_hub_ad
    override fun getStandardViewHolderLayoutId(): Int = R.layout.wp_hmp_feed_pregnancy_hub_ad

}
