/*
 * Builds a configured web service for one login attempt. The public entry point picks an endpoint
 * suffix and a request body type from the request's authType, appending the suffix to the
 * phonebook entry's URL. It then hands off to a private overload that attaches parameters, the
 * user agent, JSON processors, an optional id, headers and listeners. Nothing here sends the
 * request; the caller receives the prepared service.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.res.Resources
import com.brivitra.patientengagement.authentication.login.models.AuthenticateBedRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateDeviceRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateOIDCProviderRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasskeyRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasswordRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateRequest
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.AuthenticateTokenRequest
import com.brivitra.patientengagement.authentication.login.models.OIDCProviderLoginRequest
import com.brivitra.patientengagement.authentication.login.models.PasskeyLoginRequest
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/**
 * API for querying login web services.
 */
object LoginWebServiceAPI {
    /**
     * Get a login web service.
     */
    @JvmStatic
    internal fun getLoginWebService(
        loginRequest: LoginRequest,
        rttIdentifier: String? = null,
        onComplete: OnWebServiceCompleteListener<AuthenticateResponse>,
        onError: OnWebServiceErrorListener
    ): WebService<AuthenticateResponse> {
        // The URL is a var because every branch below appends a path. PASSWORD adds
        // "/authenticate", so "base" becomes "base/authenticate". The other branches add a suffix
        // with no leading slash, so DEVICE_TOKEN turns "base" into
        // "base_2015/auth/device/authenticate".
        var url = loginRequest.phonebookEntry.url
        val website = loginRequest.phonebookEntry.websiteName
        // Screen size comes from the system display metrics rather than an activity's, and it is
        // sent in every request body.
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = Resources.getSystem().displayMetrics.heightPixels
        // The !! throws if no application component is available. deviceId and appId are also
        // forced non-null in each branch, so a missing id throws before any service is built.
        val applicationAPI = getApplicationAPI()!!
        val appId = applicationAPI.appIdentifier
        val deviceId = applicationAPI.deviceId

        var authenticateRequest: AuthenticateRequest
        // authenticateRequest is read after this when, so every AuthType must assign it. A new
        // AuthType value needs its own branch here, or the code will not compile.
        when (loginRequest.authType) {
            LoginRequest.AuthType.PASSWORD -> {
                url += "/authenticate"

                // Only the password and passkey bodies receive isWithCentral among the first four
                // branches. The OIDC branch passes it under another name.
                authenticateRequest = AuthenticatePasswordRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    deviceId!!,
                    appId!!,
                    website,
                    width,
                    height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink,
                    loginRequest.isWithCentral
                )
            }

            // A PASSKEY request must be the PasskeyLoginRequest subclass; any other LoginRequest
            // ends the call with an AssertionError.
            LoginRequest.AuthType.PASSKEY -> {
                url += "_2025/Passkey/Authenticate"

                val passkeyRequest = loginRequest as? PasskeyLoginRequest
                    ?: throw AssertionError("LoginRequest is not a PasskeyLoginRequest")

                // The session affinity cookie travels in the body here and is also sent later as a
                // Cookie header, because the private overload checks for this request type.
                authenticateRequest = AuthenticatePasskeyRequest(
                    passkeyRequest.credential,
                    passkeyRequest.sessionAffinityCookie,
                    deviceId!!,
                    appId!!,
                    website,
                    width,
                    height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink,
                    loginRequest.isWithCentral
                )
            }

            LoginRequest.AuthType.DEVICE_TOKEN -> {
                url += "_2015/auth/device/authenticate"

                // The device token body carries no codeVerifier and no isWithCentral.
                authenticateRequest = AuthenticateDeviceRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    deviceId!!,
                    appId!!,
                    website,
                    width,
                    height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }

            LoginRequest.AuthType.TOKEN -> {
                // A null, empty or whitespace-only username selects the 2021 endpoint; any other
                // username selects the 2016 endpoint. For example, a username of "   " goes to
                // "_2021/token/authenticate".
                url += if (StringUtils.isNullOrWhiteSpace(loginRequest.username)) "_2021/token/authenticate" else "_2016/token/authenticate"

                authenticateRequest = AuthenticateTokenRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    deviceId!!,
                    appId!!,
                    website,
                    width,
                    height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink,
                    loginRequest.codeVerifier
                )
            }

