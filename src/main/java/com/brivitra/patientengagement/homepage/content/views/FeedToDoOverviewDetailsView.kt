/*
 * For a to-do overview item, shows either the task detail view or a plain summary line. When
 * hasChangesOrTasksDue is true, the task details are shown and the summary is hidden and cleared.
 * Otherwise the task details are hidden and the summary shows the item's summaryText. A null model
 * returns before any lookup or change.
 */
package com.brivitra.patientengagement.homepage.content.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.ToDoOverviewFeedItem

class FeedToDoOverviewDetailsView : LinearLayout {
    private var summaryText: MyChartTextView? = null
    private var taskDetails: FeedToDoOverviewTaskDetailsView? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun bindViews() {
        summaryText = findViewById(R.id.wp_body_display_text)
        taskDetails = findViewById(R.id.wp_todo_overview_task_details)
    }

    fun bind(model: ToDoOverviewFeedItem?) {
        if (model == null) {
            return
        }

        // Lookup is retried whenever either child is still null.
        if (taskDetails == null || summaryText == null) {
            bindViews()
        }

        val taskDetailsView = taskDetails
        // Task details are bound before the branch, even on the path where the view ends up
        // hidden.
        taskDetailsView?.bind(model)

        if (model.hasChangesOrTasksDue()) {
            taskDetailsView?.visibility = View.VISIBLE
            summaryText?.visibility = View.GONE
            taskDetailsView?.bind(model)
            summaryText?.text = null
        } else {
            taskDetailsView?.visibility = View.GONE
            summaryText?.visibility = View.VISIBLE
            summaryText?.text = model.summaryText
        }
    }
}
