package com.brivitra.patientengagement.homepage.content

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.VisitDisplayDetails

/**
 * Texts telling how soon a visit starts.
 */
object VisitTimeUtils {

    /** A visit is counted down only within this many minutes of its start. */
    private const val COUNTDOWN_MINUTES = 60L

    /**
     * @return "starting now" or "starts in N minutes" for a time-sensitive visit that starts within
     * the next hour; blank otherwise (not time-sensitive, no start instant, too far off or already
     * started)
     */
    fun getVisitStartText(context: Context, isTimeSensitive: Boolean, details: VisitDisplayDetails): String {
        if (!isTimeSensitive) return ""
        val instIso = details.instIso ?: return ""
        val start = ComponentAPIProvider.getSharedInstance()
            .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            ?.parseDate(instIso) ?: return ""
        val millisToStart = start.time - System.currentTimeMillis()
        if (millisToStart < 0) return ""
        val minutes = millisToStart / 60000L
        return when {
            minutes < 1 -> context.getString(R.string.wp_home_visit_starting_now)
            minutes <= COUNTDOWN_MINUTES -> context.resources.getQuantityString(R.plurals.wp_home_visit_starts_in_minutes, minutes.toInt(), minutes.toInt())
            else -> ""
        }
    }
}
