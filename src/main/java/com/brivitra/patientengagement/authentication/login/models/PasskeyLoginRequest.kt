/*
 * Builds a login request for passkey sign-in. The base request gets the phonebook entry, the
 * username (an empty string when it is null), an empty value for its next text field, and the auth
 * and central options. This class also keeps the passkey credential and an optional session
 * affinity cookie.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

class PasskeyLoginRequest(
    phonebookEntry: IPEPhonebookEntry,
    val credential: PasskeyCredential,
    val sessionAffinityCookie: String?,
    username: String?,
    authType: IAuthenticationComponentAPI.LoginRequest.AuthType,
    isAuthValueEncrypted: Boolean,
    saveUsername: Boolean = false,
    deepLink: IDeepLink? = null,
    useLegacyAuthentication: Boolean = false,
    isWithCentral: Boolean = false,
    centralLoginRequestInfo: MyChartCentralLoginInfo? = null,
) : IAuthenticationComponentAPI.LoginRequest(
    phonebookEntry,
    username ?: "",
    "",
    authType,
    isAuthValueEncrypted,
    saveUsername,
    deepLink,
    useLegacyAuthentication,
    isWithCentral = isWithCentral,
    centralLoginRequestInfo
)
