/*
 * Fills a promoted feed card with pregnancy hub progress: a semi-bold title plus care-journey
 * details built from the item's subheader and size-comparison text, over a swoop tinted by the
 * item's swoopClass. initViews finds the two detail views, and bind fills them only for a
 * PregnancyHubProgressFeedItem.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.util.FeedColorMapper
import com.brivitra.patientengagement.homepage.content.views.FeedCareJourneyDetailsView
import com.brivitra.patientengagement.homepage.content.views.FeedCareJourneyPacketDetailsView
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PregnancyHubProgressFeedItem

/**
 * Promoted feed cell for a [PregnancyHubProgressFeedItem].
 */
class PromotedPregnancyHubProgressFeedCell : PromotedFeedCell {

    private lateinit var _careJourneyDetails: FeedCareJourneyDetailsView
    private lateinit var _careJourneyPacketDetails: FeedCareJourneyPacketDetailsView
    private var feedItem : FeedItem? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    override fun bind(feedCardType: FeedCardType) {
        // The check runs before super.bind, so an item of a different type leaves the cell fully
        // unbound.
        if (feedCardType !is PregnancyHubProgressFeedItem) return
        super.bind(feedCardType)

        feedItem = feedCardType
        // The third argument is null, so only the subheader and the size-comparison text reach the
        // details view.
        _careJourneyDetails.bindDetails(feedCardType.subheader, feedCardType.sizeComparisonDisplayText, null)
        _displayTextControl.setSemiBoldText(feedCardType.displayName)

        // In large-font layout the packet details are centred and the journey details have their
        // alignment reset; other modes change neither.
        if (UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT == UiUtil.getContentLayoutMode()) {
            _careJourneyPacketDetails.gravity = Gravity.CENTER
            _careJourneyDetails.resetAlignment()
        }

        // FeedColorMapper maps the swoopClass key to the tint colour for the swoop background.
        _swoopContainer.background.setTint(FeedColorMapper.INSTANCE.getColorForKey(feedCardType.swoopClass))
    }

    override fun initViews() {
        super.initViews()
        _careJourneyDetails = findViewById(R.id.wp_care_journey_details)
        _careJourneyPacketDetails = findViewById(R.id.wp_care_journey_packet_details)
    }
}
