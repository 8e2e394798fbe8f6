/*
 * Shows a video page in a WebView inside a dialog. newInstance puts the URL into the fragment
 * arguments, onCreateView loads it, and the lifecycle callbacks pause, resume and destroy the
 * WebView along with the fragment.
 */
package com.brivitra.patientengagement.core.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment

/**
 * Plays a video from a URL in a dialog over the current screen.
 */
class EmbeddedVideoFragment : DialogFragment() {
    companion object {
        private const val ARG_VIDEO_URL = "ARG_VIDEO_URL"

        @JvmStatic
        fun newInstance(videoUrl: String?): EmbeddedVideoFragment {
            val fragment = EmbeddedVideoFragment()
            // Keeping the URL in the arguments lets it survive when the system recreates the
            // fragment.
            fragment.arguments = Bundle().apply { putString(ARG_VIDEO_URL, videoUrl) }
            return fragment
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        // Video players embedded in pages need JavaScript, and playback starts without a second tap.
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // A plain WebViewClient keeps pages the video opens inside this view.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        // Without a URL the dialog stays blank.
        requireArguments().getString(ARG_VIDEO_URL)?.let { webView.loadUrl(it) }
        return webView
    }

    override fun onStart() {
        super.onStart()
        // The player fills the width of the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onResume() {
        super.onResume()
        (view as? WebView)?.onResume()
    }

    /**
     * The WebView is paused before the fragment, and resumed after it in onResume.
     */
    override fun onPause() {
        (view as? WebView)?.onPause()
        super.onPause()
    }

    /**
     * The WebView is destroyed before the fragment lets go of its view, and must not be used after
     * this.
     */
    override fun onDestroyView() {
        (view as? WebView)?.destroy()
        super.onDestroyView()
    }
}
