/*
 * Lets debug builds crash a web view on demand: isCrashTrigger recognizes one fixed URL, and
 * crashWebView loads Chromium's crash page to kill the renderer.
 */
package com.brivitra.patientengagement.core.webview

import android.webkit.WebView
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI

object WebViewCrasher {

    private const val CRASH_TRIGGER_URL = "epichttp://trigger-web-view-crash"

    @JvmStatic
    fun crashWebView(webView: WebView) {
        webView.loadUrl("chrome://crash")
    }

    @JvmStatic
    fun isCrashTrigger(url: String): Boolean {
        val applicationComponentAPI =
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

        // A missing Application component counts as a non-debug build, so the trigger URL is then
        // ignored.
        return applicationComponentAPI?.isDebugBuild() == true && url == CRASH_TRIGGER_URL
    }
}
