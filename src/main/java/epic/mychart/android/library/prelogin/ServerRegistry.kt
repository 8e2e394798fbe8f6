package epic.mychart.android.library.prelogin

import java.util.Collections

/**
 * The org ids of the servers the app has registered (the branded server of a branded app). A
 * server whose org id is registered counts as known.
 */
object ServerRegistry {
    private val registeredOrgIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** Registers the org id of a server */
    @JvmStatic
    fun registerOrgId(orgId: String) {
        registeredOrgIds.add(orgId)
    }

    /** Returns the registered org ids */
    @JvmStatic
    fun getRegisteredOrgIds(): Set<String> = registeredOrgIds
}
