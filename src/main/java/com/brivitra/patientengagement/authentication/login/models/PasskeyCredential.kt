/*
 * Holds a passkey assertion result: its type, both ids and the authenticator assertion.
 */
package com.brivitra.patientengagement.authentication.login.models

data class PasskeyCredential(
    val type: String,
    val id: String,
    val rawId: String,
    val authenticatorAssertion: AuthenticatorAssertion
)
