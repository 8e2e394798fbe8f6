/*
 * Turns incoming pre-login deep links (org select, token login, SAML and OIDC SSO) into login
 * workflows. Query strings are parsed into lowercase-keyed maps, with values re-encoded so
 * embedded URLs survive, and then read case-insensitively through stringValueForKey. SSO URLs get
 * a mobileVersion parameter and then either internal parameters (forceAuthn plus a code challenge)
 * or external parameters (orgid, launch scheme, code challenge). SSO launchers update
 * SamlSessionManager before opening a screen, and the external path also records its web view
 * choices in SsoSessionManager so logout can follow them.
 */
@file:JvmName("PreloginDeeplinkManagerKtx")

package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SamlLoginActivity
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.SupportedPreloginFeatures
import com.brivitra.patientengagement.authentication.utilities.PkceGenerator
import com.brivitra.patientengagement.authentication.utilities.withCodeChallenge
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.extensions.appendQueryParam
import com.brivitra.patientengagement.core.extensions.appendQueryParamWithEncoding
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

const val EpicMyChartScheme = "epicmychart"
/**
 * Lowercase because parseQueryStringParameters lowercases every key, so an incoming orgId or ORGID
 * still matches this lookup.
 */
const val OrgIdParameter = "orgid"
private const val TryAllCentralPasskeysParameter = "tryallcentralpasskeys"
private const val UseInternalParameter = "useinternal"

// region Non-interface methods

private fun getOrgSelectParameters(uri: Uri): Map<String, String?> {
    // Starts from the query map; the legacy path segment is used only when no orgid query key
    // exists.
    val parameters = uri.parseQueryStringParameters()
    if (!parameters.containsKey(OrgIdParameter)) {
        val legacyOrgId = getOrgIdFromLegacyOrgSelectUri(uri)
        if (legacyOrgId != null) {
            parameters[OrgIdParameter] = legacyOrgId
        }
    }
    return parameters
}

private fun getOrgSelectId(parameters: Map<String, String?>): String? {
    return parameters[OrgIdParameter]
}

/**
 * Legacy form keeps the id in the last path segment, e.g. ".../orgId=123" splits into ["orgId",
 * "123"] and gives "123"; "orgid=1=2" splits into three parts and gives null.
 */
private fun getOrgIdFromLegacyOrgSelectUri(uri: Uri): String? {
    val lastSegment = uri.lastPathSegment?.split("=")
    return if (lastSegment?.size == 2 && lastSegment.first().equals(OrgIdParameter, true)) {
        lastSegment[1]
    } else {
        null
    }
}

private fun getPrefersEphemeralSessionValue(parameters: Map<String, String?>): Boolean {
    // A missing key yields null, and null.equals("false") is false, so the session is ephemeral
    // unless the value is exactly "false", ignoring case.
    return !parameters.stringValueForKey("ephemeral").equals("false", ignoreCase = true)
}

internal fun launchLoginWorkflow(context: Context, workflowData: LoginWorkflowData) {
    LoginFragment.launchLoginWorkflow(context, workflowData)
}

internal fun launchSamlWorkflow(context: Context, organization: OrganizationLogin?, parameters: Map<String, String?>, isExternal: Boolean): Boolean {
    // Returns false when the organization is absent or the samlurl value is missing or blank; true
    // means only that a launch was attempted.
    val org = organization ?: return false
    val encodedSamlUrl = parameters.stringValueForKey("samlurl") ?: return false
    val samlUrl = addMobileVersionToUrl(encodedSamlUrl)
    if (isExternal) {
        // Caching the logout URL happens before the external browser opens, so it is in place when
        // the user returns.
        SamlSessionManager.cacheExternalLogoutUrl(samlUrl)
        launchExternalSsoLoginFlow(context, samlUrl, org, getPrefersEphemeralSessionValue(parameters))
    } else {
        // clear the current session logout url
        SamlSessionManager.clearJumpLogoutUrl()
        val preparedUrl = appendInternalSsoParams(samlUrl)
        context.startActivity(
            SamlLoginActivity.getIntent(
                context,
                preparedUrl,
                org.phonebookEntry as? IPEOrganization,
                org.getLoginTheme(context).getBrandedColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
            )
        )
    }
    return true
}

