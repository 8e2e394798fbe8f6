package epic.mychart.android.library.prelogin

import android.content.Context
import epic.mychart.android.library.customobjects.MyChartManager

/**
 * The user's organizations, stored as org ids in the same preference [OrgIdStore] reads.
 */
object FavoriteOrganizations {
    /** Replaces the stored org ids with [orgIds] */
    @JvmStatic
    fun setFavorites(orgIds: List<String>) {
        MyChartManager.applicationContext
            ?.getSharedPreferences("_sys", Context.MODE_PRIVATE)?.edit()
            ?.putString("Preference_Webservers", orgIds.joinToString("") { "$it^" })
            ?.apply()
    }
}
