/*
 * Adds file downloads to AccountManagementWebViewActivity through an extension function.
 * attachDownloadManager builds one CoreWebViewDownloadManager per activity and routes WebView
 * download events through startDownload. startDownload shows a loading container and flags the
 * activity to close when the download URL is the page itself. The manager's callback reaches
 * showDownloadResult, which opens the file or shows a failure toast, hides the overlays and
 * finishes the activity if it was flagged. Both the flag and the manager live in one holder per
 * activity, kept in a weakly keyed map.
 */
@file:JvmName("WebViewDownloadHelper")

package epic.mychart.android.library.prelogin

import android.view.View
import android.webkit.WebView
import android.widget.Toast
import com.brivitra.patientengagement.core.file.FileViewActivity
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager
import epic.mychart.android.library.R
import java.util.WeakHashMap

/**
 * Weak keys let an entry go once its activity is no longer strongly referenced elsewhere.
 */
private val downloadManagers = WeakHashMap<AccountManagementWebViewActivity, DownloadHolder>()

private fun getDownloadManager(activity: AccountManagementWebViewActivity): DownloadHolder =
    downloadManagers.getOrPut(activity) { DownloadHolder() }

private fun showDownloadResult(activity: AccountManagementWebViewActivity, result: CoreWebViewDownloadManager.DownloadResult?) {
    if (result != null) {
        activity.startActivity(FileViewActivity.createIntent(activity, result.uri, result.mimeType, false))
    } else {
        Toast.makeText(activity, R.string.wp_generic_download_failed_message, Toast.LENGTH_LONG).show()
    }
    activity.findViewById<View>(R.id.wp_webview_overlay).visibility = View.GONE
    activity.findViewById<View>(R.id.Loading_Container).visibility = View.GONE
    if (getDownloadManager(activity).closeOnPageFinish) {
        activity.finish()
    }
}

private fun onDownloadResult(activity: AccountManagementWebViewActivity, result: Result<CoreWebViewDownloadManager.DownloadResult>) {
    // A failed Result becomes null, which leads to the failure toast.
    showDownloadResult(activity, result.getOrNull())
}

fun AccountManagementWebViewActivity.attachDownloadManager(webView: WebView) {
    getDownloadManager(this).manager = CoreWebViewDownloadManager(
        webView,
        this,
        this,
        this,
        { onDownloadResult(this, it) }
    )
    webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
        handleDownloadStart(this, url, userAgent, contentDisposition, mimetype, contentLength)
    }
}

private fun startDownload(activity: AccountManagementWebViewActivity, url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
    val webView = activity.findViewById<android.webkit.WebView>(R.id.WebView_WebView)
    // When the page being shown is itself the download, there is nothing left to display, so the
    // activity closes after the result arrives.
    if (url != null && url == webView.url) {
        getDownloadManager(activity).closeOnPageFinish = true
    }
    activity.findViewById<View>(R.id.Loading_Container).visibility = View.VISIBLE
    // The safe call skips the download when no manager has been attached.
    getDownloadManager(activity).manager?.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
}

private fun handleDownloadStart(activity: AccountManagementWebViewActivity, url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
    startDownload(activity, url, userAgent, contentDisposition, mimetype, contentLength)
}
