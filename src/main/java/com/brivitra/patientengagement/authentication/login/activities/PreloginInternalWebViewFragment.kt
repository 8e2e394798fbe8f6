/*
 * Hosts a WebView for pages shown before login. It keeps navigation inside an allowed host list
 * and turns special URLs into login-workflow launches, deep links or external intents. onCreate
 * reads the arguments packed by newInstance. onCreateView then sets up the WebView, its Bluetooth
 * JavaScript bridge and the download manager, and loads either the URL or the HTML content. Link
 * navigation is routed through the WebViewClient into shouldOverrideUrlLoading, and downloads go
 * through onDownloadStart; both check allowedHosts. A nested instance (isRootWebView false) hands
 * its chosen login option back as an activity result, which the parent's webPageLauncher picks up,
 * while the root instance launches the login workflow itself.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.bluetooth.web.BluetoothJsInterface
import com.brivitra.patientengagement.core.compat.getIntentValueCompat
import com.brivitra.patientengagement.core.compat.getSerializableCompat
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.extensions.uri.isBlobUri
import com.brivitra.patientengagement.core.extensions.uri.stripBlobScheme
import com.brivitra.patientengagement.core.file.FileViewActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartChromeClient
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.permissions.WebkitPermissionRequestHandler
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.IntentUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.UtilitiesWebServiceAPI
import com.brivitra.patientengagement.core.utilities.ValidateMyChartAPIUsageResponse
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.file.FileChooserType
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import com.brivitra.patientengagement.core.webview.CoreWebViewClient
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager
import com.brivitra.patientengagement.core.webview.WebViewCrasher
import com.brivitra.patientengagement.core.webview.showCrashToast

/**
 * Implements the file-chooser selection callbacks and the WebView download listener itself;
 * onCreateView registers it as the download listener and passes it to the download manager.
 */