            LoginRequest.AuthType.OAUTH_TOKEN -> {
                url += "_2021/oauthtoken/authenticate"

                // OAUTH_TOKEN builds the same body as TOKEN, including codeVerifier. Only the path
                // differs.
                authenticateRequest = AuthenticateTokenRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    deviceId!!,
                    appId!!,
                    website,
                    width,
                    height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink,
                    loginRequest.codeVerifier
                )
            }

            LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN -> {
                url += "_2021/oauthtoken/authenticate"

                // CENTRAL_ACCESS_TOKEN posts to the same path as OAUTH_TOKEN but leaves
                // codeVerifier out of the body.
                authenticateRequest = AuthenticateTokenRequest(
                    loginRequest.username,
                    loginRequest.authValue,
                    deviceId!!,
                    appId!!,
                    website,
                    width,
                    height,
                    loginRequest.isAuthValueEncrypted,
                    loginRequest.useLegacyAuthentication,
                    loginRequest.deepLink
                )
            }

            LoginRequest.AuthType.BED_OAUTH_TOKEN -> {
                url += "_2025/auth/token/AuthenticateBed"
                // The bed login ignores the request's username, encryption flag, legacy flag and
                // deep link. It sends an empty username and fixed false or null values, and it
                // re-reads the same system display metrics that width and height hold.
                authenticateRequest = AuthenticateBedRequest(
                    "",
                    loginRequest.authValue,
                    deviceId!!,
                    appId!!,
                    website,
                    Resources.getSystem().displayMetrics.widthPixels,
                    Resources.getSystem().displayMetrics.heightPixels,
                    usernameEncrypted = false,
                    useLegacyAuthentication = false,
                    deepLink = null
                )
            }

            LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN -> {
                url += "_2026/openid/authenticate"
                // This branch requires the OIDCProviderLoginRequest subclass and throws an
                // AssertionError otherwise. A null codeVerifier is sent as an empty string, and
                // isWithCentral is sent as isSparseSession.
                val centralCloudLoginRequest = loginRequest as? OIDCProviderLoginRequest
                    ?: throw AssertionError("LoginRequest is not a OIDCProviderLoginRequest")

                authenticateRequest = AuthenticateOIDCProviderRequest(
                    code = centralCloudLoginRequest.code,
                    codeVerifier = centralCloudLoginRequest.codeVerifier ?: "",
                    nonceVerifier = centralCloudLoginRequest.nonceVerifier,
                    deviceId = deviceId!!,
                    appId = appId!!,
                    websiteName = website,
                    screenWidth = width,
                    screenHeight = height,
                    usernameEncrypted = centralCloudLoginRequest.isAuthValueEncrypted,
                    useLegacyAuthentication = centralCloudLoginRequest.useLegacyAuthentication,
                    deepLink = centralCloudLoginRequest.deepLink,
                    isSparseSession = centralCloudLoginRequest.isWithCentral
                )
            }
        }

        // The website name goes along separately so it can become a header, and rttIdentifier
        // becomes the service id.
        return getLoginWebService(
            url,
            authenticateRequest,
            website,
            rttIdentifier,
            onComplete,
            onError
        )
    }

    /**
     * Common access for login requests.
     */
    private fun getLoginWebService(
        url: String,
        authenticationRequest: AuthenticateRequest,
        websiteName: String,
        id: String?,
        onComplete: OnWebServiceCompleteListener<AuthenticateResponse>,
        onError: OnWebServiceErrorListener,
    ): WebService<AuthenticateResponse> =
        WebService<AuthenticateResponse>(false).also { service ->
            service.setUrl(url)

            // The request object writes its own fields into the service as parameters. This lets
            // each subclass control its body, while this method stays the same for all auth types.
            authenticationRequest.addParameters(service)
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            // The request is serialized as JSON, and the JSON response is parsed into
            // AuthenticateResponse.
            service.setRequestProcessor(
                WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
            service.setResponseProcessor(
                WebProcessorProvider.createResponseProcessor(
                    ResponseFormat.JSON,
                    AuthenticateResponse::class.java
                ))
            // The service id is set only when one was given; a null id leaves the service
            // unchanged.
            id?.let(service::setId)

            service.addHeader("X-Epic-Locale", getApplicationAPI()!!.commandLocale.toLanguageTag())
            service.addHeader("X-Epic-WebsiteName", websiteName)
            // Only passkey logins that carry a non-null affinity cookie get a Cookie header. Every
            // other auth type sends none from here.
            if (authenticationRequest is AuthenticatePasskeyRequest) {
                authenticationRequest.sessionAffinityCookie?.let {
                    service.addHeader("Cookie", it)
                }
            }

            // setErrorListener is called on the value that setCompleteListener returns, so both
            // listeners end up on the same service before it is returned.
            service.setCompleteListener(onComplete).setErrorListener(onError)
        }
}
