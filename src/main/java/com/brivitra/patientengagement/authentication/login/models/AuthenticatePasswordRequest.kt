/*
 * Defines the password variant of an authentication request. It passes the username, password,
 * device and display details to AuthenticateRequest. isSparseSession defaults to false, so callers
 * may leave it out, unlike the OIDC and passkey requests where it is required.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink

/**
 * This class models the webservice parameters and tokens for a password authentication request
 */
internal class AuthenticatePasswordRequest(username: String,
                                  password: String,
                                  deviceId: String,
                                  appId: String,
                                  websiteName: String?,
                                  screenWidth: Int,
                                  screenHeight: Int,
                                  usernameEncrypted: Boolean,
                                  useLegacyAuthentication: Boolean,
                                  deepLink: IDeepLink?,
                                  isSparseSession: Boolean = false)
    : AuthenticateRequest(username, password, deviceId, appId, websiteName, screenWidth, screenHeight, usernameEncrypted, useLegacyAuthentication, deepLink, isSparseSession) {

    /**
     * Computed on each read with no backing field, so every instance reports "Password" whatever
     * its session flag.
     */
    override val tokenTag: String
        get() = "Password"
}
