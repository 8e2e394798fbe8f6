package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult
import com.google.gson.annotations.SerializedName

/**
 * Model for holding and serializing matched menu items and selected menu items
 *
 * @constructor Sets [id] and [matchedDescription]
 *
 */

internal data class HomePageMenuSearchItem(@SerializedName("SearchMenuId") val id: String,
                                            @SerializedName("SearchMenuMatchedDescription") val matchedDescription: String? = "") {
    companion object {
        /**
         * Create a instance of Home Page Menu Search Item from a [SearchResult] feature
         * @param result A [SearchResult] of a search term
         * @return [HomePageMenuSearchItem] that represents the matched term
         */
        fun getSearchItemFromSearchResult(result: SearchResult) : HomePageMenuSearchItem? {
            // Returns null when there is no feature, or when StringUtils.isNullOrEmpty holds for its id.
            // HomePageMenuAuditEvent stops collecting matched items at the first null.
            if (result.feature == null || StringUtils.isNullOrEmpty(result.feature.id)) return null

            // The matched description is passed through unchanged, so it may differ from the empty
            // default.
            return HomePageMenuSearchItem(result.feature.id!!, result.matchedDescription)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomePageMenuSearchItem) return false

        if (id != other.id) return false
        if (matchedDescription != other.matchedDescription) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // A null description hashes as zero, which keeps two items with null descriptions equal in
        // both equals and hashCode.
        result = 31 * result + (matchedDescription?.hashCode() ?: 0)
        return result
    }
}
