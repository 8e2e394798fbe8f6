/*
 * Lets one web view fragment reload its page when WebViewUtil.requestRefresh sends the reload
 * broadcast. The fragment registered through attach is held only weakly, so a receiver left
 * registered does not keep it alive.
 */
package com.brivitra.patientengagement.core.mychartweb.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import java.lang.ref.WeakReference

/**
 * Reloads the attached web view fragment when web views are asked to refresh.
 */
class WebViewReloadBroadcastReceiver : BroadcastReceiver() {
    private var fragmentRef: WeakReference<MyChartWebViewFragment>? = null

    fun attach(fragment: MyChartWebViewFragment) {
        fragmentRef = WeakReference(fragment)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Does nothing before attach or once the fragment is gone.
        fragmentRef?.get()?.requestReload()
    }

    companion object {
        const val ACTION = "com.brivitra.patientengagement.core.broadcast.WebViewBroadcasts#ACTION_RELOAD_WEB_VIEWS"

        @JvmStatic
        fun getIntentFilter() = IntentFilter(ACTION)
    }
}
