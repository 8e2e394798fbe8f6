/*
 * Holds the header's text view and sets its text from the string resource id that the header
 * adapter passes in.
 */
package epic.mychart.android.library.healthsummary

import android.view.View
import com.brivitra.patientengagement.core.ui.MyChartTextView
import epic.mychart.android.library.R

class HealthSummaryHeaderViewHolder(view: View) : BaseHealthViewHolder(view) {

    private val headerText = view.findViewById<MyChartTextView>(R.id.wp_hsu_header)

    fun bindTitle(title: Int) {
        headerText.setText(title)
    }
}
