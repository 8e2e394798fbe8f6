package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import com.brivitra.patientengagement.core.mychartweb.broadcast.WebViewReloadBroadcastReceiver
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * App-wide actions on the MyChart web views.
 */
object WebViewUtil {

    /**
     * Asks every open MyChart web view that observes the refresh broadcast to reload its page.
     */
    @JvmStatic
    fun requestRefresh(context: Context) {
        BroadcastManager.sendBroadcastAction(context, WebViewReloadBroadcastReceiver.ACTION)
    }

    /**
     * Ends the shared web session, which clears its cookies, so the next web view starts a new one.
     */
    @JvmStatic
    fun clearCookies(context: Context) {
        WebSessionManager.notifyActiveSession(context)
    }
}
