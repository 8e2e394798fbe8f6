/*
 * Shows a video visit item in the feed: a semibold title from the visit type, the visit details
 * passed to a FeedVisitDetailsControl, and a watermark shown or hidden by the item. initViews must
 * find both child views before bind runs, because bind reads them with !! and throws a
 * NullPointerException if either is null.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.views.FeedVisitDetailsControl
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VideoVisitFeedItem

internal class VideoVisitFeedCell : FeedCell {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAtt: Int) : super(context, attrs, defStyleAtt)

    /**
     * Null until initViews sets it; bind reads it with !!.
     */
    private var visitControl: FeedVisitDetailsControl? = null

    private var watermark: ImageView? = null

    override fun initViews() {
        super.initViews()

        visitControl = findViewById(R.id.wp_hmp_visit_display)

        watermark = findViewById(R.id.wp_watermark)
    }

    override fun bind(item: FeedCardType) {
        super.bind(item)

        // Items of any other type leave the title, details and watermark as an earlier bind set
        // them.
        if (item is VideoVisitFeedItem) {
            val videoVisit = item
            displayText.setSemiBoldText(videoVisit.visitTypeDisplayText)


            visitControl!!.bindDetails(videoVisit.visitDetails)

            if (!item.shouldShowWatermark()) {
                watermark!!.visibility = View.GONE
            } else {
                watermark!!.visibility = View.VISIBLE
            }
        }




    }
}
