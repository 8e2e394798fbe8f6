/*
 * Defines the bedside TV variant of an authentication request. The constructor passes its ten
 * arguments straight to AuthenticateRequest in the same order. The class adds no parameters of its
 * own and changes only tokenTag.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink

/**
 * This class models the web service parameters and tokens for a bedside TV authentication request
 */
internal class AuthenticateBedRequest(username: String,
                             password: String,
                             deviceId: String,
                             appId: String,
                             websiteName: String?,
                             screenWidth: Int,
                             screenHeight: Int,
                             usernameEncrypted: Boolean,
                             useLegacyAuthentication: Boolean,
                             deepLink: IDeepLink?)
    : AuthenticateRequest(username, password, deviceId, appId, websiteName, screenWidth, screenHeight, usernameEncrypted, useLegacyAuthentication, deepLink) {

    /**
     * Returns a fixed tag on every read. This string is the only thing that sets this class apart
     * from AuthenticateDeviceRequest, whose constructor is identical.
     */
    override val tokenTag: String
        get() = "BedsideTvToken"
}
