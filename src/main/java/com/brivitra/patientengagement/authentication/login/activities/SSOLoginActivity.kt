/*
 * Hosts a WebView that loads a launch URL from the intent and inspects each navigation to turn
 * certain URLs into outcomes. Credentials on the mobile login page become an ACTION_SSO_LOGIN
 * broadcast, after which the activity closes. Error pages and the bye page show a dialog that
 * closes the activity, and non-http schemes are handed to other apps. onCreate binds the views
 * before setUpWebView, because setUpWebView ends by loading the URL and that touches both views.
 * Subclasses hook in through getLaunchUrl, onPrepareInitialLoad and the open onHandle methods.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.CallSuper
import androidx.annotation.ColorInt
import androidx.core.net.toUri
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.utilities.SamlError
import com.brivitra.patientengagement.authentication.utilities.PkceGenerator
import com.brivitra.patientengagement.core.compat.getIntentValueCompat
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.permissions.WebkitPermissionRequestHandler
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.getQueryParameterIgnoreCase
import com.brivitra.patientengagement.core.webview.CoreWebViewClient

/**
 * Activity for performing web-based SSO authentication.
 * Displays a webview loading a login URL to log the user into the system.
 */
open class SSOLoginActivity : PreloginActivity() {

    /**
     * Shown when the initial load starts and hidden after every page finishes loading.
     */
    private lateinit var loadingView: View

    /**
     * The web view which is loading the SSO authentication page.
     */
    lateinit var webView: WebView

    /**
     * Handler for the latest webkit permission request; each new request replaces it, and
     * resultLauncher resolves it once the system permission dialog returns.
     */
    private var webkitPermissionInstance: WebkitPermissionRequestHandler? = null

    /**
     * The intent entrypoint for this Activity.
     * @param context The context for constructing the intent.
     * @param launchUrl The URL to load to perform SSO authentication.
     * @param org The organization being authenticated against.
     * @param statusBarColor Color for the status bar.
     * @return Intent object to launch this Activity.
     */
    companion object {

        /**
         * Intent extra keys read back by getLaunchUrl, organization and the status bar setup.
         */
        const val LaunchUrlKey = "LAUNCH_URL_KEY"
        const val OrgKey = "ORG_KEY"
        const val StatusBarKey = "STATUS_BAR_KEY"

        /**
         * A null launchUrl is stored as is, and launchUrl() then finishes the activity instead of
         * loading anything.
         */
        @JvmStatic
        fun getIntent(
            context: Context?,
            launchUrl: String?,
            org: IPEOrganization?,
            @ColorInt statusBarColor: Int
        ): Intent {
            return Intent(context, SSOLoginActivity::class.java).apply {
                putExtra(LaunchUrlKey, launchUrl)
                putExtra(StatusBarKey, statusBarColor)
                // An organization that is not Parcelable cannot be put in the intent, so no OrgKey
                // extra is written for it.
                if (org is Parcelable) {
                    putExtra(OrgKey, org)
                }
            }
        }

        // region Broadcast Constants

        /**
         * Action of the broadcast intent that is sent when a login was done through
         * an SSO view and a username was retrieved from the context.
         *
         * Extras: [EXTRA_SSO_LOGIN_ORG_ID], [EXTRA_SSO_LOGIN_USERNAME], [EXTRA_SSO_LOGIN_LUCY_TOKEN], [EXTRA_SSO_LOGIN_OAUTH_TOKEN], [EXTRA_SSO_LOGIN_CODE_VERIFIER]
         */
        const val ACTION_SSO_LOGIN = "com.brivitra.patientengagement.authentication.broadcast.SSOLoginActivity#ACTION_SSO_LOGIN"

        /**
         * Extra that represents the organization identifier of a [ACTION_SSO_LOGIN] broadcast intent.
         */
        const val EXTRA_SSO_LOGIN_ORG_ID = "SSOLoginActivity#EXTRA_SSO_LOGIN_ORG_ID"

        /**
         * String extra that represents the username used to authenticate with SSO of a [ACTION_SSO_LOGIN] broadcast intent.
         */
        const val EXTRA_SSO_LOGIN_USERNAME = "SSOLoginActivity#EXTRA_SSO_LOGIN_USERNAME"

        /**
         * String extra that represents the authentication token returned by the SSO login view of a [ACTION_SSO_LOGIN] broadcast intent.
         */
        const val EXTRA_SSO_LOGIN_LUCY_TOKEN = "SSOLoginActivity#EXTRA_SSO_LOGIN_LUCY_TOKEN"

        /**
         * String extra that represents the OAuth token returned by the SSO login view of a [ACTION_SSO_LOGIN] broadcast intent.
         */
        const val EXTRA_SSO_LOGIN_OAUTH_TOKEN = "SSOLoginActivity#EXTRA_SSO_LOGIN_OAUTH_TOKEN"

        /**
         * String extra that represents the code_verifier value used to generate to a [ACTION_SSO_LOGIN] broadcast intent.
         */
        const val EXTRA_SSO_LOGIN_CODE_VERIFIER = "SSOLoginActivity#EXTRA_SSO_LOGIN_CODE_VERIFIER"

        // endregion
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires; the granted map is ignored and the pending webkit request is
     * resolved either way.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        webkitPermissionInstance?.resolve()
    }

