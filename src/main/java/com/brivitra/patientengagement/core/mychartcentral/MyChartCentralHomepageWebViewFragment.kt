/*
 * Shows the central homepage page behind an overlay while it loads, and reports a load failure to
 * a listener at most once per lock cycle. A 20-second Timer is started on the first page start and
 * restarted by showLoadingOverlay. It posts onHttpErrorNotified unless a finished homepage page
 * first hides the overlay and cancels it. loadLock marks a reported failure: while it is set,
 * finished pages stay hidden, and markHomepageLoaded clears it and retries through
 * fallbackToJumpToken.
 */
package com.brivitra.patientengagement.core.mychartcentral

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.cache.LockBoolean
import com.brivitra.patientengagement.core.utilities.nullIfTrue
import java.util.Timer
import java.util.TimerTask

class MyChartCentralHomepageWebViewFragment : MyChartWebViewFragment() {

    private var loadingOverlay: FrameLayout? = null
    private var timer: Timer? = null
    /**
     * Every read and write of this flag happens inside synchronized(loadLock).
     */
    private var loadLock: LockBoolean = LockBoolean(false)
    /**
     * Milliseconds a load may run before the timeout posts an error.
     */
    private val timeout: Long = 20000
    private var initialLoad: Boolean = true
    private var errorListener: IOnMyChartCentralHomepageErrorListener? = null

    fun interface IOnMyChartCentralHomepageErrorListener {
        fun onHomepageError()
    }

    fun handleLoadFailure() {
        webView?.visibility = View.INVISIBLE
        synchronized(loadLock) {
            // Later failures find the lock set and only keep the web view hidden, so the listener
            // hears of one failure until markHomepageLoaded resets the lock.
            if (!loadLock.get()) {
                loadLock.set(true)
                errorListener?.onHomepageError()
                hideLoadingOverlay()
            }
        }
    }

    override fun onPageStarted(url: String?) {
        super.onPageStarted(url)
        if (initialLoad) {
            initialLoad = false
            startTimer()
        }
        // Only URLs containing "central-home" bring the overlay back, which also restarts the
        // timeout.
        if (url?.contains("central-home") == true) {
            showLoadingOverlay()
        }
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        if (url?.contains("central-home") == true) {
            synchronized(loadLock) {
                if (!loadLock.get()) {
                    webView?.visibility = View.VISIBLE
                    hideLoadingOverlay()
                }
            }
        }
    }


    fun markHomepageLoaded() {
        webView?.visibility = View.INVISIBLE
        synchronized(loadLock) {
            if (loadLock.get()) {
                loadLock.set(false)
                showLoadingOverlay()
                fallbackToJumpToken()
            }
        }
    }

    private fun showLoadingOverlay() {
        nullIfTrue(loadingOverlay != null)?.let { return }
        loadingOverlay!!.alpha = 1.0f
        startTimer()
    }

    private fun hideLoadingOverlay() {
        // Cancelled so a load that finished cannot raise a timeout error later, with or without
        // an overlay.
        timer?.cancel()
        timer = null
        nullIfTrue(loadingOverlay != null)?.let { return }

        // Waits 300 ms, then fades from the current alpha to 0 over 500 ms.
        ObjectAnimator.ofFloat(loadingOverlay!!, "alpha", loadingOverlay!!.alpha, 0.0f).run {
            startDelay = 300
            duration = 500
            start()
        }
    }

    private fun startTimer() {
        timer?.cancel()
        // The previous timer is cancelled so only one timeout is pending. The task runs on the
        // Timer's own thread, so it posts to the view, and nothing happens if the view is already
        // gone.
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    view?.post { onHttpErrorNotified() }
                }
            }, timeout)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Keeps a pending timeout from firing after the fragment leaves its activity.
        timer?.cancel()
        timer = null
    }

    companion object {
        fun newInstance(
            webViewArgs: MyChartWebArgs?,
            manager: MyChartCentralHomepageWebViewFragmentManager?,
            loadingOverlay: FrameLayout?,
            listener: IOnMyChartCentralHomepageErrorListener
        ): MyChartCentralHomepageWebViewFragment {
            return MyChartCentralHomepageWebViewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webViewArgs)
                    putArguments(
                        this,
                        manager ?: MyChartCentralHomepageWebViewFragmentManager(),
                        "",
                        ButtonStyle.NONE,
                        false,
                        false
                    )
                }
                this.manager = manager
                this.loadingOverlay = loadingOverlay
                this.errorListener = listener
            }
        }
    }
}
