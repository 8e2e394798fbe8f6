/*
 * Builds a central cloud identity-provider token login request. It passes the phonebook entry, an
 * empty string, the authorization code, the code verifier and fixed flags to the base request, and
 * keeps the code and nonce verifier readable.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

internal class OIDCProviderLoginRequest internal constructor(
    phonebookEntry: IPEPhonebookEntry,
    val code: String,
    codeVerifier: String,
    val nonceVerifier: String
): IAuthenticationComponentAPI.LoginRequest(
    phonebookEntry,
    "",
    code,
    IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN,
    false, false, null, false, false, null, codeVerifier
)
