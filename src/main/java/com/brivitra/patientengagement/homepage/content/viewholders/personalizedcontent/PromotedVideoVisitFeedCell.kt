/*
 * Shows a video-visit feed item as a promoted, time-sensitive card. bind fills the title text, the
 * top-right icon and the visit details, tints the swoop background with the emerald palette color,
 * and then passes the item to the base-class countdown. The hooks below tell that countdown which
 * visit details to use, that video visits always count as time-sensitive, and when a fixed status
 * line replaces the countdown.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.util.AttributeSet
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.views.FeedVisitDetailsControl
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VideoVisitFeedItem
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VisitDisplayDetails

/**
 * [PromotedVideoVisitFeedCell] extends [TimeSensitiveFeedCell] to represent a [VideoVisitFeedItem]
 * in Home Page
 */
class PromotedVideoVisitFeedCell : TimeSensitiveFeedCell {

    private var visitDetailsControl: FeedVisitDetailsControl? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun bind(item: FeedCardType) {
        super.bind(item)
        if (item is VideoVisitFeedItem) {
            _displayTextControl.setSemiBoldText(item.visitTypeDisplayText)
            _displayTextControl.bindTopRightIcon(item, _topRightIcon)
            // The non-null assertion depends on initViews having found the details view, so a
            // layout without that id makes bind throw.
            visitDetailsControl!!.bindDetails(item.visitDetails)

            val videoVisitColor =
                ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Emerald)
            _swoopContainer.background.setTint(videoVisitColor)
            // Runs last so the outline text matches the newly bound item; startCountdown also
            // cancels any refresh job left from an earlier bind.
            startCountdown(item)
        }
    }

    override fun initViews() {
        super.initViews()
        visitDetailsControl =
            findViewById(R.id.wp_hmp_feed_promoted_visit_display)
        _topRightIcon = findViewById(R.id.wp_feed_top_right)
    }

    override fun getLayoutResId(): Int {
        // Large-font mode picks the compact layout, and the base class inflates whichever id is
        // returned into its outline stub during onFinishInflate.
        return if (UiUtil.getContentLayoutMode() == UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT) {
            R.layout.wp_hmp_feed_promoted_video_visit_compact
        } else R.layout.wp_hmp_feed_promoted_video_visit
    }

    override fun getVisitDetails(item: FeedCardType): VisitDisplayDetails? {
        // Non-video items give null, which makes startCountdown clear the outline text instead of
        // counting down.
        return (item as? VideoVisitFeedItem)?.visitDetails
    }

    override fun isTimeSensitive(item: FeedCardType): Boolean {
        // Video visits should always be time-sensitive
        return true;
    }

    override fun getStatusText(details: VisitDisplayDetails): String? {
        // A fixed status is returned only when instIso is present and equals the empty string:
        // ready-to-join while the visit is in progress, starting-soon otherwise. A non-blank
        // result stops the base class from scheduling minute refreshes.
        if (details.instIso != null && details.instIso == "") {
            if (!details.isInProgress) {
                return context.resources.getString(R.string.wp_home_visit_starting_soon_display_text)
            } else {
                return context.resources.getString(R.string.wp_home_odvv_ready_to_join_display_text)
            }
        }
        return null
    }
}
