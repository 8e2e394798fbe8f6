/*
 * A feed item about linked organizations. The companion factory creates it only when some subject
 * reports failed links. The constructor collects the linked organization names from all subjects
 * and turns their count into a Status. It never shows a sidebar and has only a standard layout.
 */
package com.brivitra.patientengagement.homepage.content.webservice.feeditems

import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.Subject
import com.google.gson.annotations.SerializedName

class H2GMessageFeedItem(
    subjects: List<Subject>? = null
) : FeedItem() {

    /**
     * Keeps NoSuccessfulOrg when no subjects are passed. The SerializedName values let Gson map
     * the strings "0" to "3" onto the constants.
     */
    var orgStatus: Status = Status.NoSuccessfulOrg

    enum class Status {
        @SerializedName("0") NoSuccessfulOrg,
        @SerializedName("1") LessThanTwoSuccessfulOrgs,
        @SerializedName("2") MoreThanTwoSuccessfulOrgs,
        @SerializedName("3") OldServer
    }

    /**
     * Declared before the init block, so it is already set when determineOrgStatus reads it.
     */
    val loadedOrgNames: Set<String>? =
        if (subjects != null) getLoadedOrgNames(subjects) else null

    init {
        if (subjects != null) {
            orgStatus = determineOrgStatus()
        }
    }

    override fun shouldShowSideBar(): Boolean = false

    override fun getStandardViewHolderLayoutId(): Int {
        return R.layout.wp_hmp_feed_h2g_message
    }

    /**
     * Returns null only when no subject supplies a name list at all. Lists that are present but
     * empty yield an empty set. The set removes names repeated across subjects.
     */
    private fun getLoadedOrgNames(subjects: List<Subject>): Set<String>? {
        var foundLinkedOrg = false
        val orgNames = mutableSetOf<String>()

        for (subject in subjects) {
            subject.getLinkedAccounts()?.let { linkedAccounts ->
                linkedAccounts.linkedOrgNames?.let { orgNameList ->
                    orgNames.addAll(orgNameList)
                    foundLinkedOrg = true
                }
            }
        }

        return if (foundLinkedOrg) orgNames else null
    }

    /**
     * null gives OldServer and an empty set gives NoSuccessfulOrg. Sizes 1 and 2 give
     * LessThanTwoSuccessfulOrgs, and size 3 or more gives MoreThanTwoSuccessfulOrgs.
     */
    private fun determineOrgStatus(): Status {
        return when {
            loadedOrgNames == null -> Status.OldServer
            loadedOrgNames.isEmpty() -> Status.NoSuccessfulOrg
            loadedOrgNames.size <= 2 -> Status.LessThanTwoSuccessfulOrgs
            else -> Status.MoreThanTwoSuccessfulOrgs
        }
    }

    companion object {
        /**
         * Returns null unless at least one subject has a non-empty failedLinks list. A subject
         * with no linked accounts counts as having none.
         */
        fun getH2GMessageItem(subjects: List<Subject>): H2GMessageFeedItem? {
            val hasFailedLinks = subjects.any { subject ->
                subject.getLinkedAccounts()?.failedLinks?.isNotEmpty() == true
            }
            return if (hasFailedLinks) H2GMessageFeedItem(subjects) else null
        }
    }
}
