/*
 * Fills a reusable details block for a MyChart Now feed item: department, start date, and optional
 * end date and what's new rows. Child views are looked up once in onFinishInflate. Until inflation
 * finishes, every field is null and bindFeedItem changes nothing. The location and date icons come
 * from a theme fetched through the shared component API provider by the item's context id. The
 * what's new icon is tinted with the person's color.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.MyChartNowFeedItem

class MyChartNowDetailsViewFeedCell : LinearLayout {

    private var locationTextView: MyChartTextView? = null
    private var startDateTextView: MyChartTextView? = null
    private var endDateTextView: MyChartTextView? = null
    private var whatsNewTextView: MyChartTextView? = null

    private var endDateContainer: LinearLayout? = null
    private var whatsNewContainer: LinearLayout? = null

    private var locationIcon: ImageView? = null
    private var startDateIcon: ImageView? = null
    private var endDateIcon: ImageView? = null
    private var whatsNewIcon: ImageView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun bindFeedItem(item: MyChartNowFeedItem?, person: IPEPerson?) {
        // A null item changes nothing, so the block keeps whatever it showed before.
        if (item != null) {
            locationTextView?.text = item.getDepartmentDisplayText()
            startDateTextView?.text = item.getStartDateDisplayText()
            // Each branch sets visibility explicitly, so a row hidden for one item reappears for a
            // later item that has text. The hidden branch leaves the old text in the gone view.
            if (StringUtils.isNullOrEmpty(item.getEndDateDisplayText())) {
                endDateContainer?.visibility = GONE
            } else {
                endDateTextView?.text = item.getEndDateDisplayText()
                endDateContainer?.visibility = VISIBLE
            }
            if (StringUtils.isNullOrEmpty(item.getWhatsNewDisplayText())) {
                whatsNewContainer?.visibility = GONE
            } else {
                whatsNewTextView?.text = item.getWhatsNewDisplayText()
                whatsNewContainer?.visibility = VISIBLE
            }

            // If no MyChart Now component is registered, or it returns no theme for this context
            // id, the icons are left untouched. They keep the layout's images or those set by an
            // earlier bind.
            val componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI::class.java
            )
            if (componentAPI != null) {
                val feedTheme = componentAPI.getFeedTheme(item.getNowContextId())
                if (feedTheme != null) {
                    setLocationIcon(feedTheme.getLocationIcon())
                    setStartDateIcon(feedTheme.getStartDateIcon())
                    setEndDateIcon(feedTheme.getEndDateIcon())
                }
            }

            // Without a person, the what's new icon keeps whatever color filter it had before.
            if (person != null) {
                setWhatsNewIconColor(person.getColor(this.getContext()))
            }
        }
    }

    /**
     * The single-color setColorFilter tints with the default SRC_ATOP mode. It does nothing while
     * the icon is null, before inflation or when the layout lacks it.
     */
    fun setWhatsNewIconColor(color: Int) {
        if (whatsNewIcon != null) {
            whatsNewIcon!!.setColorFilter(color)
        }

    }

    /**
     * The ten view references are resolved only here, once the XML children exist. An id absent
     * from the layout leaves its field null.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        locationTextView = findViewById(R.id.wp_promoted_feed_mychart_now_location_text)
        locationIcon = findViewById(R.id.wp_promoted_feed_mychart_now_location_icon)
        startDateTextView = findViewById(R.id.wp_promoted_feed_mychart_now_start_date_text)
        startDateIcon = findViewById(R.id.wp_promoted_feed_mychart_now_start_date_icon)
        endDateContainer = findViewById(R.id.wp_promoted_feed_mychart_now_end_date_container)
        endDateTextView = findViewById(R.id.wp_promoted_feed_mychart_now_end_date_text)
        endDateIcon = findViewById(R.id.wp_promoted_feed_mychart_now_end_date_icon)
        whatsNewContainer = findViewById(R.id.wp_promoted_feed_mychart_now_whats_new_container)
        whatsNewTextView = findViewById(R.id.wp_promoted_feed_mychart_now_whats_new_text)
        whatsNewIcon = findViewById(R.id.wp_promoted_feed_mychart_now_whats_new_icon)
    }

    /**
     * These public setters take a drawable resource id, and each does nothing while its view is
     * null.
     */
    fun setLocationIcon(iconId: Int) {
        if (locationIcon != null) {
            locationIcon!!.setImageResource(iconId)
        }
    }

    fun setStartDateIcon(iconId: Int) {
        if (startDateIcon != null) {
            startDateIcon!!.setImageResource(iconId)
        }
    }

    fun setEndDateIcon(iconId: Int) {
        if (endDateIcon != null) {
            endDateIcon!!.setImageResource(iconId)
        }
    }
}
