/*
 * Fills three fixed subheader rows, A, B and C, from a list of care journey header packets.
 * setSubheaders finds the views on first use. It then shows one container per packet, up to three,
 * and hides the rest. bindSubheader builds each row's text from the packet's label and details.
 * centerContent reaches only views that an earlier setSubheaders call has found, so it should
 * follow that call.
 */
package com.brivitra.patientengagement.homepage.content.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.CareJourneyHeaderPacket

class FeedCareJourneyPacketDetailsView : LinearLayout {
    private var subheadersControl: LinearLayout? = null
    private var subheaderAContainer: LinearLayout? = null
    private var subheaderBContainer: LinearLayout? = null
    private var subheaderCContainer: LinearLayout? = null
    private var subheaderALabel: MyChartTextView? = null
    private var subheaderBLabel: MyChartTextView? = null
    private var subheaderCLabel: MyChartTextView? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Runs on the first setSubheaders call. Whether the lookup succeeded is judged only by
     * subheaderAContainer.
     */
    private fun bindViews() {
        subheadersControl = findViewById(R.id.wp_subheaders_control)
        subheaderAContainer = findViewById(R.id.wp_subheader_a_container)
        subheaderBContainer = findViewById(R.id.wp_subheader_b_container)
        subheaderCContainer = findViewById(R.id.wp_subheader_c_container)
        subheaderALabel = findViewById(R.id.wp_subheader_a_label)
        subheaderBLabel = findViewById(R.id.wp_subheader_b_label)
        subheaderCLabel = findViewById(R.id.wp_subheader_c_label)
    }

    /**
     * Example: blank label with details "X" gives "X". Label "A" with details "B" goes through the
     * string resource with both values. Label "A" with blank details gives "A". When both are
     * blank, the text is set to details, which may be null or whitespace.
     */
    private fun bindSubheader(subheader: CareJourneyHeaderPacket?, subheaderLabel: MyChartTextView?) {
        val label: String? = subheader?.label
        val details: String? = subheader?.details
        if (StringUtils.isNullOrWhiteSpace(label)) {
            subheaderLabel?.text = details
        } else if (!StringUtils.isNullOrWhiteSpace(details)) {
            subheaderLabel?.text = context.getString(R.string.wp_home_feed_care_journey_subheader_text_with_label, label, details)
        } else {
            subheaderLabel?.text = label
        }
    }

    fun centerContent() {
        subheadersControl?.gravity = Gravity.CENTER
        subheaderALabel?.setTextAlignment(TEXT_ALIGNMENT_CENTER)
        subheaderBLabel?.setTextAlignment(TEXT_ALIGNMENT_CENTER)
        subheaderCLabel?.setTextAlignment(TEXT_ALIGNMENT_CENTER)
    }

    fun setSubheaders(subheaders: List<CareJourneyHeaderPacket>?) {
        if (subheaderAContainer == null)
            bindViews()

        if (subheaderAContainer == null)
            return

        val containers: List<LinearLayout?> = listOf(subheaderAContainer, subheaderBContainer, subheaderCContainer)
        val labels: List<MyChartTextView?> = listOf(subheaderALabel, subheaderBLabel, subheaderCLabel)
        // Capped by the three containers. Example: 5 packets show A, B and C. 2 packets show A and
        // B and hide C. A null list hides all three.
        val subheaderCount = minOf(subheaders?.count() ?: 0, containers.count())

        for (i in 0 until containers.count()) {
            val visibility = if (i < subheaderCount) View.VISIBLE else View.GONE
            containers[i]?.visibility = visibility
            // Only visible rows are bound, so a hidden row's label keeps its earlier text.
            if (visibility == View.VISIBLE) {
                bindSubheader(subheaders?.get(i), labels[i])
            }
        }
    }
}
