package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

/**
 * The user's favorite organizations: the org ids kept in order in the "Preference_Webservers"
 * preference ("id1^id2^"), the same preference the organization selection writes.
 */
class OrganizationLoginHelper {
    companion object {
        private const val PREFERENCES = "_sys"
        private const val KEY_FAVORITES = "Preference_Webservers"

        /** The stored favorite org ids, in order. */
        @JvmStatic
        fun getFavoriteOrgIds(context: Context): List<String> =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_FAVORITES, "").orEmpty()
                .split('^').filter { it.isNotBlank() }

        /** Replaces the stored favorite org ids with [orgIds]. */
        @JvmStatic
        fun setFavoriteOrgIds(context: Context, orgIds: List<String>) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_FAVORITES, orgIds.joinToString("") { "$it^" })
                .apply()
        }

        /** Position of [org] among the favorites, or -1 when it is not one. */
        @JvmStatic
        fun getFavoriteOrder(context: Context, org: OrganizationLogin): Int =
            getFavoriteOrgIds(context).indexOfFirst { it.equals(org.orgId, ignoreCase = true) }

        @JvmStatic
        fun hasFavoritedWebServers(context: Context): Boolean = getFavoriteOrgIds(context).isNotEmpty()
    }
}