internal fun launchOidcWorkflow(context: Context, organization: OrganizationLogin?, parameters: Map<String, String?>, isExternal: Boolean): Boolean {
    val org = organization ?: return false
    val encodedOidcUrl = parameters.stringValueForKey("oidcurl") ?: return false
    val oidcUrl = addMobileVersionToUrl(encodedOidcUrl)
    if (isExternal) {
        // OIDC records only whether logout must happen externally; it caches no logout URL.
        SamlSessionManager.markJumpLogoutExternal(true)
        launchExternalSsoLoginFlow(context, oidcUrl, org, getPrefersEphemeralSessionValue(parameters))
    } else {
        SamlSessionManager.markJumpLogoutExternal(false)
        val preparedUrl = appendInternalSsoParams(oidcUrl)
        context.startActivity(
            SSOLoginActivity.getIntent(
                context,
                preparedUrl,
                org.phonebookEntry as IPEOrganization?,
                org.getLoginTheme(context).getBrandedColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
            )
        )
    }
    return true
}

/**
 * Re-encodes a value that getQueryParameter already decoded, then restores URL delimiters so a
 * nested URL stays usable. E.g. "a b:c" becomes "a+b%3Ac", then "a%20b:c". Because "+"→"%20" runs
 * before "%2B"→"+", a literal plus ends up as "+" again.
 */
@Throws(UnsupportedEncodingException::class)
private fun String.encodeForDeepLinkUri(): String {
    val encodedUrl = URLEncoder.encode(this, StandardCharsets.UTF_8.toString())
    // Restore the characters that the deep link URI keeps unencoded
    return encodedUrl.replace("%3A", ":")
        .replace("%40", "@")
        .replace("%3F", "?")
        .replace("+", "%20") // Replace + with %20 for URI to display empty space properly
        .replace("%3D", "=")
        .replace("%26", "&")
        .replace("%2F", "/")
        .replace("%23", "#")
        .replace("%2B", "+")
}

/**
 * Keys are lowercased, so names differing only in case collide and the later one wins. If encoding
 * fails, the decoded value is stored as is.
 */
fun Uri.parseQueryStringParameters(): MutableMap<String, String?> {
    val parameters = mutableMapOf<String, String?>()
    for (queryParam in queryParameterNames) {
        try {
            val encodedValue = getQueryParameter(queryParam)?.encodeForDeepLinkUri()
            parameters[queryParam.lowercase(Locale.ROOT)] = encodedValue
        } catch (e: UnsupportedEncodingException) {
            parameters[queryParam.lowercase(Locale.ROOT)] = getQueryParameter(queryParam)
        }
    }
    return parameters
}

/**
 * Looks up a value by key, ignoring case. Blank values are treated as missing.
 */
fun Map<String, String?>.stringValueForKey(key: String): String? {
    // Takes the first case-insensitive match, so an empty or whitespace-only value behaves like a
    // missing key.
    return entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value?.takeIf { it.isNotBlank() }
}

// endregion

// region URL helpers

private fun addMobileVersionToUrl(url: String): String {
    val version = UserAgentProvider.getInstance().appVersion
    return url.appendQueryParam("mobileVersion", version)
}

private fun appendExternalSsoParams(context: Context, urlString: String, orgId: String): String {
    // Empty string means no usable launch scheme; launchExternalSsoLoginFlow treats a blank result
    // as "do not launch".
    val launchScheme = getApplicationAPI()!!.getLaunchScheme(context)?.takeIf { it.isNotBlank() } ?: return ""
    return urlString
        .appendQueryParamWithEncoding(OrgIdParameter, orgId, true)
        .appendQueryParamWithEncoding("scheme", launchScheme, true)
        .withCodeChallenge()
}

private fun appendInternalSsoParams(url: String): String {
    return url.appendQueryParam("forceAuthn", "true")
        .withCodeChallenge()
}

// endregion

// region Interface implementation helpers

/**
 * Attempts to handle an incoming [IDeepLink]
 *
 * @param context A [Context] for any actions that may require UI
 * @param org An optional organization
 * @param deepLink The [IDeepLink] to handle
 */
fun handleDeeplink(context: Context, org: OrganizationLogin? = null, deepLink: IDeepLink): Boolean {
    return PreloginDeeplinkManager.handleDeeplink(context, org, deepLink.url)
}

/**
 * Attempts to handle an org select deep link.
 *
 * @param context A [Context] for any actions that may require UI
 * @param uriString A [String] representing an incoming deep link URL
 * @return `true` if the deep link has been handled, `false` otherwise
 */
