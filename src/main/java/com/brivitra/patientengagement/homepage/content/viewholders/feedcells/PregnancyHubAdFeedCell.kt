/*
 * Shows a pregnancy hub invitation card: the item's name goes in semi-bold on the base display
 * text, and the invitation label appears only when the item has invitation text.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PregnancyHubAdFeedItem

class PregnancyHubAdFeedCell : FeedCell {

    private lateinit var bodyLabel: MyChartTextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** {@inheritDoc}  */
    override fun bind(feedItem: FeedCardType) {
        super.bind(feedItem)
        if (feedItem !is PregnancyHubAdFeedItem) {
            return
        }

        displayText?.setSemiBoldText(feedItem.displayName)

        val invitationText: String? = feedItem.invitationText
        val shouldHideInvitation = StringUtils.isNullOrEmpty(invitationText)
        // The hidden branch also clears the text, so no earlier invitation stays in the gone
        // label.
        if (!shouldHideInvitation) {
            bodyLabel.visibility = VISIBLE
            bodyLabel.text = feedItem.invitationText
        } else  {
            bodyLabel.visibility = GONE
            bodyLabel.text = null
        }
    }

    override fun initViews() {
        super.initViews()
        // bodyLabel is lateinit, so bind before initViews throws.
        bodyLabel = findViewById(R.id.wp_pregnancy_invitation_label)
    }
}
