package com.brivitra.patientengagement.core.webview

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * Base [WebViewClient] that throws when the render process has crashed and answers favicon
 * requests with an empty image.
 */
open class CoreWebViewClient: WebViewClient() {

    /**
     * A null detail counts as a crash and throws. Only a renderer that ended without crashing is
     * handled, by destroying the view. Returning true keeps the app process alive.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        when (true) {
            (detail == null || detail.didCrash()) -> {
                throw RuntimeException("WebView with WebViewClient '$this' has crashed at url '${view?.url}'")
            }
            else -> {
                view?.destroy()
            }
        }

        return true
    }

    /**
     * Intercepts favicon requests and returns an empty PNG response instead.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        if(request?.url.toString().endsWith("/favicon.ico", true)) {
            // The body is zero bytes with no encoding, so the favicon request completes without a
            // network fetch.
            WebResourceResponse("image/png", null, ByteArrayInputStream(ByteArray(0)))
        } else {
            // A null request becomes the text "null", which never matches, so it falls through to
            // the default handling.
            super.shouldInterceptRequest(view, request)
        }
}
