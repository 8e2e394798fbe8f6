/*
 * Mutable holder for a login: the username, the passkey state, a member phonebook entry, whether
 * the login is central, and the OIDC request data for a central login.
 */
package com.brivitra.patientengagement.core.mychartcentral

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

class MyChartCentralLoginInfo(
    var username: String? = null,
    var passkeyState: PasskeyState = PasskeyState.NONE,
    var memberPhonebookEntry: IPEPhonebookEntry? = null,
    val isMyChartCentral: Boolean = false,
    var centralOIDCData: CentralOIDCData? = null
) {

    /**
     * Leaves isMyChartCentral false and centralOIDCData null.
     */
    constructor(
        username: String?,
        passkeyState: PasskeyState,
        memberPhonebookEntry: IPEPhonebookEntry?
    ) : this(
        username = username,
        passkeyState = passkeyState,
        memberPhonebookEntry = memberPhonebookEntry,
        isMyChartCentral = false
    )

    /**
     * NONE is the default for a new instance.
     */
    enum class PasskeyState {
        NONE,
        EXISTS,
        USED
    }

    /**
     * Every field is nullable, mutable and null by default, so callers can fill it in step by
     * step.
     */
    class CentralOIDCData(
        var clientId: String? = null,
        var responseType: String? = null,
        var scope: String? = null,
        var request: String? = null,
        var codeVerifier: String? = null,
        var stateVerifier: String? = null,
        var nonceVerifier: String? = null,
        var authorizeCookies: String? = null,
        var clientSecret: String? = null
    )
}