    /**
     * Picks the query key that holds the error text from the lowercased URL; "/default.asp" is
     * checked first, so a URL matching both paths uses "msg", and any other URL gives null.
     */
    private fun getKeyForSamlError(lowUrl: String): String? {
        val bookmarkerror = "/default.asp"
        val errorPage = "/authentication/saml/showmobileerrorpage?"
        return when {
            lowUrl.contains(bookmarkerror) -> "msg"
            lowUrl.contains(errorPage) -> "message"
            else -> null
        }
    }

    /**
     * Returns "" for URLs that are not error pages. Otherwise a "status" parameter, if present,
     * decides the message through SamlError. Without one, the value under the page's message key
     * is used, with spaces kept legal.
     */
    private fun getMessageForSsoError(url: String): String {
        val lowUrl = url.lowercase()
        val msgKey = getKeyForSamlError(lowUrl)?.ifBlank { null } ?: return ""
        val uri = url.toUri()
        val uriQuery = UrlQuerySanitizer()
        // Without this, the sanitizer would drop "status" because only the message key is
        // registered.
        uriQuery.allowUnregisteredParamaters = true
        uriQuery.registerParameter(msgKey, UrlQuerySanitizer.getSpaceLegal())

        uriQuery.parseUrl(url)

        val error = uriQuery.getValue("status")
        if (!error.isNullOrBlank()) {
            val samlError = try {
                // valueOf is case-sensitive and throws on any name that is not an enum constant,
                // so unexpected status values fall back to UNKNOWN_ERROR.
                SamlError.valueOf(error)
            } catch (e: java.lang.Exception) {
                SamlError.UNKNOWN_ERROR
            }
            val errorOutcome = samlError.getErrorMessageWithCode(
                this@SSOLoginActivity,
                uri.getQueryParameterIgnoreCase("samlLoggedIn")
            )
            return errorOutcome!!
        }
        return uriQuery.getValue(msgKey) ?: ""
    }

    private fun isMyChartBye(domain: String, lowerCaseUrl: String?): Boolean {
        val baseUrl = getLaunchUrl()?.lowercase() ?: ""
        val myUri = baseUrl.toUri()
        val myBaseUrl = "${myUri.scheme}://${myUri.host}"

        if (myBaseUrl != domain.lowercase()) {
            return false
        }

        return lowerCaseUrl?.contains("/bye.asp") == true
    }

    /**
     * Starts the first load: shows the loading view, lets subclasses prepare, then loads the
     * launch URL.
     */
    private fun launchUrl() {
        loadingView.visibility = View.VISIBLE

        onPrepareInitialLoad()

        val launchUrl = getLaunchUrl()?.ifBlank { null }

        // loadUrl returns Unit, so finish() runs only when the URL is null or blank.
        launchUrl?.let { webView.loadUrl(it) } ?: finish()
    }

    /**
     * Read from the intent extras on every access rather than cached.
     */
    val organization: IPEOrganization?
        get() = intent.getIntentValueCompat(OrgKey, IPEOrganization::class.java)

    /**
     * Used both for the initial load and as the reference domain in isMyChartBye, so an override
     * changes both.
     */
    protected open fun getLaunchUrl(): String? = intent.getStringExtra(LaunchUrlKey)

    protected open fun onPrepareInitialLoad() {
        // Can be overriden by child classes.
    }

