package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/**
 * Handles loading of the background WebView.
 */
internal object BackgroundWebViewLoader {

    /**
     * Creates the background WebView and loads the given request in it.
     * @param context The context
     * @param mode The WebSessionMode to use
     * @param completion Passed on to the created WebView
     * @param request The URL request to load
     */
    fun loadBackgroundWebView(
        context: Context,
        mode: WebSessionMode,
        completion: CompletableDeferred<Boolean>,
        request: WebSessionManager.WebSessionUrlRequest
    ) {
        // The WebView is not kept or returned here. Because completion is handed to it, the
        // outcome arrives through completion rather than from this call.
        val webView = WebSessionManager.createWebView(context, mode, completion)
        WebSessionManager.loadRequest(webView, request)
    }
}
