/*
 * Fills a promoted feed card with a pregnancy hub advertisement: a semi-bold title and an optional
 * invitation body over a tinted swoop. initViews must run first to find the body label that bind
 * writes to.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.util.FeedColorMapper
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PregnancyHubAdFeedItem

/**
 * Promoted feed cell for a [PregnancyHubAdFeedItem].
 */
class PromotedPregnancyHubAdFeedCell : PromotedFeedCell {
    private lateinit var bodyLabel: MyChartTextView
    private var feedItem: FeedItem? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(feedCardType: FeedCardType) {
        // The type check comes before super.bind, so any other item type leaves the whole cell
        // untouched, base views included.
        if (feedCardType !is PregnancyHubAdFeedItem) return
        super.bind(feedCardType)

        feedItem = feedCardType
        _displayTextControl.setSemiBoldText(feedCardType.displayName)
        feedCardType.invitationText.apply {
            // A null, empty or whitespace-only invitation hides the label and clears its text, so
            // no earlier text stays on it.
            if (!StringUtils.isNullOrWhiteSpace(feedCardType.invitationText)){
                bodyLabel.visibility = View.VISIBLE
                bodyLabel.text = feedCardType.invitationText
            } else {
                bodyLabel.visibility = View.GONE
                bodyLabel.text = null
            }
        }

        // Centring is applied only in large-font layout mode; in other modes the label keeps
        // whatever alignment it already has.
        if (UiUtil.getContentLayoutMode() === UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT) {
            bodyLabel.textAlignment = TEXT_ALIGNMENT_CENTER
        }

        // FeedColorMapper looks up the tint colour using the item's swoopClass as the key.
        _swoopContainer.background.setTint(FeedColorMapper.INSTANCE.getColorForKey(feedCardType.swoopClass))
    }

    override fun initViews() {
        super.initViews()
        bodyLabel = findViewById(R.id.wp_pregnancy_invitation_label)
    }
}
