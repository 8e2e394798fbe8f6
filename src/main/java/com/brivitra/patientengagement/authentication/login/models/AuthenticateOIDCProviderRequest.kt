/*
 * Builds an authentication request from an OIDC authorization code rather than user credentials.
 * The base class receives an empty username and password together with the code verifier and the
 * sparse-session flag. addParameters then adds the code and the nonce verifier after the base
 * parameters.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * This class models the webservice parameters and tokens for a central OIDC authentication request
 */
internal class AuthenticateOIDCProviderRequest(private val code: String?,
                                      codeVerifier: String?,
                                      private val nonceVerifier: String,
                                      deviceId: String,
                                      appId: String,
                                      websiteName: String?,
                                      screenWidth: Int,
                                      screenHeight: Int,
                                      usernameEncrypted: Boolean,
                                      useLegacyAuthentication: Boolean,
                                      deepLink: IDeepLink?,
                                      isSparseSession: Boolean)
    : AuthenticateRequest("", "", deviceId, appId, websiteName, screenWidth, screenHeight, usernameEncrypted, useLegacyAuthentication, deepLink, isSparseSession, codeVerifier) {

    /**
     * The base parameters go in first and the two OIDC values follow, so the web service receives
     * both sets.
     */
    override fun addParameters(service: WebService<AuthenticateResponse>) {
        super.addParameters(service)
        // code is nullable and is handed to addParameter as it is.
        service.addParameter("Code", code)
        service.addParameter("NonceVerifier", nonceVerifier)
    }

    /**
     * The tag is fixed for every OIDC request, whatever code or verifier it carries.
     */
    @Suppress("SpellCheckingInspection")
    override val tokenTag: String
        get() = "CentralOIDC"
}
