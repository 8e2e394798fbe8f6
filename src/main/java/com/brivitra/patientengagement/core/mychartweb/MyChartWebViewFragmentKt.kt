/*
 * Extension functions on MyChartWebViewFragment connect its WebView to a Bluetooth JavaScript
 * bridge, to file downloads and to back navigation. initializeDownloadManager creates the download
 * manager and routes WebView download events to onDownloadStart. onDownloadStart checks each URL
 * against allowedUrlSet and either passes it to that manager, fails it, or opens it externally.
 * The manager reports back through onDownloadComplete. The started flag and the loading view are
 * set when a download starts and cleared when it completes or is handed to an external app.
 * tryGoBack asks the page's script interface in a fixed order before it falls back to WebView
 * history or closing.
 */
@file:JvmName("MyChartWebViewFragmentKt")

package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.bluetooth.web.BluetoothJsInterface
import com.brivitra.patientengagement.core.extensions.uri.isBlobUri
import com.brivitra.patientengagement.core.extensions.uri.stripBlobScheme
import com.brivitra.patientengagement.core.file.FileViewActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.UtilitiesWebServiceAPI
import com.brivitra.patientengagement.core.utilities.ValidateMyChartAPIUsageResponse
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The third lambda gives false when there is no phonebook entry, when its URL is null or blank, or
 * when the service returns null. Otherwise it sends the organization URL and the lambda's own
 * argument to the "blewayfinding" usage check.
 */
fun MyChartWebViewFragment.configureBluetoothJSInterface(
    webView: WebView,
    requestBleBeaconPermission: ActivityResultLauncher<Array<String>>,
    requestBleScanDataPermission: ActivityResultLauncher<Array<String>>,
) = BluetoothJsInterface(
    webView,
    { requestBeaconPermission(requestBleBeaconPermission) },
    { requestScanDataPermission(requestBleScanDataPermission) },
    {
        (ContextProvider.getInstance().organizationContext?.organization as? IPEPhonebookEntry)
            ?.url?.takeIf { it.isNotBlank() }
            ?.let { baseUrl ->
                val validateAPIUsageService =
                    UtilitiesWebServiceAPI.buildValidateUsageService(baseUrl, it, "blewayfinding")
                val nullableResponse = validateAPIUsageService.awaitRun()
                // A null response from awaitRun stays null through this cast and so becomes false.
                val validateResponse = nullableResponse as ValidateMyChartAPIUsageResponse?
                validateResponse?.getAllowUsage() ?: false
            } ?: false
    },
)

/**
 * Both permission helpers request the same BLUETOOTH_SCANNING group and differ only in the
 * launcher, which decides where the result is delivered.
 */
private fun MyChartWebViewFragment.requestBeaconPermission(
    requestBleBeaconPermission: ActivityResultLauncher<Array<String>>
) {
    PermissionUtil.requestGroupPermissions(
        requireActivity(),
        PermissionGroup.BLUETOOTH_SCANNING,
        requestBleBeaconPermission,
    )
}

private fun MyChartWebViewFragment.requestScanDataPermission(
    requestBleScanDataPermission: ActivityResultLauncher<Array<String>>
) {
    PermissionUtil.requestGroupPermissions(
        requireActivity(),
        PermissionGroup.BLUETOOTH_SCANNING,
        requestBleScanDataPermission,
    )
}

fun MyChartWebViewFragment.initializeDownloadManager(context: Context, webView: WebView) {
    // The manager is assigned before the listener is registered, so onDownloadStart always finds
    // it set.
    downloadManager =
        CoreWebViewDownloadManager(
            webView = webView,
            context = context,
            lifecycleOwner = this,
            activityResultCaller = this,
            onDownloadComplete = { result -> onDownloadComplete(result) },
        )
    webView.setDownloadListener {
            source: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimeType: String?,
            contentLength: Long ->
        this.onDownloadStart(
            source,
            userAgent,
            contentDisposition,
            mimeType,
            contentLength,
        )
    }
}

