package com.brivitra.patientengagement.core.mychartweb

import android.util.Log

/**
 * Handles destruction of the background WebView.
 */
internal object SessionWebViewDestroyer {
    
    /**
     * Stops and destroys the background WebView and clears the reference to it.
     * Called in a finally block so that cleanup happens even if errors occur.
     */
    fun destroyBackgroundWebView() {
        // The webView is read again from session state at each step, and stopLoading runs before
        // destroy. If either call throws, the reference is not set to null.
        try {
            // Destroy the WebView
            WebSessionManager.getSessionState().webView?.stopLoading()
            WebSessionManager.getSessionState().webView?.destroy()

            WebSessionManager.getSessionState().webView = null
        } catch (e: Exception) {
            // The exception is only logged when the feature is enabled. Otherwise it is silently
            // swallowed.
            if (WebSessionManager.isFeatureEnabled()) {
                Log.e("MyChart WebSessionManager", "Error destroying webview in finally block", e)
            }
        }
    }
}
