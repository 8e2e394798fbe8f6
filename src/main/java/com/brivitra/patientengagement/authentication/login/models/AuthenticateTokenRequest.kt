package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink

/**
 * This class models the webservice parameters and tokens for a token (or OAuth token) authentication
 * request; [codeVerifier] is the PKCE verifier of an OAuth code, when there is one.
 */
internal class AuthenticateTokenRequest(username: String,
                                        token: String,
                                        deviceId: String,
                                        appId: String,
                                        websiteName: String?,
                                        screenWidth: Int,
                                        screenHeight: Int,
                                        usernameEncrypted: Boolean,
                                        useLegacyAuthentication: Boolean,
                                        deepLink: IDeepLink?,
                                        codeVerifier: String? = null)
    : AuthenticateRequest(username, token, deviceId, appId, websiteName, screenWidth, screenHeight, usernameEncrypted, useLegacyAuthentication, deepLink, false, codeVerifier) {

    override val tokenTag: String
        get() = "Token"
}
