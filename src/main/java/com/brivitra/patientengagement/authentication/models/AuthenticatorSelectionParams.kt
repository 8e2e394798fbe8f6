/*
 * Gson model of authenticator selection options, named like WebAuthn's authenticatorSelection;
 * every field is nullable, so absent JSON keys stay null.
 */
package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

data class AuthenticatorSelectionParams(
    @SerializedName("AuthenticatorAttachment")
    var authenticatorAttachment: String? = null,
    @SerializedName("RequireResidentKey")
    var requireResidentKey: Boolean? = null,
    @SerializedName("ResidentKey")
    var residentKey: String? = null,
    @SerializedName("UserVerification")
    var userVerification: String? = null
)
