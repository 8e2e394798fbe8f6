/*
 * Classifies pre-login SSO URIs and opens SSO pages. A URI counts as internal SAML or OIDC when
 * its host is "saml" or "oidcinternal" and its samlurl or oidcurl query value starts with a known
 * path prefix, compared without case. shouldHideLoginMethod combines these checks with
 * SsoSessionManager's idp comparison to decide which login or logout buttons to hide.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.core.mychartweb.MyChartAuthTabActivity
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.WebUtils
import com.brivitra.patientengagement.core.utilities.getQueryParameterIgnoreCase

object SsoUtils {
    @JvmStatic
    @JvmOverloads
    fun launchSsoWebView(context: Context, urlString: String, shouldLaunchInSystemWebView: Boolean, prefersEphemeralSession: Boolean = false) {
        // The system web view path passes the current theme and the ephemeral flag; the browser
        // path ignores that flag and needs context to be an Activity.
        if (shouldLaunchInSystemWebView) {
            MyChartAuthTabActivity.launch(context, urlString, PEThemeProvider.getTheme(), prefersEphemeralSession)
        } else {
            WebUtils.tryOpenExternalBrowser(context as Activity, urlString)
        }
    }

    @JvmStatic
    fun shouldHideLoginMethod(loginMethod: LoginMethod): Boolean {
        // Missing or blank URI hides the method.
        val loginUrlString = loginMethod.uri?.takeIf { it.isNotBlank() } ?: return true
        val url = Uri.parse(loginUrlString)
        val samlLoginUrlIsCurrentlyLoggedIn = SsoSessionManager.isSamlLoginUrlAlreadyLoggedIn(getSamlUrlFromUri(url))
        return (isUriForInternalSamlLogin(loginUrlString) && samlLoginUrlIsCurrentlyLoggedIn) || // Don't show login button if you're already logged in to Saml
                (isUriForSamlLogout(loginUrlString) && !samlLoginUrlIsCurrentlyLoggedIn) // Don't show Saml logout button if you're not currently logged in to Saml
    }

    fun isUriForInternalSamlLogin(uriString: String): Boolean {
        val uri = Uri.parse(uriString)
        if (!isEpichttpForInternalSaml(uri)) return false
        return getSamlUrlFromUri(uri)?.startsWith("/authentication/saml/login", true) ?: false
    }

    fun isUriForInternalOidcLogin(uriString: String): Boolean {
        val uri = Uri.parse(uriString)
        if (!isEpichttpForInternalOidc(uri)) return false
        return getOidcUrlFromUri(uri)?.startsWith("/openid", true) ?: false
    }

    private fun isUriForSamlLogout(uriString: String): Boolean {
        val uri = Uri.parse(uriString)
        if (!isEpichttpForInternalSaml(uri)) return false
        // Any of these three path prefixes marks the link as a SAML logout; a missing samlurl
        // gives false.
        return getSamlUrlFromUri(uri)?.let {
            listOf("/authentication/saml/logout", "/home/logout", "/logout.ashx")
                .any { samlPath -> it.startsWith(samlPath, true) }
        } ?: false
    }

    private fun isEpichttpForInternalSaml(uri: Uri): Boolean {
        return uri.host.equals("saml", true)
    }

    private fun isEpichttpForInternalOidc(uri: Uri): Boolean {
        return uri.host.equals("oidcinternal", true)
    }

    private fun getSamlUrlFromUri(uri: Uri): String? {
        return uri.getQueryParameterIgnoreCase("samlurl")
    }

    private fun getOidcUrlFromUri(uri: Uri): String? {
        return uri.getQueryParameterIgnoreCase("oidcurl")
    }
}
