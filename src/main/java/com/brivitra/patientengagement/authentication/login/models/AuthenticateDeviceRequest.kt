/*
 * Defines the device variant of an authentication request. Its constructor matches the bedside TV
 * one and passes all ten arguments unchanged to AuthenticateRequest. Apart from its tokenTag, it
 * inherits all of its behaviour.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink

/**
 * This class models the webservice parameters and tokens for a device authentication request
 */
internal class AuthenticateDeviceRequest(username: String,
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
     * A getter with no backing field, so every instance reports "AuthenticationToken". This string
     * is the only difference from AuthenticateBedRequest.
     */
    override val tokenTag: String
        get() = "AuthenticationToken"
}
