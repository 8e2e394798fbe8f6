/*
 * Shows a care journey's packet subheaders, a fruit description and a wrap-up reminder, hiding
 * each one that has no content. The child views are found on the first bindDetails call.
 * resetAlignment centres the two labels and asks the packet view to centre its own content. It
 * only reaches views that have already been found, so it has effect only after bindDetails.
 */
package com.brivitra.patientengagement.homepage.content.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.ListUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.CareJourneyHeaderPacket

class FeedCareJourneyDetailsView : LinearLayout {
    /**
     * These are null until bindDetails runs bindViews. If any of the three is still missing after
     * lookup, bindDetails returns without changing anything.
     */
    private var packetDetails: FeedCareJourneyPacketDetailsView? = null
    private var fruitLabel: MyChartTextView? = null
    private var wrapUpLabel: MyChartTextView? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun bindViews() {
        packetDetails = findViewById(R.id.wp_care_journey_packet_details)
        fruitLabel = findViewById(R.id.wp_care_journey_fruit_label)
        wrapUpLabel = findViewById(R.id.wp_care_journey_wrapup_label)
    }

    fun resetAlignment() {
        packetDetails?.centerContent()
        fruitLabel?.setTextAlignment(TEXT_ALIGNMENT_CENTER)
        wrapUpLabel?.setTextAlignment(TEXT_ALIGNMENT_CENTER)
    }

    fun bindDetails(model: List<CareJourneyHeaderPacket>?, fruitDescription: String?, wrapupReminder: String?) {
        if (packetDetails == null) {
            bindViews()
        }
        if (packetDetails == null || fruitLabel == null || wrapUpLabel == null) {
            return
        }

        // A null or empty list hides the packet view. setSubheaders shows at most three entries.
        if (!ListUtil.isNullOrEmpty(model)) {
            packetDetails?.visibility = View.VISIBLE
            packetDetails?.setSubheaders(model)
        } else {
            packetDetails?.visibility = View.GONE
        }
        // Text that is only whitespace counts as empty. A hidden label also has its text cleared,
        // and the Subtle font ramp is set only when the label is shown.
        if (!StringUtils.isNullOrWhiteSpace(fruitDescription)) {
            fruitLabel?.text = fruitDescription
            fruitLabel?.fontRamp = FontRamp.Subtle
            fruitLabel?.visibility = View.VISIBLE
        } else {
            fruitLabel?.text = null
            fruitLabel?.visibility = View.GONE
        }
        if (!StringUtils.isNullOrWhiteSpace(wrapupReminder)) {
            wrapUpLabel?.text = wrapupReminder
            wrapUpLabel?.fontRamp = FontRamp.Subtle
            wrapUpLabel?.visibility = View.VISIBLE
        } else {
            wrapUpLabel?.text = null
            wrapUpLabel?.visibility = View.GONE
        }
    }
}
