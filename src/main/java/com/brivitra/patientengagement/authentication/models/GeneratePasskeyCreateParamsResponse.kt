/*
 * Gson model of the WebAuthn creation options sent by the server before a passkey is made. Each
 * field is nullable or has a default, so a key missing from the JSON leaves null or false instead
 * of failing. authExpired is read beside the options.
 */
package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * WebAuthn creation options for a new passkey. authExpired is set when the session can no longer
 * save a passkey.
 */
data class GeneratePasskeyCreateParamsResponse(
    @SerializedName("Attestation")
    var attestation: String? = null,
    @SerializedName("AuthenticatorSelectionParams")
    var authenticatorSelectionParams: AuthenticatorSelectionParams? = null,
    @SerializedName("Challenge")
    var challenge: String? = null,
    @SerializedName("ExcludeCredentials")
    var excludeCredentials: List<AuthenticatorExcludedCredential>? = null,
    @SerializedName("PublicKeyCredParams")
    var publicKeyCredParams: List<PublicKeyCredParam>? = null,
    @SerializedName("RelyingParty")
    var relyingParty: RelyingParty? = null,
    @SerializedName("Timeout")
    var timeout: Int? = null,
    @SerializedName("User")
    var user: AuthenticatorUserParams? = null,
    @SerializedName("AuthExpired")
    var authExpired: Boolean = false
) {
    /**
     * One key type and signature algorithm the server accepts; alg is the COSE algorithm
     * identifier.
     */
    data class PublicKeyCredParam(
        @SerializedName("Type")
        var type: String? = null,
        @SerializedName("Alg")
        var alg: Int? = null
    )

    /**
     * The relying party the new passkey is bound to: id is its domain identifier, name the label
     * shown to the user.
     */
    data class RelyingParty(
        @SerializedName("Id")
        var id: String? = null,
        @SerializedName("Name")
        var name: String? = null
    )
}
