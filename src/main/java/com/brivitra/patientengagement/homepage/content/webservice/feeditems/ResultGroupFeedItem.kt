/*
 * Holds a result group's title, details and new-comment text parsed by Gson, shown with one
 * standard layout. shouldShowNewCommentText lets callers skip the comment line when there is no
 * comment text.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.R
import com.google.gson.annotations.SerializedName

/**
 * Represents a feed item containing information about a set of results.
 */
data class ResultGroupFeedItem(
        @SerializedName("TitleDisplayText") val titleDisplayText: String? = null,
        @SerializedName("ResultGroupDetailsText") val resultGroupDetailsText: String? = null,
        @SerializedName("NewCommentText") val newCommentText: String? = null)
    : FeedItem() {

    /**
     * Returns false both for a missing key (null) and for an empty string.
     */
    fun shouldShowNewCommentText(): Boolean {
        return !StringUtils.isNullOrEmpty(newCommentText)
    }

    override fun getStandardViewHolderLayoutId(): Int = R.layout.wp_hmp_feed_result_group

}