internal class PreloginInternalWebViewFragment : Fragment(), FileUtil.FileChooserTypeSelectionListener,
    DownloadListener {
    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private lateinit var resultLauncher: ActivityResultLauncher<Array<String>>
    private var loginTheme: LoginTheme = LoginTheme()
    private var url: String? = null
    private var orgId: String? = null
    private var orgName: String? = null
    private var orgICUrl: String? = null
    /**
     * Hosts the WebView may load in place. It is filled from the arguments in onCreate, stays
     * empty when none were passed, and is consulted for http(s) links, blob URLs and downloads.
     */
    private var allowedHosts: List<String> = listOf()
    /**
     * Set when a download targets the page currently shown, so onDownloadComplete closes the
     * activity once that download ends.
     */
    private var shouldFinishOnDownloadComplete: Boolean = false

    private var bluetoothJSInterface: BluetoothJsInterface? = null

    /**
     * Defaults to true when there are no arguments or the flag is missing. It decides whether a
     * chosen login option starts the login workflow here or is returned to the calling activity.
     */
    private val isRootWebView: Boolean by lazy { arguments?.getBoolean(IS_ROOT_WEB_VIEW, true) ?: true }

    private lateinit var downloadManager: CoreWebViewDownloadManager

    /**
     * When true, allowed http(s) links open in a new nested web view activity instead of loading
     * in place.
     */
    private var isPreLoginExtensibility: Boolean = false

    /**
     * Created on first access in onCreateView, which runs after onCreate has read the arguments
     * the overrides rely on.
     */
    private val webChromeClient: MyChartChromeClient<PreloginInternalWebViewFragment> by lazy { makeWebChromeClient() }

    private val webViewClient: WebViewClient by lazy { makeWebViewClient() }

    /**
     * Loaded only when url is blank; while it is non-blank, onReceivedTitle shows the organization
     * name instead of the page title.
     */
    private var htmlContent: String? = null

    /**
     * Deferred property to track usage of webkit permissions, so the lifecycle can be handled appropriately
     */
    private var webkitPermissionInstance: WebkitPermissionRequestHandler? = null

    /**
     * Keys for the argument bundle built by newInstance and for the result extras a nested
     * instance sends to its parent.
     */
    companion object {
        private const val URL_KEY = "URL_KEY"
        private const val IS_ROOT_WEB_VIEW = "IS_ROOT_WEB_VIEW"
        private const val ALLOWED_HOSTS_KEY = "ALLOWED_HOSTS_KEY"
        @JvmField
        var ORG_ID_KEY = "ORG_ID_KEY"
        @JvmField
        var ORG_NAME_KEY = "ORG_NAME_KEY"
        @JvmField
        var ORG_IC_URL_KEY = "ORG_IC_URL_KEY"
        @JvmField
        var LOGIN_THEME_KEY = "LOGIN_THEME_KEY"
        private const val IS_PRELOGIN_EXTENSIBILITY = "IS_PRELOGIN_EXTENSIBILITY_KEY"
        /**
         * The two EXTRA_WORKFLOW keys travel on the result Intent from a nested instance, and
         * webPageLauncher reads them back in the parent.
         */
        private const val EXTRA_WORKFLOW_LOGIN_OPTION = "PreloginInternalWebViewFragment#EXTRA_WORKFLOW_LOGIN_OPTION"
        private const val EXTRA_WORKFLOW_ORG_ID = "PreloginInternalWebViewFragment#EXTRA_WORKFLOW_ORG_ID"
        private const val HTML_CONTENT_KEY = "HTML_CONTENT_KEY"

        /**
         * Packs every parameter into the argument bundle that onCreate unpacks, so a new argument
         * needs both a put here and a read there. If url and htmlContent are both null or blank,
         * onCreateView finishes the activity.
         */
        @JvmStatic
        fun newInstance(
            url: String?, allowedHosts: Array<String>?, isPreLoginExtensibility: Boolean, isRootWebView: Boolean,
            orgId: String?, orgICUrl: String?, loginTheme: LoginTheme, htmlContent: String? = null, orgName: String? = null
        ): PreloginInternalWebViewFragment {
            val fragment = PreloginInternalWebViewFragment()
            val arguments = Bundle()
            arguments.putString(URL_KEY, url)
            arguments.putStringArray(ALLOWED_HOSTS_KEY, allowedHosts)
            arguments.putBoolean(IS_PRELOGIN_EXTENSIBILITY, isPreLoginExtensibility)
            arguments.putBoolean(IS_ROOT_WEB_VIEW, isRootWebView)
            arguments.putString(ORG_ID_KEY, orgId)
            arguments.putString(ORG_IC_URL_KEY, orgICUrl)
            arguments.putString(ORG_NAME_KEY, orgName)
            arguments.putSerializable(LOGIN_THEME_KEY, loginTheme)
            arguments.putString(HTML_CONTENT_KEY, htmlContent)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Receives the result of a nested web view activity started from shouldOverrideUrlLoading. It
     * acts only on RESULT_OK with data carrying both an org id and a login option; anything else
     * leaves this screen open. The root then starts the login workflow, and a nested one passes
     * the same Intent further up, so a choice made several levels deep climbs back to the root.
     */
    private val webPageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val activity = activity
        if (activity != null && it.resultCode == Activity.RESULT_OK) {
            val data: Intent = it.data ?: return@registerForActivityResult
            val launchOrgId = data.getStringExtra(EXTRA_WORKFLOW_ORG_ID) ?: return@registerForActivityResult
            val extensibilityLaunchType = data.extras?.getSerializableCompat(EXTRA_WORKFLOW_LOGIN_OPTION, LoginWorkflowData.PreLoginLoginOption::class.java)
                ?: return@registerForActivityResult
            if (isRootWebView) {
                LoginFragment.launchLoginWorkflow(activity, LoginWorkflowData(launchOrgId,
                        LoginWorkflowData.Workflow.PreLoginExtensibilityLogin(extensibilityLaunchType)))
            } else {
                activity.setResult(Activity.RESULT_OK, data)
            }
            // Closing this level after either branch delivers the result, if one was set, to the
            // next caller.
            activity.finish()
        }
    }

    /**
     * Asks the user before leaving the app. The negative button does nothing; the positive one
     * opens the URL through a view intent started in a new task.
     */
    private fun launchOutsideUrl(url: String) {
        val alertDialogFragment = AlertUtil.makeAlert(requireContext(), null, null,
                resources.getString(R.string.wp_login_web_gotobrowser, url), false)
        alertDialogFragment.setNegativeButton(resources.getString(R.string.wp_login_web_no)) { _, _ -> }
        alertDialogFragment.setPositiveButton(resources.getString(R.string.wp_login_web_yes)) { _, _ ->
            val intent = IntentUtil.createViewIntent(url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        alertDialogFragment.show(childFragmentManager, null)
    }

    private fun shouldLaunchExternalPage(url: String): Boolean {
        return url.endsWith(".txt", true) || !WebUtil.isAllowedHost(url, allowedHosts)
    }

    /**
     * Recognises a login-dismiss URL, closes this screen and returns true; false means the URL is
     * not one and normal handling continues. An orgId query value wins over the fragment's own
     * orgId, and with neither the method returns false.
     */
    private fun handleDismissForLogin(url: String): Boolean {
        val activity = activity ?: return false
        val queryParams = WebUtil.getQueryParameterMap(url)
        // Query parameter keys are matched case-insensitively
        val orgId = queryParams.entries.find { e -> e.key.equals("orgId", true) }?.value ?: orgId ?: return false // We need an orgId to continue even if its just the extensibility orgId

        // Keywords are tested in this order and the first match wins, so a URL that
        // WebUtil.containsKeyword reports for both openlogin and passcode yields OpenLogin.
        // customloginmethod also needs a methoduri parameter, or the URL is not handled. Example:
        // a URL containing biologin with orgId=42 gives the Biometric option for org 42.
        val dismissLaunch = when {
            WebUtil.containsKeyword(url, "openlogin") ->
                LoginWorkflowData.PreLoginLoginOption.OpenLogin
            WebUtil.containsKeyword(url, "biologin") ->
                LoginWorkflowData.PreLoginLoginOption.Biometric
            WebUtil.containsKeyword(url, "passcode") ->
                LoginWorkflowData.PreLoginLoginOption.Passcode
            WebUtil.containsKeyword(url, "userpasslogin") ->
                LoginWorkflowData.PreLoginLoginOption.UsernamePassword
            WebUtil.containsKeyword(url, "customloginmethod") -> {
                LoginWorkflowData.PreLoginLoginOption.CustomLogin(queryParams.entries.find { e ->
                    e.key.equals(
                        "methoduri",
                        true
                    )
                }?.value ?: return false)
            }
            else -> return false
        }

        // The root web view launches the login workflow itself; nested ones hand the result back to the caller
        LoginWorkflowData(orgId, LoginWorkflowData.Workflow.PreLoginExtensibilityLogin(dismissLaunch)).let {
            if (isRootWebView) {
                LoginFragment.launchLoginWorkflow(activity, it)
            } else {
                Intent().apply {
                    putExtra(EXTRA_WORKFLOW_ORG_ID, orgId)
                    putExtra(EXTRA_WORKFLOW_LOGIN_OPTION, dismissLaunch)
                    activity.setResult(Activity.RESULT_OK, this)
                }
            }
        }
        // Runs for both branches; for a nested instance, closing delivers the result set just
        // above.
        activity.finish()

        return true
    }

    private fun launchUnknownPlayStore(intentPackage: String) {
        val alertDialogFragment = AlertUtil.makeAlert(requireContext(), null,
                resources.getString(R.string.wp_login_generic_missingapplicationtitle_noname), resources.getString(R.string.wp_login_generic_missingapplication_noname), false)
        alertDialogFragment.setNegativeButton(resources.getString(R.string.wp_login_generic_missingapplication_no), null)
        alertDialogFragment.setPositiveButton(resources.getString(R.string.wp_login_generic_missingapplication_yes)) { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${intentPackage}"))
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        alertDialogFragment.show(childFragmentManager, null)
    }

    /**
     * Called by the download manager when a download ends, and directly for rejected blob URLs.
     * Success opens the file in FileViewActivity and failure shows a toast. Either way the spinner
     * hides, and the activity closes if the download was the page itself. On success with the
     * fragment detached, it returns before hiding the spinner.
     */
    private fun onDownloadComplete(file: Result<Any>) {
        if (file.isSuccess) {
            val downloadedInfo = file.getOrNull() as CoreWebViewDownloadManager.DownloadResult
            context?.let { startActivity(FileViewActivity.createIntent(it, downloadedInfo.uri,
                    downloadedInfo.mimeType, false)) } ?: return
        }
        if (file.exceptionOrNull() != null) {
            Toast.makeText(context, R.string.wp_generic_download_failed_message, Toast.LENGTH_LONG).show()
        }
        loadingView.visibility = View.GONE
        if (shouldFinishOnDownloadComplete) {
            activity?.finish()
        }
    }

    /**
     * Derived from the app's launch scheme, lowercased so it compares with lowercased URI schemes.
     */
    private fun getLaunchScheme(): String? = getApplicationAPI()?.getLaunchScheme(context)?.lowercase()

    /**
     * Support action bar of the host activity, set in onCreateView and used by the chrome client
     * to show the page icon.
     */
    private var actionBar: ActionBar? = null

    /**
     * Builds the view, configures the WebView and starts loading. A detached fragment finishes the
     * activity and returns no view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context
        if (context == null) {
            activity?.finish()
            return null
        }
        val view: View = inflater.inflate(R.layout.wp_login_prelogin_webview_fragment, container, false)
        webView = view.findViewById(R.id.wp_webview)
        loadingView = view.findViewById(R.id.wp_loading_view)

        // The cast needs an AppCompatActivity. If the activity has no support action bar, the
        // inflated view is returned without configuring or loading the WebView.
        actionBar = (activity as AppCompatActivity).supportActionBar ?: return view

        // JavaScript and DOM storage are enabled, the cache is bypassed so each load comes from
        // the network, zoom works by gesture with no on-screen buttons, and media may play without
        // a tap.
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.mediaPlaybackRequiresUserGesture = false
        webView.webViewClient = this.webViewClient
        webView.webChromeClient = this.webChromeClient

        // The Bluetooth bridge gets two permission requesters, each bound to its own launcher so
        // the matching notify method runs on the result, plus a check that decides whether a
        // client may use Bluetooth.
        activity?.let {
            bluetoothJSInterface = BluetoothJsInterface(webView,
                    { PermissionUtil.requestGroupPermissions(it, PermissionGroup.BLUETOOTH_SCANNING, bluetoothBeaconPermissionLauncher) },
                    { PermissionUtil.requestGroupPermissions(it, PermissionGroup.BLUETOOTH_SCANNING, bluetoothScanDataPermissionLauncher) })
            { clientId ->
                // Bluetooth usage is only allowed when the organization's server permits it
                orgICUrl?.let { icUrl ->
                    if (icUrl.isBlank()) {
                        // A blank orgICUrl denies usage without contacting a server; a null one
                        // falls through to the outer false.
                        return@let false
                    }
                    // A null response, or a null allow flag, also counts as denied.
                    val service = UtilitiesWebServiceAPI.buildValidateUsageService(icUrl, clientId, "blewayfinding")
                    (service.awaitRun() as ValidateMyChartAPIUsageResponse?)?.getAllowUsage() ?: false
                } ?: false
            }
        }

        // When the hosting activity's intent carries a URI under DOWNLOAD_MANAGER_URI_KEY, the
        // manager is built with it; otherwise it uses its own default.
        val uri = activity?.intent?.getIntentValueCompat("DOWNLOAD_MANAGER_URI_KEY", Uri::class.java)
        downloadManager = if (uri != null)
            CoreWebViewDownloadManager(webView, context, this, this,
                    ::onDownloadComplete, uri)
        else
            CoreWebViewDownloadManager(webView, context, this, this, ::onDownloadComplete)

        // Downloads reach onDownloadStart first, which screens hosts before handing them to the
        // manager.
        webView.setDownloadListener(this)

        // The spinner stays up until onPageFinished, onDownloadComplete or an external-link path
        // hides it.
        loadingView.visibility = View.VISIBLE

        // A non-blank url takes precedence over htmlContent; with neither, the activity finishes
        // and no view is returned.
        if (!url.isNullOrBlank()) {
            webView.loadUrl(url!!)
            return view
        }
        if (!htmlContent.isNullOrBlank()) {
            // StringUtils.buildHtmlPage wraps the HTML content into a full page, which is loaded
            // with no base URL.
            webView.loadDataWithBaseURL(null, StringUtils.buildHtmlPage(context, htmlContent), "text/html", "UTF-8", null)
            return view
        }
        activity?.finish()
        return null
    }

    /**
     * Starts disabled. onPageFinished enables it only while the WebView has history, so back steps
     * through pages first and otherwise falls to the activity's default handling.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            webView.goBack()
        }
    }

    /**
     * Registers the webkit permission launcher and reads the arguments. Without arguments it
     * returns early, so the back callback is never added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Once the user answers the system dialog, the pending webkit request is resolved; the
        // grant map is not read here.
        resultLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            webkitPermissionInstance?.resolve()
        }

        arguments?.let {
            url = it.getString(URL_KEY)
            orgId = it.getString(ORG_ID_KEY)
            orgICUrl = it.getString(ORG_IC_URL_KEY)
            orgName = it.getString(ORG_NAME_KEY)
            // Fall back to the default theme when none was passed
            loginTheme = it.getSerializableCompat(LOGIN_THEME_KEY, LoginTheme::class.java) ?: LoginTheme()
            isPreLoginExtensibility = it.getBoolean(IS_PRELOGIN_EXTENSIBILITY, false)
            // Null entries in the host array are dropped, and a missing array gives an empty list.
            allowedHosts = it.getStringArray(ALLOWED_HOSTS_KEY)?.filterNotNull()?.toList() ?: listOf()
            htmlContent = it.getString(HTML_CONTENT_KEY)
        } ?: return

        requireActivity().onBackPressedDispatcher.addCallback(backPressedCallback)
    }

    /**
     * Tears down the WebView and the Bluetooth bridge before the fragment's own teardown.
     */
    override fun onDestroy() {
        webView.destroy()
        bluetoothJSInterface?.dispose()

        super.onDestroy()
    }

    /**
     * Screens each download request. In-host URLs go to the download manager, disallowed blob URLs
     * fail through onDownloadComplete, and other disallowed URLs are offered to the browser.
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?,
                                 mimetype: String?, contentLength: Long) {
        if (url == null) {
            return
        }
        val uri = Uri.parse(url) ?: return
        // When the download is the page currently shown, the activity is closed after it finishes.
        if (url == webView.url) {
            shouldFinishOnDownloadComplete = true
        }
        loadingView.visibility = View.VISIBLE
        // Blob urls are checked against the host they wrap
        val shouldLaunchExternalUrl = if (uri.isBlobUri()) {
            // If stripping the blob scheme yields null, the value falls back to false and the
            // download stays in the app.
            uri.stripBlobScheme()?.toString()?.let { !WebUtil.isAllowedHost(it, allowedHosts) }
                ?: false
        } else {
            !WebUtil.isAllowedHost(url, allowedHosts)
        }
        when {
            !shouldLaunchExternalUrl -> {
                // Download the file natively
                downloadManager.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
            }
            shouldLaunchExternalUrl && uri.isBlobUri() -> {
                onDownloadComplete(Result.failure(IllegalArgumentException("Blob uri not allowed")))
            }
            else -> {
                launchOutsideUrl(url)
                loadingView.visibility = View.GONE
            }
        }
    }

    /**
     * Decides whether the WebView must not load url; true means it was handled here. Checks run in
     * order: crash trigger, login dismiss, then by scheme.
     */
    private fun shouldOverrideUrlLoading(url: String): Boolean {
        if (WebViewCrasher.isCrashTrigger(url)) {
            WebViewCrasher.crashWebView(webView)
            return true
        }

        if (handleDismissForLogin(url)) {
            return true
        }

        val uri = Uri.parse(url)
        // Without a scheme the WebView loads the URL itself.
        if (uri == null || uri.scheme == null) return false
        return when (uri.scheme?.lowercase()) {
            "blob" -> {
                // Blob urls are checked against the host they wrap
                val hostUri = uri.stripBlobScheme()

                // Allowed blob URLs load normally. Others are reported as a failed download, which
                // shows a toast and hides the spinner.
                return if (hostUri != null && WebUtil.isAllowedHost(hostUri.toString(), allowedHosts)) {
                    false
                } else {
                    onDownloadComplete(Result.failure(IllegalArgumentException("Blob uri not allowed")))
                    true
                }
            }
            "http", "https" -> {
                // Hosts outside the list and .txt files prompt to open in a browser. In
                // extensibility mode, allowed pages open in a nested activity that gets the same
                // hosts, org and theme plus the download directory's file URI, and its result
                // comes back through webPageLauncher. Otherwise the page loads in place.
                if (shouldLaunchExternalPage(url)) {
                    launchOutsideUrl(url)
                    true
                } else if (isPreLoginExtensibility) {
                    // Extensibility workflows open further pages in a new activity
                    webPageLauncher.launch(PreloginInternalWebViewActivity.getWebViewIntent(
                            context, url, allowedHosts.toTypedArray(),
                            false, orgId, orgICUrl, loginTheme, Uri.fromFile(downloadManager.downloadDirectory), false))
                    true
                } else {
                    false
                }
            }
            "epicmychart", "epichttp", getLaunchScheme() -> {
                // The host names the deep-link feature. Org select is handled with no org; all
                // other features use the orgid query value, then the fragment's orgId, then an
                // empty string.
                val host = uri.host?.lowercase()
                if (host == DeepLinkFeatureIdentifier.ORG_SELECT.featureString) {
                    PreloginDeeplinkManager.handleDeeplink(requireContext(), null, url)
                } else {
                    val deeplinkOrgId =
                        uri.getQueryParameter("orgId".lowercase())
                            ?: orgId ?: ""
                    PreloginDeeplinkManager.handlePreloginMyChartDeepLink(context, deeplinkOrgId, uri)
                }
                // The activity closes after any of these deep links.
                activity?.finish()
                true // do not load a url for epicmychart:// schemed links.
            }
            else -> {
                // Other schemes are handed to the system. If starting the activity throws, for
                // example because no app handles the scheme, the user gets a store prompt when the
                // intent names a package and a toast otherwise.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    if (!intent.getPackage().isNullOrBlank()) {
                        launchUnknownPlayStore(intent.getPackage())
                    } else {
                        ToastUtil.makeText(context, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show()
                    }
                }
                // This branch always returns true, so the WebView never tries to load such a URL
                // itself.
                true
            }
        }
    }

    /**
     * Pauses the Bluetooth bridge with the fragment; onResume resumes it.
     */
    override fun onPause() {
        super.onPause()
        bluetoothJSInterface?.pause()
    }

    /**
     * Legacy permission path for the file chooser. The request code is read as a FileChooserType
     * value, and the chooser reopens only when the results are non-empty and every permission was
     * granted.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty()) {
            return
        }
        // make sure all the permissions are all granted
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
        FileChooserType.fromValue(requestCode)?.let { onUserChoseType(it) }
    }

    override fun onResume() {
        super.onResume()
        bluetoothJSInterface?.resume()
    }

    /**
     * Cancelling the type dialog cancels the chrome client's pending upload.
     */
    override fun onUserCanceledTypeSelection() {
        webChromeClient.cancelUpload()
    }

    /**
     * Holds the chosen type between launching the picker and receiving its result.
     */
    private var uploadFileChooserType: FileChooserType? = null

    /**
     * Launches a file choosing intent for the specified file chooser type
     */
    override fun onUserChoseType(type: FileChooserType) {
        // A null intent from the chrome client means nothing is launched and the type is not
        // stored.
        val uploadIntent = webChromeClient.getUploadIntent(type)
        if (uploadIntent != null) {
            uploadFileChooserType = type
            fileSelectionLauncher.launch(uploadIntent)
        }
    }

    /**
     * Handles the result of the file selection intent used for uploads
     */
    private val fileSelectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        webChromeClient.onFileUploadActivityFinished(result, uploadFileChooserType)
        // Cleared so a later result is never paired with a stale type.
        uploadFileChooserType = null
    }

    /**
     * Neither Bluetooth launcher reads the grant map; each only tells the bridge that its request
     * has finished.
     */
    private val bluetoothBeaconPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        bluetoothJSInterface?.notifyBeaconPermissionResult()
    }

    private val bluetoothScanDataPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        bluetoothJSInterface?.notifyScanDataPermissionResult()
    }

    /**
     * Chrome client bound to this fragment. Its overrides set the activity title and action-bar
     * icon, close the activity when the page closes its window, and route webkit permission
     * requests.
     */
    private fun makeWebChromeClient(): MyChartChromeClient<PreloginInternalWebViewFragment> =
        object : MyChartChromeClient<PreloginInternalWebViewFragment>(this@PreloginInternalWebViewFragment) {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                var title: String? = title

                val fragment = this@PreloginInternalWebViewFragment
                val htmlContent = fragment.htmlContent
                val parentActivity = fragment.activity
                // For local HTML, the page title is replaced by orgName, or by an empty string
                // when orgName is blank. For example, orgName "Example Clinic" becomes the title
                // whatever the HTML declares.
                if (htmlContent?.isNotBlank() == true) {
                    title = if (fragment.orgName?.isNotBlank() == true) {
                        fragment.orgName
                    } else {
                        ""
                    }
                }

                parentActivity?.setTitle(title)
            }

            override fun onReceivedIcon(view: WebView, icon: Bitmap) {
                val context = this@PreloginInternalWebViewFragment.context
                // Acts only while attached, because resources needs a context.
                if (context != null) {
                    super.onReceivedIcon(view, icon)
                    this@PreloginInternalWebViewFragment.actionBar?.setIcon(BitmapDrawable(this@PreloginInternalWebViewFragment.resources, icon))
                }
            }

            override fun onCloseWindow(window: WebView) {
                super.onCloseWindow(window)
                this@PreloginInternalWebViewFragment.activity?.finish()
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Stored so that the permission launcher's callback can resolve this request after
                // the user answers.
                webkitPermissionInstance =
                    PermissionUtil.handleWebkitPermissionRequest(requireActivity() as AppCompatActivity, request, resultLauncher)
            }
        }

    /**
     * WebViewClient that sends link navigation through the fragment's shouldOverrideUrlLoading and
     * handles page finish, Enter keys and renderer loss.
     */
    private fun makeWebViewClient(): WebViewClient =
        object : CoreWebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (this@PreloginInternalWebViewFragment.shouldOverrideUrlLoading(request.url.toString())) {
                    // Stops any load in progress for a URL the fragment has handled.
                    view.stopLoading()
                    true
                } else {
                    false
                }
            }

            override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
                // Enter hides the soft keyboard and moves focus downward within the WebView.
                if (event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(activity?.window?.decorView?.windowToken, 0)
                    this@PreloginInternalWebViewFragment.webView.requestFocus(View.FOCUS_DOWN)
                }
                super.onUnhandledKeyEvent(view, event)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                loadingView.visibility = View.GONE
                // Refreshed after every page, so back is intercepted only while there is history.
                backPressedCallback.isEnabled = webView.canGoBack()
            }

            @SuppressLint("NewApi") // RenderProcessGoneDetails is not available on all API versions.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                if (webView != view) {
                    return true
                }
                val host = activity ?: return super.onRenderProcessGone(view, detail)
                showCrashToast(host)
                host.finish()
                return true
            }
}
}
