/*
 * Runs a SAML login inside the SSO web login flow by overriding the superclass callbacks. Before
 * the first page loads it may wipe WebView cookies and inject stored SAML cookies. While the page
 * navigates, onHandleMidPath collects domains in domainsToClearForSaml. When credentials or the
 * error page arrive, the code caches or persists cookies for those domains through
 * SamlSessionManager and then clears them. SamlSessionManager keeps the token, IdP name and tried
 * domains between these callbacks and across launches.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Parcelable
import android.webkit.CookieManager
import android.webkit.WebBackForwardList
import android.webkit.WebView
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager
import com.brivitra.patientengagement.authentication.login.utilities.SsoSessionManager
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.extensions.appendQueryParam
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.utilities.StringUtils
import java.util.Locale

class SamlLoginActivity : SSOLoginActivity() {
    /**
     * Filled by onHandleMidPath and emptied by clearCookiesInDomainsToClearForSaml, so it holds
     * only paths seen since the last credentials or error callback.
     */
    private val domainsToClearForSaml: MutableList<String>

    init {
        domainsToClearForSaml = ArrayList(1)
    }

    override fun getLaunchUrl(): String? {
            val baseUrl: String = intent.getStringExtra("LAUNCH_URL_KEY") ?: return null
            val token: String? = SamlSessionManager.getSamlToken()
            // The token is appended only if this URL counts as already logged in and a non-blank
            // token is saved. Otherwise the base URL is returned unchanged.
            return if (SsoSessionManager.isSamlLoginUrlAlreadyLoggedIn(baseUrl) && token != null && !token.isBlank()) {
                baseUrl.appendQueryParam("samlToken", token)
            } else {
                baseUrl
            }
        }

    override fun onHandleMidPath(path: String) {
        super.onHandleMidPath(path)
        domainsToClearForSaml.add(path)
    }

    override fun onHandleMyChartBye(domain: String) {
        super.onHandleMyChartBye(domain)
        // Logout drops the tried-domain mark, the IdP name and the token, so a later launch
        // neither appends an old token nor reuses the old IdP.
        SamlSessionManager.removeDomainTriedLogin(domain)
        SamlSessionManager.setIdpNameForSAMLSession(null)
        SamlSessionManager.setSamlToken(null)
    }

    override fun onHandleReceivedCreds(
            url: String,
            domain: String,
            sanitizer: UrlQuerySanitizer
    ) {
        super.onHandleReceivedCreds(url, domain, sanitizer)
        // When skipCache is "1", the logout domain is recorded and cookies go to persistent
        // storage. Otherwise they are cached under this domain.
        if ("1".equals(sanitizer.getValue("skipCache"), ignoreCase = true)) {
            val logoutURL: String = url.lowercase(Locale.ROOT).substring(0, url.lowercase(Locale.ROOT).indexOf("/authentication/saml/showmobileloginpage"))
            SamlSessionManager.setLogoutDomainAndSkipCache(logoutURL)
            SamlSessionManager.storeCookiesForDomainsToPersistentStorage(this, domainsToClearForSaml, organization)
        } else {
            val logoutURL: String = url.lowercase(Locale.ROOT).substring(0, url.lowercase(Locale.ROOT).indexOf("/authentication/saml/showmobileloginpage"))
            SamlSessionManager.cacheSamlCookies(this, domainsToClearForSaml, domain, logoutURL, organization)
        }
        // Runs after the cookies were stored or cached, so they are saved before the domains are
        // wiped.
        clearCookiesInDomainsToClearForSaml()
    }

    override fun onHandleSsoError(url: String, domain: String) {
        super.onHandleSsoError(url, domain)
        val sanitizedUrl: String = url.lowercase(Locale.ROOT)
        val org: IPEOrganization? = organization
        // Without an organization nothing is saved. The user sees the default SAML error and the
        // activity exits.
        if (org == null) {
            val errMsg: String = resources.getString(R.string.wp_login_saml_error_default)
            showMessageAndExit(errMsg)
            return
        }
        val uri: Uri = Uri.parse(url)
        val samlLoggedInParam: String? = uri.getQueryParameter("samlLoggedIn")
        // Cookies are saved only when samlLoggedIn has a value. exitSamlWorkflow runs in both
        // cases.
        if (!StringUtils.isNullOrEmpty(samlLoggedInParam)) {
            val samlToken: String? = uri.getQueryParameter("samlToken")
            // Falls back to the domain and is replaced by the lowercased prefix before the error
            // page path when that path is present.
            var logoutUrl: String = domain
            if (sanitizedUrl.contains("/authentication/saml/showmobileerrorpage")) {
                logoutUrl = sanitizedUrl.substring(0, sanitizedUrl.indexOf("/authentication/saml/showmobileerrorpage"))
            }

            // A token in the URL follows the skipCache route and also saves the token. Without
            // one, the cookies are cached under the domain.
            if (!StringUtils.isNullOrEmpty(samlToken)) {
                SamlSessionManager.setLogoutDomainAndSkipCache(logoutUrl)
                SamlSessionManager.setSamlToken(samlToken)
                SamlSessionManager.storeCookiesForDomainsToPersistentStorage(this, domainsToClearForSaml, org)
            } else {
                SamlSessionManager.cacheSamlCookies(this, domainsToClearForSaml, domain, logoutUrl, org)
            }
        }
        exitSamlWorkflow(webView, samlLoggedInParam)
    }

    override fun onPrepareInitialLoad() {
        super.onPrepareInitialLoad()
        val launchUrl: String? = intent.getStringExtra("LAUNCH_URL_KEY")
        if (launchUrl != null && !SsoSessionManager.isSamlLoginUrlAlreadyLoggedIn(launchUrl)) {
            val uri: Uri = Uri.parse(launchUrl)
            clearAndInjectSamlLoginCookies()
            SamlSessionManager.addDomainTriedLogin(uri.scheme + "://" + uri.host)
        }
    }

    /**
     * This method primarily clears all web cookies, and injects the stored set of cookies
     * required for SAML login.
     */
    private fun clearAndInjectSamlLoginCookies() {
        // Every WebView cookie is removed and flushed first, so only the injected SAML cookies
        // remain.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        val org: IPEOrganization? = organization
        // Looked up by organization identifier, or by null when there is no organization. Cookies
        // are set only when some exist and an organization is present.
        val cookies: Set<String> = SamlSessionManager.getStoredCookiesForSAML(this, org?.identifier)
        if (cookies.isNotEmpty()) {
            if (org != null) {
                val cm: CookieManager = CookieManager.getInstance()
                cm.setAcceptCookie(true)
                val domain: String? = org.samlLoginDomainToUseForCookiesToPersist
                for(cookie in cookies) {
                    // Each stored cookie string is set under the organization's persist domain.
                    cm.setCookie(domain, cookie)
                }
                cm.flush()
            }
        }
    }

    /**
     * Clear Passcode code verification session for the saml login domains
     */
    private fun clearCookiesInDomainsToClearForSaml() {
        for (url: String in domainsToClearForSaml) {
            val mychartAPI: IMyChartRefComponentAPI? = getMyChartRefAPI()
            mychartAPI?.clearCookies(url, true)
        }
        // Emptied after the loop, so the same paths are not cleared again on a later callback.
        domainsToClearForSaml.clear()
    }

    /**
     * This method is invoked in the end of a SAML workflow i.e. when [onHandleSsoError]
     * is invoked. This method navigates the webview back to the original url prior to their initial navigation
     * to the saml page.
     */
    private fun exitSamlWorkflow(webView: WebView, samlLoggedInParam: String?) {
        clearCookiesInDomainsToClearForSaml()
        val historyList: WebBackForwardList = webView.copyBackForwardList()
        // Moves back by the current index to history entry 0. For example, currentIndex 3 gives -3
        // and lands on the first page.
        webView.goBackOrForward(-historyList.currentIndex)
        // Remember the IdP name for the current SAML session.
        if (!StringUtils.isNullOrEmpty(samlLoggedInParam)) {
            SamlSessionManager.setIdpNameForSAMLSession(samlLoggedInParam)
        }
    }

    companion object {

        /**
         * @param context Context
         * @param launchUrl Url to launch
         * @param org Organization to attempt to login to
         * @return Intent used to launch the web view
         */
        @JvmStatic
        fun getIntent(
            context: Context,
            launchUrl: String,
            org: IPEOrganization?,
            statusBarColor: Int
        ): Intent {
            // The organization is added only when it is Parcelable. Otherwise the activity starts
            // without an ORG_KEY extra.
            val intent: Intent = Intent(context, SamlLoginActivity::class.java)
            intent.putExtra("LAUNCH_URL_KEY", launchUrl)
            intent.putExtra("STATUS_BAR_KEY", statusBarColor)
            if (org is Parcelable) {
                intent.putExtra("ORG_KEY", org as Parcelable)
            }
            return intent
        }
    }
}
