/*
 * Translates WebView page start and finish events into a loading flag for the caller, while still
 * running the base client's handling first.
 */
package com.brivitra.patientengagement.onboarding.ui

import android.graphics.Bitmap
import android.webkit.WebView
import com.brivitra.patientengagement.core.webview.CoreWebViewClient

internal class ActionableDocumentWebViewClient(private val onLoadingChanged: (loading: Boolean) -> Unit) : CoreWebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onLoadingChanged(false)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onLoadingChanged(true)
    }
}
