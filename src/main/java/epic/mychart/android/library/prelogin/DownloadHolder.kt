package epic.mychart.android.library.prelogin

import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager

/**
 * Download state of one AccountManagementWebViewActivity, kept by WebViewDownloadHelper.
 */
internal class DownloadHolder {
    /** The download manager of the activity's web view, set by attachDownloadManager */
    var manager: CoreWebViewDownloadManager? = null

    /** Whether the activity closes once the download result has been shown */
    var closeOnPageFinish: Boolean = false
}