fun MyChartWebViewFragment.onDownloadComplete(result: Result<CoreWebViewDownloadManager.DownloadResult?>) {
    // started is cleared first, for success and for failure alike.
    started = false
    if (result.isSuccess) {
        val downloadResult = result.getOrNull()
        // A success with no attached context returns here and skips the rest of the method.
        val ctx = context ?: return
        val downloadUri = downloadResult!!.uri
        val mimeType = downloadResult.mimeType
        startActivity(FileViewActivity.createIntent(ctx, downloadUri, mimeType))
    }
    val failureContext = context
    // The toast is shown only for a failure and only while the fragment still has a context.
    if (result.exceptionOrNull() != null && failureContext != null) {
        Toast.makeText(
                failureContext,
                com.brivitra.patientengagement.core.R.string.wp_generic_download_failed_message,
                Toast.LENGTH_LONG,
            )
            .show()
    }

    // The loading view is hidden after both outcomes.
    manager.hideLoadingView(this)

    // When a PDF load is pending, the fragment closes once its download has finished.
    if (pendingPdfLoad) {
        onCloseRequested()
    }
}

fun MyChartWebViewFragment.onDownloadStart(
    url: String?,
    userAgent: String?,
    contentDisposition: String?,
    mimeType: String?,
    contentLength: Long,
) {
    // A null URL, or one that Uri.parse cannot return, is ignored: no flag is set and no loading
    // view is shown.
    url?.let { nonNullUrl ->
        Uri.parse(nonNullUrl)?.let { uri ->
            lifecycleScope.launch(Dispatchers.Main) {
                started = true
                manager.showLoadingView(this@onDownloadStart)
                // A null allowedUrlSet becomes an empty list, and WebUtil.isUrlAllowed decides
                // what that permits.
                val allowedUrls: List<String> = allowedUrlSet?.toMutableList() ?: emptyList()
                var disallowed = true
                if (uri.isBlobUri()) {
                    val nonBlobUri = uri.stripBlobScheme()
                    // If the blob prefix cannot be stripped, the URL counts as not disallowed,
                    // which leads to the in-app download below.
                    disallowed = nonBlobUri?.let { !WebUtil.isUrlAllowed(it.toString(), allowedUrls) } ?: false
                } else {
                    disallowed = !WebUtil.isUrlAllowed(nonNullUrl, allowedUrls)
                }

                // Allowed URLs go to the in-app download manager; disallowed non-blob URLs open in
                // an external app.
                if (!disallowed) {
                    // The manager gets the original URL, blob prefix included, not the stripped
                    // form used for the check.
                    downloadManager.onDownloadStart(
                        nonNullUrl,
                        userAgent,
                        contentDisposition,
                        mimeType,
                        contentLength,
                    )
                } else if (uri.isBlobUri()) {
                    // A blob uri cannot be handed to an external app, so the download fails.
                    onDownloadComplete(
                        Result.failure(IllegalArgumentException("Blob uri not allowed"))
                    )
                } else {
                    // The download never reaches the manager, so onDownloadComplete will not run
                    // for it, and the flag and loading view are reset here instead.
                    launchExternalApp(uri, false)
                    started = false
                    manager.hideLoadingView(this@onDownloadStart)
                }
            }
        }
    }
}

fun MyChartWebViewFragment.tryGoBack() {
    // A local copy lets the coroutine keep one reference even if jsInterface changes while it is
    // suspended.
    val mcji = jsInterface

    // Without a script interface, back first walks the WebView history and then closes the
    // component by id.
    if (mcji == null) {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            componentHost?.closeComponent(id)
        }
        return
    }

    // The checks are awaited one after another, and the first that returns true wins. A false or
    // null result moves on to the next check, so open popups are closed before any page-level back
    // handling runs.
    lifecycleScope.launch {
        if (mcji.checkPopupExists().await() == true) {
            mcji.closeLightboxes()
        } else if (mcji.checkMobileBackImplemented().await() == true) {
            mcji.invokeMobileBack()
        } else if (mcji.checkLegacyMobileBackImplemented().await() == true) {
            mcji.triggerMobileBack()
        } else if (mcji.checkPreviousStepExists().await() == true) {
            mcji.clickPreviousStep()
        } else if (mcji.checkCancelExists().await() == true) {
            mcji.clickCancelWorkflow()
        } else {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                // This fallback closes through onCloseRequested rather than through componentHost
                // as the branch above does.
                onCloseRequested()
            }
        }
    }
}
