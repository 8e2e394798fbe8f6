package com.brivitra.patientengagement.workflowstep.utilities

import androidx.annotation.ColorRes
import com.brivitra.patientengagement.workflowstep.R
import java.util.Calendar

/**
 * The workflow step's colours by the time of day on the device: morning (5 to 12), afternoon (12 to 17), evening.
 */
object TimeOfDayColors {
    private enum class TimeOfDay { MORNING, AFTERNOON, EVENING }

    private fun timeOfDay(): TimeOfDay = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> TimeOfDay.MORNING
        in 12..16 -> TimeOfDay.AFTERNOON
        else -> TimeOfDay.EVENING
    }

    /** The header's background colour. */
    @ColorRes
    fun getHeaderColor(): Int = when (timeOfDay()) {
        TimeOfDay.MORNING -> R.color.header_background_morning
        TimeOfDay.AFTERNOON -> R.color.header_background_afternoon
        TimeOfDay.EVENING -> R.color.header_background_evening
    }

    /** The accent of the wait time (its icon and bar). */
    @ColorRes
    fun getTimeOfDayColorResId(): Int = when (timeOfDay()) {
        TimeOfDay.MORNING -> R.color.wp_workflow_step_time_of_day_morning
        TimeOfDay.AFTERNOON -> R.color.wp_workflow_step_time_of_day_afternoon
        TimeOfDay.EVENING -> R.color.wp_workflow_step_time_of_day_evening
    }
}
