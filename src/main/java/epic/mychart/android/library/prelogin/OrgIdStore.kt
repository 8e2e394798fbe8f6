package epic.mychart.android.library.prelogin

import android.content.Context
import epic.mychart.android.library.customobjects.MyChartManager

/**
 * The org ids of the user's organizations, kept in the "_sys" preference "Preference_Webservers",
 * each id followed by "^" (for example "A^B^C^").
 */
object OrgIdStore {
    /** Returns the stored org ids in their stored order */
    @JvmStatic
    fun getOrgIds(): MutableList<String> {
        val savedServers = MyChartManager.applicationContext
            ?.getSharedPreferences("_sys", Context.MODE_PRIVATE)
            ?.getString("Preference_Webservers", "") ?: ""
        return savedServers.split("^").filter { it.isNotEmpty() }.toMutableList()
    }
}
