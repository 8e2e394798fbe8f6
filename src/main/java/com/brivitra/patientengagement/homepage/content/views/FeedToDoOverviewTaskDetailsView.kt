/*
 * Renders the rows of a to-do overview: changes, suggested tasks, primary tasks, secondary tasks
 * and remaining tasks. Each row is shown only when its text is not blank. When the changes row has
 * text, the four rows after it are indented at the start. The primary and secondary rows get icons
 * picked from integer task type codes. Child views are found on the first bind call, and a null
 * model changes nothing.
 */
package com.brivitra.patientengagement.homepage.content.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoOverviewFeedItem

class FeedToDoOverviewTaskDetailsView : LinearLayout {
    private var changesContainer: LinearLayout? = null
    private var suggestedTasksContainer: LinearLayout? = null
    private var primaryTasksContainer: LinearLayout? = null
    private var secondaryTasksContainer: LinearLayout? = null
    private var remainingTasksContainer: LinearLayout? = null
    private var changesLabel: MyChartTextView? = null
    private var suggestedTasksLabel: MyChartTextView? = null
    private var primaryTasksLabel: MyChartTextView? = null
    private var secondaryTasksLabel: MyChartTextView? = null
    private var remainingTasksLabel: MyChartTextView? = null
    private var primaryTasksIcon: ImageView? = null
    private var secondaryTasksIcon: ImageView? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun bindViews() {
        changesContainer = findViewById(R.id.wp_changes_container)
        suggestedTasksContainer = findViewById(R.id.wp_suggested_tasks_container)
        primaryTasksContainer = findViewById(R.id.wp_primary_tasks_container)
        secondaryTasksContainer = findViewById(R.id.wp_secondary_tasks_container)
        remainingTasksContainer = findViewById(R.id.wp_remaining_tasks_container)
        changesLabel = findViewById(R.id.wp_changes_label)
        suggestedTasksLabel = findViewById(R.id.wp_suggested_tasks_label)
        primaryTasksLabel = findViewById(R.id.wp_primary_tasks_label)
        secondaryTasksLabel = findViewById(R.id.wp_secondary_tasks_label)
        remainingTasksLabel = findViewById(R.id.wp_remaining_tasks_label)
        primaryTasksIcon = findViewById(R.id.wp_primary_tasks_icon)
        secondaryTasksIcon = findViewById(R.id.wp_secondary_tasks_icon)
    }

    /**
     * A null task type arrives here as 0. Like any code not listed, it gets the generic to-do
     * icon.
     */
    private fun setTaskIcon(taskType: Int, icon: ImageView?) {
        // Task type codes mapped to their menu icons
        @DrawableRes val iconId = when (taskType) {
            22 -> R.drawable.menu_questionnaires
            23 -> R.drawable.menu_scheduleappointment
            6 -> R.drawable.menu_education
            5 -> R.drawable.menu_healthtracker
            1 -> R.drawable.menu_medications
            else -> R.drawable.menu_todo
        }
        val iconDrawable = ContextCompat.getDrawable(context, iconId)
        icon?.setImageDrawable(iconDrawable)
    }

    /**
     * A hidden row keeps its earlier label text, because only its container visibility changes.
     */
    private fun bindRow(getDisplayText: String?, container: LinearLayout?, label: MyChartTextView?) {
        if (!StringUtils.isNullOrWhiteSpace(getDisplayText)) {
            container?.visibility = View.VISIBLE
            label?.text = getDisplayText
        } else {
            container?.visibility = View.GONE
        }
    }

    fun bind(model: ToDoOverviewFeedItem?) {
        if (model == null) {
            return
        }

        // Lookup is gated only on changesContainer, so it runs until that view is found.
        if (changesContainer == null) {
            bindViews()
        }

        bindRow(model.totalChanges, changesContainer, changesLabel)
        bindRow(model.totalSuggestedTasks, suggestedTasksContainer, suggestedTasksLabel)
        bindRow(model.primaryTaskDisplayText, primaryTasksContainer, primaryTasksLabel)
        bindRow(model.secondaryTaskDisplayText, secondaryTasksContainer, secondaryTasksLabel)
        bindRow(model.totalRemainingTasks, remainingTasksContainer, remainingTasksLabel)

        listOf(suggestedTasksContainer, primaryTasksContainer, secondaryTasksContainer, remainingTasksContainer)
            .forEach {
                it?.let { container ->
                    val start = if (StringUtils.isNullOrWhiteSpace(model.totalChanges)) 0 else (8 * resources.displayMetrics.density).toInt()
                    container.setPaddingRelative(start, container.paddingTop, container.paddingEnd, container.paddingBottom)
                }
            }

        // Both icons are set only when the primary row has text. The secondary icon is set even if
        // its row is hidden. Without primary text, both icons keep their earlier drawables.
        if (!StringUtils.isNullOrWhiteSpace(model.primaryTaskDisplayText)) {
            val primaryTaskType = model.primaryTaskType ?: 0
            val secondaryTaskType = model.secondaryTaskType ?: 0
            setTaskIcon(primaryTaskType, primaryTasksIcon)
            setTaskIcon(secondaryTaskType, secondaryTasksIcon)
        }
    }
}
