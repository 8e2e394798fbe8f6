/*
 * Shows a promoted home-feed card for a MyChartNow bedside encounter, and sends a tap either into
 * a MyChartNow menu transition or to a plain deep link. initViews looks up the child views. bind
 * fills them from a MyChartNowFeedItem and keeps its context id, which launchDeepLink later copies
 * onto the patient before opening. The cell also acts as a MyChartNowCardViewProvider, handing its
 * card view to the MyChartNowMenuItem it creates. A TransitionListenerHolder is registered while
 * the view is attached to a window and removed when it detaches.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.personalizedcontent

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.MyChartCardView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.auxiliary.MyChartNowCardViewProvider
import com.brivitra.patientengagement.homepage.auxiliary.MyChartNowMenuItem
import com.brivitra.patientengagement.homepage.auxiliary.TransitionListenerHolder
import com.brivitra.patientengagement.homepage.content.viewholders.feedcells.MyChartNowDetailsViewFeedCell
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MyChartNowFeedItem

// Bedside case: an inpatient or ED encounter. Opening the cell launches MyChartNow.

class PromotedMyChartNowFeedCell : PromotedFeedCell, MyChartNowCardViewProvider {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private lateinit var _detailsView: LinearLayout
    private lateinit var _primaryProblemTextView: MyChartTextView

    // Context id of the bound item, handed to the patient before opening
    private var nowContextId: String? = null

    private lateinit var _myChartNowDetailsViewFeedCell: MyChartNowDetailsViewFeedCell

    /**
     * Holds the transition listener for the title, details and action-button views. It is added in
     * onAttachedToWindow and removed in onDetachedFromWindow, so it exists only while the view is
     * attached.
     */
    private val cardHelper = TransitionListenerHolder()

    override fun launchDeepLink(context: Context, person: IPEPerson?, link: String, orgId: String?) {
        // The id is written onto the person only when it is an IPEPatient; any other person is
        // passed on unchanged.
        if (person is IPEPatient) {
            person.nowContextId = nowContextId
        }

        if (!AccessibilityUtil.isAccessibilityEnabled(this.context)) {
            // MyChartNowMenuItem receives this cell so it can fetch the card view through
            // getMyChartNowCardView for the menu transition.
            openMenuAction(
                context,
                person,
                MyChartNowMenuItem(this)
            )
        } else {
            // With accessibility on, fall back to opening the link
            super.launchDeepLink(context, person, link, orgId)
        }
    }

    override fun bind(feedCardType: FeedCardType) {
        super.bind(feedCardType)

        // super.bind runs for every item type, but the MyChartNow fields below are filled only for
        // a MyChartNowFeedItem.
        if (feedCardType !is MyChartNowFeedItem) return

        // Kept in a field because launchDeepLink runs later, after binding, and needs it.
        nowContextId = feedCardType.getNowContextId()

        _myChartNowDetailsViewFeedCell.bindFeedItem(feedCardType, containerViewHolder?.person)

        val myChartNowFeedItem = feedCardType as MyChartNowFeedItem

        _primaryProblemTextView.text = myChartNowFeedItem.getEncounterReasonDisplayText()
        val icon: IImageDataSource
        val bgColor: Int

        // The literal sits on the left, so a null id goes to the ED branch instead of throwing.
        // For example, an id of "1" picks the inpatient icon with the Flamingo tint, while null or
        // any other value picks the ED icon with Sunflower.
        if ("1" == nowContextId) {
            icon = ImageDataSources.getImageDataSource(context, "healthfeed_bedside_ip")
            bgColor = ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Flamingo)
        } else {
            // Any other context is treated as the ED
            icon = ImageDataSources.getImageDataSource(context, "healthfeed_bedside_ed")
            bgColor = ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Sunflower)
        }

        _feedIconImageView.loadImage(icon, null, null, null, null)
        this._swoopContainer.background.setTint(bgColor)
    }

    override fun initViews() {
        super.initViews()

        _detailsView = findViewById(R.id.wp_promoted_feed_mychart_now_details)
        _primaryProblemTextView = findViewById(R.id.wp_promoted_feed_mychart_now_primary_problem_text)
        _myChartNowDetailsViewFeedCell = findViewById(R.id.wp_feed_mychart_now_shared_details)
    }

    // Used by MyChartNowMenuItem
    override fun getMyChartNowCardView(): MyChartCardView? {
        return _cardView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The lateinit views read here are set in initViews, so initViews must have run before the
        // cell is attached; otherwise this throws UninitializedPropertyAccessException.
        cardHelper.addListener(context, _primaryProblemTextView, _detailsView, _actionButtonControl)

    }

    override fun onDetachedFromWindow() {
        // The listener is removed before super.onDetachedFromWindow, the reverse of attach, where
        // it is added after super.
        cardHelper.removeListener(context)

        super.onDetachedFromWindow()
    }
}
