/*
 * Shows a promoted, time-sensitive card for an upcoming visit: the visit type as title, an
 * optional animated monitoring icon, visit details, action buttons and a swoop tinted by whether
 * the visit is telehealth. It extends TimeSensitiveFeedCell, overrides getVisitDetails and
 * isTimeSensitive for UpcomingVisitFeedItem, and starts the countdown at the end of bind. Action
 * buttons are bound here instead of in the base class, and the layout switches to a compact
 * variant in large-font mode.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.content.views.FeedVisitDetailsControl
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.UpcomingVisitFeedItem
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VisitDisplayDetails

class PromotedUpcomingVisitFeedCell : TimeSensitiveFeedCell {

    private var visitDetailsControl: FeedVisitDetailsControl? = null
    private var mainButtonsControl: FeedActionButtonsControl? = null
    private var tertiaryButtonsControl: FeedActionButtonsControl? = null
    private var tertiaryButton: LegacyCoreButton? = null
    private var divider: View? = null


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Shows the monitoring text as a long toast; it serves as the click handler for the monitored
     * top-right icon.
     */
    private fun showMonitoredToast(cell: PromotedUpcomingVisitFeedCell, monitoredText: String?, v: View) {
        ToastUtil.makeText(cell.context, monitoredText, Toast.LENGTH_LONG).show()
    }

    private fun bindActionButtons(ctrl: FeedActionButtonsControl?, feedItem: UpcomingVisitFeedItem) {
        if (ctrl != null) {
            val orgId = feedItem.careEverywhereInformation?._organizationId
            // Actions are bound only when a container view holder is set. The org id comes from
            // careEverywhereInformation and may be null.
            containerViewHolder?.let{
                ctrl.bindActions(feedItem, orgId, containerViewHolder?.person, this, feedItem)
            }
        }
    }

    override fun bind(feedCardType: FeedCardType) {
        super.bind(feedCardType)
        // super.bind runs for every item type; items that are not visits stop here.
        val feedItem = feedCardType as? UpcomingVisitFeedItem ?: return

        _displayTextControl.setSemiBoldText(feedItem.getVisitTypeDisplayText())
        _displayTextControl.bindTopRightIcon(feedItem, _topRightIcon)
        // The animated monitored icon replaces the icon bound just above, but only when the item
        // has non-blank monitoring text.
        if (!StringUtils.isNullOrWhiteSpace(feedItem.getVisitBeingMonitoredDisplayText())) {
            val visitBeingMonitoredDisplayText = feedItem.getVisitBeingMonitoredDisplayText()
            _displayTextControl.setTopRightIcon(R.drawable.wp_icon_geo_monitored_active_animated) { view -> showMonitoredToast(this, visitBeingMonitoredDisplayText, view) }
            // If there is no organization, theme or branded colour, the tint falls back to 0.
            var colorInt = ContextProvider.getInstance().getOrganizationContext()?.organization?.getTheme()?.getBrandedColor(
                context, IPETheme.BrandedColor.TINT_COLOR
            ) ?: 0
            UiUtil.tintDrawable(_displayTextControl.getTopRightDrawable(), colorInt)
            // The animation starts only when the drawable is Animatable.
            if (_displayTextControl.getTopRightDrawable() is Animatable) {
                val animatedIcon = _displayTextControl.getTopRightDrawable() as Animatable
                animatedIcon.start()
            }
        }

        visitDetailsControl?.bindDetails(feedItem.getVisitDetails())

        mainButtonsControl?.also {
            // setOverrides runs before bindActionButtons, so the tertiary button and divider are
            // in place when the actions are bound.
            it.setOverrides(tertiaryButton, divider)
            bindActionButtons(it, feedItem)
        }

        // isTimeSensitive is true only for telehealth visits. A telehealth visit gets Emerald; any
        // other visit, including one with no details, gets Cherry.
        val swoopColorKey = if(isTimeSensitive(feedItem)) ColorUtil.PrairiePalette.Emerald else ColorUtil.PrairiePalette.Cherry
        _swoopContainer.background.setTint(ColorUtil.getPaletteBackgroundColor(swoopColorKey))

        // Called last, after the title, details, buttons and swoop are bound.
        startCountdown(feedItem)
    }

    override fun initViews() {
        super.initViews()

        mainButtonsControl = findViewById(R.id.wp_feed_promoted_main_buttons_control)
        tertiaryButtonsControl = findViewById(R.id.wp_feed_promoted_tertiary_button_control)
        visitDetailsControl = findViewById(R.id.wp_hmp_feed_promoted_visit_display)
        tertiaryButton = findViewById(R.id.wp_feed_promoted_tertiary_button)
        divider = findViewById(R.id.wp_promoted_divider)
        _topRightIcon = findViewById<ImageView>(R.id.wp_feed_top_right)
    }

    /**
     * Returns false because this cell binds its own action buttons in bind through
     * mainButtonsControl.
     */
    override val bindActionsInBase: Boolean
        get() = false

    override fun getLayoutResId(): Int {
        // Large-font layout uses the compact layout; every other mode uses the standard one.
        if (UiUtil.UIContentLayoutMode.LARGE_FONT_LAYOUT == UiUtil.getContentLayoutMode()) {
            return R.layout.wp_hmp_feed_promoted_upcoming_visit_compact
        }
        return R.layout.wp_hmp_feed_promoted_upcoming_visit
    }

    override fun getVisitDetails(feedCardType: FeedCardType): VisitDisplayDetails? {
        val feedItem = feedCardType as? UpcomingVisitFeedItem

        return feedItem?.getVisitDetails()
    }

    override fun isTimeSensitive(feedCardType: FeedCardType): Boolean {
        val feedItem = feedCardType as? UpcomingVisitFeedItem
        // An item that is not a visit, or one with no visit details, gives false.
        return feedItem?.getVisitDetails()?.isTelehealth ?: false
    }

}
