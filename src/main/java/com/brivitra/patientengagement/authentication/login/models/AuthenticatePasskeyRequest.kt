/*
 * Builds an authentication request from a passkey credential. It passes an empty username and
 * token to AuthenticateRequest using named arguments. addParameters adds the credential's type,
 * id, raw id and authenticator assertion after the base parameters. sessionAffinityCookie is
 * stored as a public property that this class never reads.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * This class models the webservice parameters and tokens for a passkey authentication request
 */
internal class AuthenticatePasskeyRequest(private val credential: PasskeyCredential,
                                 val sessionAffinityCookie: String?,
                                 deviceId: String,
                                 appId: String,
                                 websiteName: String?,
                                 screenWidth: Int,
                                 screenHeight: Int,
                                 usernameEncrypted: Boolean,
                                 useLegacyAuthentication: Boolean,
                                 deepLink: IDeepLink?,
                                 isSparseSession: Boolean)
    : AuthenticateRequest(
    username = "",
    token = "",
    deviceId = deviceId,
    appId = appId,
    websiteName = websiteName,
    screenWidth = screenWidth,
    screenHeight = screenHeight,
    usernameEncrypted = usernameEncrypted,
    useLegacyAuthentication = useLegacyAuthentication,
    deepLink = deepLink,
    isSparseSession = isSparseSession
) {

    /**
     * Each of the four credential fields is sent under its own key, after everything the base
     * class adds.
     */
    override fun addParameters(service: WebService<AuthenticateResponse>) {
        super.addParameters(service)
        service.addParameter("Type", credential.type)
        service.addParameter("Id", credential.id)
        service.addParameter("RawId", credential.rawId)
        service.addParameter("AuthenticatorAssertion", credential.authenticatorAssertion)
    }

    /**
     * The tag is fixed for every passkey request, whichever credential it carries.
     */
    @Suppress("SpellCheckingInspection")
    override val tokenTag: String
        get() = "Passkey"
}
