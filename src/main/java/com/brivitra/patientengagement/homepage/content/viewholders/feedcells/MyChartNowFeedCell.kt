/*
 * Shows a promoted MyChart Now card. bind stores the item's context id, hands the item and the
 * holder's person to the shared details block, sets the encounter reason, and picks one of two
 * images by context id. The card view is exposed through MyChartNowCardViewProvider. A deep link
 * first writes the stored context id onto the patient, then opens either through a menu item
 * wrapping this cell or through the base handling. Transition listeners on the reason text,
 * details view and action buttons are added on attach and removed on detach.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartCardView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.auxiliary.MyChartNowCardViewProvider
import com.brivitra.patientengagement.homepage.auxiliary.MyChartNowMenuItem
import com.brivitra.patientengagement.homepage.auxiliary.TransitionListenerHolder
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MyChartNowFeedItem

class MyChartNowFeedCell : FeedCell, MyChartNowCardViewProvider {

    private var cardView: MyChartCardView? = null
    private lateinit var _detailsView: LinearLayout
    private lateinit var _primaryProblemTextView: MyChartTextView
    private lateinit var _myChartNowDetailsViewFeedCell: MyChartNowDetailsViewFeedCell
    private lateinit var _healthFeedIconImageView: ImageLoaderImageView
    private var nowContextId: String? = null
    private val transitionListenerHolder = TransitionListenerHolder()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(feedItem: FeedCardType) {
        // super.bind runs for every item, but an item of another type returns before nowContextId
        // changes. A later deep link then uses the id of the last MyChart Now item bound.
        super.bind(feedItem)
        if (feedItem !is MyChartNowFeedItem) {
            return
        }

        // Kept so launchDeepLink can pass it on to the patient before launching.
        nowContextId = feedItem.getNowContextId()

        // containerViewHolder may be null; the details block then gets a null person and leaves
        // the what's new icon color unchanged.
        _myChartNowDetailsViewFeedCell.bindFeedItem(feedItem, containerViewHolder?.person)
        _primaryProblemTextView.text = feedItem.getEncounterReasonDisplayText()
        // Only the exact string "1" picks the first image; any other id, including null, gets the
        // second.
        val imgDataSource = if (nowContextId == "1") {
            ImageDataSources.getImageDataSource(context, "healthfeed_bedside_ip")
        } else {
            ImageDataSources.getImageDataSource(context, "healthfeed_bedside_ed")
        }
        _healthFeedIconImageView.loadImage(
            imgDataSource, null, null, null,
            null
        )
    }

    /**
     * The four lateinit fields are set here, so bind and onAttachedToWindow must not run before
     * initViews. cardView stays nullable and is null if the layout lacks it.
     */
    override fun initViews() {
        super.initViews()
        cardView = findViewById(R.id.wp_promoted_mychart_now_card)
        _detailsView = findViewById(R.id.wp_promoted_feed_mychart_now_details)
        _primaryProblemTextView =
            findViewById(R.id.wp_promoted_feed_mychart_now_primary_problem_text)
        _myChartNowDetailsViewFeedCell = findViewById(R.id.wp_feed_mychart_now_shared_details)
        _healthFeedIconImageView = findViewById(R.id.wp_feed_icon)
    }

    override fun getMyChartNowCardView(): MyChartCardView? {
        return cardView
    }

    override fun launchDeepLink(context: Context, person: IPEPerson?, link: String, orgId: String?) {
        // A null person, or one that is not an IPEPatient, skips the context id step. link and
        // orgId reach only the base call.
        if (person is IPEPatient) {
            (person as IPEPatient).setNowContextId(nowContextId)
            // set the context id
        }

        // Without accessibility the link opens through openMenuAction with a menu item wrapping
        // this cell; with it, the base launchDeepLink handles the link.
        if (!AccessibilityUtil.isAccessibilityEnabled(getContext())) {
            openMenuAction(context, person, MyChartNowMenuItem(this))
        } else {
            super.launchDeepLink(context, person, link, orgId)
        }
    }

    override fun onAttachedToWindow() {
        // Relies on initViews having set _primaryProblemTextView and _detailsView; actionButtons
        // comes from FeedCell.
        super.onAttachedToWindow()
        // add transition listeners
        transitionListenerHolder.addListener(
            context,
            _primaryProblemTextView, _detailsView, actionButtons
        )
    }

    /**
     * Removes through the same holder that onAttachedToWindow added to, before the base detach
     * runs.
     */
    override fun onDetachedFromWindow() {
        // remove transition listeners
        transitionListenerHolder.removeListener(getContext())
        super.onDetachedFromWindow()
    }
}
