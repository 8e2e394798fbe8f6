package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import android.content.Context
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.google.gson.annotations.SerializedName

/**
 * Represents Pregnancy Hub progress information.
 */
data class PregnancyHubProgressFeedItem(
        @SerializedName("GestationAgeDisplayText") val gestationAgeDisplayText: String? = null,
        @SerializedName("DueDateFormattedDisplayText") val dueDateFormattedDisplayText: String? = null,
        @SerializedName("SizeComparisonDisplayText") val sizeComparisonDisplayText: String? = null,
        @SerializedName("SizeComparisonIconKey") val sizeComparisonIconKey: String? = null,
        @SerializedName("HasSelfEnrolledInCarePlan") val hasSelfEnrolledInCarePlan: Boolean = false,
        @SerializedName("HasCareJourney") val hasCareJourney: Boolean? = null,
        @SerializedName("DisplayName") val displayName: String? = null,
        @SerializedName("SwoopClass") val swoopClass: String? = null,
        @SerializedName("Subheader") val subheader: List<CareJourneyHeaderPacket>? = null)
    : FeedItem() {

    /**
     * Returns the size comparison icon only when a context and icon key exist, the promoted layout
     * is in use, and there is no care journey (hasCareJourney is false or displayName is empty). A
     * null hasCareJourney counts as having one. In all other cases the icon comes from FeedItem.
     */
    override fun getIcon(context: Context?): IImageDataSource? {
        // Without a care journey to show, the promoted layout uses the size comparison icon
        if (context == null || StringUtils.isNullOrEmpty(sizeComparisonIconKey) || !shouldUsePromotedLayout()
            || (hasCareJourney != false && !StringUtils.isNullOrEmpty(displayName))) {
            return super.getIcon(context)
        }

        // The key was checked non-empty above, so !! cannot throw here.
        return ImageDataSources.getImageDataSource(context, sizeComparisonIconKey!!)
    }

    override fun getCompactPromotedViewHolderLayoutId(): Int = R.layout.wp_hmp_promoted_feed_pregnancy_hub_progress_compact
    override fun getPromotedViewHolderLayoutId(): Int = R.layout.wp_hmp_promoted_feed_pregnancy_hub_progress
    override fun getStandardViewHolderLayoutId(): Int = when {
            // Only the standard layout switches to the legacy card. The promoted layouts never do.
            shouldUseLegacyCard() -> R.layout.wp_hmp_legacy_pregnancy_hub_progress
            else -> R.layout.wp_hmp_feed_pregnancy_hub_progress
        }

    /**
     * This method determines whether the feed item should use the legacy card design.
     *
     * Without a care journey, the legacy card is always used for the progress widget.
     *
     * @return True if legacy card should be used, otherwise false.
     */
    override fun shouldUseLegacyCard(): Boolean {
        // A blank displayName or an explicit false forces the legacy card, while null
        // hasCareJourney does not. The base rule applies only outside the promoted layout.
        return hasCareJourney == false || displayName.isNullOrBlank()
                || (!shouldUsePromotedLayout() && super.shouldUseLegacyCard())
    }
}
