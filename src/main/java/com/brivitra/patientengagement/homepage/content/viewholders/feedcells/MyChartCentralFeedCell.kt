/*
 * Shows a feed card whose header and summary texts come from a MyChartCentralFeedItem, after the
 * base FeedCell binding runs for any item type.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MyChartCentralFeedItem

class MyChartCentralFeedCell : FeedCell {

    private lateinit var _headerText: MyChartTextView
    private lateinit var _summaryText: MyChartTextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(feedItem: FeedCardType) {
        // super.bind runs first for every item, so an item of another type still gets the base
        // binding but leaves both texts as they were.
        super.bind(feedItem)
        if (feedItem !is MyChartCentralFeedItem) {
            return
        }

        _headerText.text = feedItem.headerText
        _summaryText.text = feedItem.summaryText
    }

    /**
     * Both fields are lateinit, so calling bind before initViews throws
     * UninitializedPropertyAccessException.
     */
    override fun initViews() {
        super.initViews()

        _headerText = findViewById(R.id.wp_feed_mychart_central_header_text)
        _summaryText = findViewById(R.id.wp_feed_mychart_central_summary_text)
    }

}
