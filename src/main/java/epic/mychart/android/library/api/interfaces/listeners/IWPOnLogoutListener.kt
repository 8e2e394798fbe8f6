package epic.mychart.android.library.api.interfaces.listeners

import android.content.Context

/**
 * Lets a host app show its own UI while the app logs out.
 */
interface IWPOnLogoutListener {
    fun shouldUseCustomUI(): Boolean

    fun onLogoutStarted(context: Context?)

    fun canDismissUI()
}