fun handleOrgSelectDeeplink(context: Context, uriString: String): Boolean {
    // Unparseable input is reported as not handled rather than thrown.
    val parsedUri = try {
        Uri.parse(uriString)
    } catch (e: Throwable) {
        return false
    }
    if (!(parsedUri.host ?: "").equals(DeepLinkFeatureIdentifier.ORG_SELECT.featureString, ignoreCase = true)) {
        return false
    }
    // Self-submitted apps never handle org select links, even when the host matches.
    if (getApplicationAPI()!!.isSelfSubmittedApp) {
        return false
    }
    val parameters = getOrgSelectParameters(parsedUri)
    val orgId = getOrgSelectId(parameters) ?: return false
    // toBoolean is true only for "true" in any case; missing or other values are false.
    val tryAllCentralPasskey = parameters[TryAllCentralPasskeysParameter].toBoolean()
    val useInternal = parameters[UseInternalParameter].toBoolean()
    // useInternal takes precedence, and the passkey flag is then ignored.
    val workflow = if (useInternal) LoginWorkflowData.Workflow.OrgSelectInternal else LoginWorkflowData.Workflow.OrgSelect(tryAllCentralPasskey)
    launchLoginWorkflow(context, LoginWorkflowData(orgId, workflow))
    return true
}

/**
 * Attempts to handle a token login deep link.
 *
 * @param context A [Context] for any actions that may require UI
 * @param uri An [Uri] representing the token login deep link
 * @return `true` if the deep link has been handled, `false` otherwise
 */
fun handleTokenLoginDeepLink(context: Context, uri: Uri): Boolean {
    val applicationAPI = getApplicationAPI()
    // A null application API does not block the flow; only a known authenticated user does.
    if (applicationAPI != null && !applicationAPI.isNotAuthenticated) {
        // A user is already authenticated, we cannot continue.
        return false
    }

    var username: String? = null
    var authToken: String? = null
    var oauthToken: String? = null
    var orgId: String? = null
    var federatedLogout = true
    // Names are matched case-insensitively, and a repeated name keeps the last value seen.
    for (queryParam in uri.queryParameterNames) {
        when {
            queryParam.equals("username", ignoreCase = true) -> username = Uri.decode(uri.getQueryParameter(queryParam))
            queryParam.equals("authtoken", ignoreCase = true) -> authToken = Uri.decode(uri.getQueryParameter(queryParam))
            queryParam.equals("oauthtoken", ignoreCase = true) -> oauthToken = Uri.decode(uri.getQueryParameter(queryParam))
            queryParam.equals("orgId", ignoreCase = true) -> orgId = Uri.decode(uri.getQueryParameter(queryParam))
            // Federated logout stays true unless the parameter is present and not "true".
            queryParam.equals("federatedlogout", ignoreCase = true) -> federatedLogout = uri.getQueryParameter(queryParam).toBoolean()
        }
    }

    // Clearing runs before the orgId check, so even a link rejected below drops the jump logout
    // URL.
    if (!federatedLogout) {
        SamlSessionManager.clearJumpLogoutUrl()
    }
    if (orgId == null) {
        return false
    }
    // An auth token wins over an OAuth code when both are present; the PKCE verifier is passed
    // with either.
    return if (authToken != null) {
        val codeVerifier = PkceGenerator.takeVerifier()
        launchLoginWorkflow(context, LoginWorkflowData(orgId, LoginWorkflowData.Workflow.AuthTokenLogin(username, authToken, codeVerifier)))
        true
    } else if (oauthToken != null) {
        val codeVerifier = PkceGenerator.takeVerifier()
        launchLoginWorkflow(context, LoginWorkflowData(orgId, LoginWorkflowData.Workflow.OAuthCodeLogin(oauthToken, codeVerifier)))
        true
    } else {
        false
    }
}

private fun launchExternalSsoLoginFlow(context: Context, urlString: String, org: OrganizationLogin, prefersEphemeralSession: Boolean) {
    val preparedUrl = appendExternalSsoParams(context, urlString, org.orgId)
    // Blank means appendExternalSsoParams found no launch scheme, so nothing is launched or
    // recorded.
    if (preparedUrl.isBlank()) return
    val shouldLaunchInSystemWebView = org.preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_USE_SYSTEM_WEBVIEWS_FOR_EXTERNAL_SSO) ?: false
    // The session flags are stored before launch so later logout uses the same web view kind and
    // ephemeral setting.
    SsoSessionManager.isLogoutInSystemWebView = shouldLaunchInSystemWebView
    SsoSessionManager.isSessionEphemeral = prefersEphemeralSession
    SsoUtils.launchSsoWebView(context, preparedUrl, shouldLaunchInSystemWebView, prefersEphemeralSession)
}

// endregion