    private val webViewClient = object : CoreWebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            loadingView.visibility = View.GONE
        }

        // The checks run in a fixed order: bye page, mobile login page, other http(s) URLs, then
        // any other scheme. Returning true stops the WebView from loading the URL; false lets it
        // continue.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url
            val url = uri.toString()
            val lowerCaseUrl = url.lowercase()
            val scheme = uri?.scheme ?: ""
            val host = uri?.host ?: ""
            val baseUrl = "$scheme://$host"
            if (isMyChartBye(baseUrl, lowerCaseUrl)) {
                onHandleMyChartBye(baseUrl)
                val msg = resources.getString(R.string.wp_saml_logout_popup_message)
                showMessageAndExit(msg)
                return true
            }
            if (lowerCaseUrl.contains("/authentication/saml/showmobileloginpage")) {
                val uriQuery = UrlQuerySanitizer()
                uriQuery.allowUnregisteredParamaters = true
                uriQuery.parseUrl(url)
                val username = uriQuery.getValue("username") ?: ""
                val lucyToken = uriQuery.getValue("token")
                val oauthToken = uriQuery.getValue("oauthtoken")
                // "token" is checked before "oauthtoken", so when both are present only the token
                // login runs. The hook is called before the broadcast, and the broadcast finishes
                // the activity.
                if (!lucyToken.isNullOrBlank()) {
                    onHandleReceivedCreds(url, baseUrl, uriQuery)
                    performLoginWithLucyToken(username, lucyToken)
                    return true
                }
                if (!oauthToken.isNullOrBlank()) {
                    onHandleReceivedCreds(url, baseUrl, uriQuery)
                    performLoginWithOAuthToken(username, oauthToken)
                    return true
                }
                // A login page without either token is loaded in the WebView like any other page.
                return false
            } else if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
                // A URL that is not an error page yields "", which ifBlank turns into null.
                val ssoError = getMessageForSsoError(url).ifBlank { null }
                when (ssoError) {
                    null -> {
                        onHandleMidPath(baseUrl + uri?.path)
                        return false
                    }
                    else -> {
                        onHandleSsoError(url, baseUrl)
                        showMessageAndExit(ssoError)
                        return true
                    }
                }
            } else {
                // Schemes such as mailto or tel go to another app. If no app can handle the
                // intent, a toast is shown, and true is returned either way so the WebView never
                // tries to load the URL.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(baseContext, R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show()
                }
                return true
            }
        }
    }

    /**
     * Hides the WebView so the page is no longer visible behind the dialog; pressing OK closes the
     * activity.
     */
    internal fun showMessageAndExit(message: String) {
        webView.visibility = View.GONE
        val dialog = AlertUtil.makeAlert(baseContext, null, null, message, false)
        dialog.setOkButton(this) { _, _ ->
            finish()
        }
        dialog.show(supportFragmentManager, null)
    }

    /**
     * Called before the login broadcast is sent, with the parsed sanitizer, so subclasses can read
     * more query values.
     */
    open fun onHandleReceivedCreds(url: String, domain: String, sanitizer: UrlQuerySanitizer) {
        // Intended to be overriden by subclasses.
    }

    open fun onHandleMidPath(path: String) {
        // Intended to be overriden by subclasses.
    }

    open fun onHandleMyChartBye(domain: String) {
        // Intended to be overriden by subclasses.
    }

    open fun onHandleSsoError(url: String, domain: String) {
        // Intended to be overriden by subclasses.
    }

    /**
     * Sends the org identifier, username, token and PKCE verifier to whoever listens for
     * ACTION_SSO_LOGIN, then closes the activity.
     */
    private fun performLoginWithLucyToken(username: String, lucyToken: String) {
        val broadcastIntent = Intent(ACTION_SSO_LOGIN)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_ORG_ID, organization?.identifier)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_USERNAME, username)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_LUCY_TOKEN, lucyToken)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_CODE_VERIFIER, PkceGenerator.takeVerifier())
        BroadcastManager.sendBroadcast(this, broadcastIntent)
        finish()
    }

    /**
     * Same as the token path except the token goes under EXTRA_SSO_LOGIN_OAUTH_TOKEN.
     */
    private fun performLoginWithOAuthToken(username: String, oauthToken: String) {
        val broadcastIntent = Intent(ACTION_SSO_LOGIN)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_ORG_ID, organization?.identifier)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_USERNAME, username)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_OAUTH_TOKEN, oauthToken)
        broadcastIntent.putExtra(EXTRA_SSO_LOGIN_CODE_VERIFIER, PkceGenerator.takeVerifier())
        BroadcastManager.sendBroadcast(this, broadcastIntent)
        finish()
    }

    /**
     * JavaScript and DOM storage are on, the cache is bypassed, and pop-up windows are off. The
     * chrome client sends camera and microphone style requests to PermissionUtil. The method must
     * run after the views are bound, since it ends by loading the URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = false
        webSettings.setSupportMultipleWindows(false)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                webkitPermissionInstance = PermissionUtil.handleWebkitPermissionRequest(this@SSOLoginActivity, request, resultLauncher)
            }
        }
        webView.webViewClient = webViewClient
        launchUrl()
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.wp_sso_login_activity)

        webView = findViewById(R.id.wp_webview)
        loadingView = findViewById(R.id.wp_loading_view)

        setUpWebView()

        // Back first walks the WebView history and closes the activity only when there is nothing
        // left to go back to.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            },
        )

        // Passes the status bar, action bar and content containers of the inflated layout to
        // SystemBarsUtils for theming.
        with(SystemBarsUtils) { applyThemeToLayouts(
            findViewById(R.id.wp_sudo_status_bar),
            findViewById(R.id.wp_sudo_action_bar),
            findViewById(R.id.wp_root_component_view),
            findViewById(R.id.wp_main_layout_view),
            findViewById(R.id.wp_sso_content),
        ) }
    }
}
