/*
 * Shows a pregnancy progress card through a FeedCareJourneyDetailsView. bind puts the item's name
 * in semi-bold on the base display text, hands the subheader and size comparison text to the
 * details view, and sets one margin on it.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import com.brivitra.patientengagement.core.utilities.UiUtils
import com.brivitra.patientengagement.homepage.HomePageDimens
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.views.FeedCareJourneyDetailsView
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PregnancyHubProgressFeedItem

class PregnancyHubProgressFeedCell : FeedCell {
    private lateinit var careJourneyDetails: FeedCareJourneyDetailsView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * @inheritDoc
     */
    override fun bind(feedItem: FeedCardType) {
        // The base binding runs for any item; only a PregnancyHubProgressFeedItem reaches the
        // details view.
        super.bind(feedItem)

        if (feedItem !is PregnancyHubProgressFeedItem) {
            return
        }

        displayText?.setSemiBoldText(feedItem.displayName)
        careJourneyDetails.bindDetails(
            feedItem.subheader,
            feedItem.sizeComparisonDisplayText,
            null
        )

        // The margin is set again on each bind of a matching item. Only one dimension argument is
        // supplied, smallSpacing plus minTouchTarget, and the rest are null.
        UiUtils.applyMargins(
            context, careJourneyDetails, null, null, null, null,
            HomePageDimens.smallSpacing + HomePageDimens.minTouchTarget, null
        )
    }

    /**
     * @inheritDoc
     */
    override fun initViews() {
        super.initViews()
        // careJourneyDetails is lateinit, so bind before initViews throws.
        careJourneyDetails = findViewById(R.id.wp_care_journey_details)
    }
}
