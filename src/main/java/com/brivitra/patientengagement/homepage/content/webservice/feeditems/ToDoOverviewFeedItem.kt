/*
 * Holds a to-do summary that Gson fills from the JSON keys named in the annotations. It picks one
 * layout for each of the compact promoted, promoted and standard views. The counts are kept as
 * strings, so a value such as "0" still counts as content: the two predicates test only for null
 * or whitespace. hasChangesOrTasksDue decides whether there is outstanding work, and
 * onlyHasSuggestedTasks builds on it to find summaries that hold nothing but suggestions.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

class ToDoOverviewFeedItem : FeedItem() {

    override fun getCompactPromotedViewHolderLayoutId() = R.layout.wp_hmp_feed_promoted_todo_overview_compact
    override fun getPromotedViewHolderLayoutId() = R.layout.wp_hmp_feed_promoted_todo_overview
    override fun getStandardViewHolderLayoutId() = R.layout.wp_hmp_feed_todo_overview

    @SerializedName("TitleDisplayText")
    var titleDisplayText: String? = null
        private set

    @SerializedName("SummaryText")
    var summaryText: String? = null
        private set

    @SerializedName("TotalChanges")
    var totalChanges: String? = null
        private set

    @SerializedName("TotalRemainingTasks")
    var totalRemainingTasks: String? = null
        private set

    @SerializedName("TotalSuggestedTasks")
    var totalSuggestedTasks: String? = null
        private set

    @SerializedName("PrimaryTaskDisplayText")
    var primaryTaskDisplayText: String? = null
        private set

    @SerializedName("PrimaryTaskType")
    var primaryTaskType: Int? = null
        private set

    @SerializedName("SecondaryTaskDisplayText")
    var secondaryTaskDisplayText: String? = null
        private set

    @SerializedName("SecondaryTaskType")
    var secondaryTaskType: Int? = null
        private set

    /**
     * True when any one of these four has non-whitespace text; the suggested count and both task
     * types are ignored here. For example, totalChanges " " with the other three null gives false.
     */
    fun hasChangesOrTasksDue(): Boolean =
            !StringUtils.isNullOrWhiteSpace(totalChanges)
                    || !StringUtils.isNullOrWhiteSpace(totalRemainingTasks)
                    || !StringUtils.isNullOrWhiteSpace(primaryTaskDisplayText)
                    || !StringUtils.isNullOrWhiteSpace(secondaryTaskDisplayText)

    /**
     * Needs suggested text and a false hasChangesOrTasksDue; totalSuggestedTasks "2" with
     * totalRemainingTasks "1" gives false.
     */
    fun onlyHasSuggestedTasks(): Boolean =
            !StringUtils.isNullOrWhiteSpace(totalSuggestedTasks) && !hasChangesOrTasksDue()
}
