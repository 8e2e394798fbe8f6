package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * WebAuthn request options for signing in with a passkey, plus the name of the session affinity
 * cookie that must go out with the assertion.
 */
data class GeneratePasskeyGetParamsResponse(
    @SerializedName("Attestation")
    var attestation: String? = null,
    @SerializedName("Challenge")
    var challenge: String? = null,
    @SerializedName("RpId")
    var rpId: String? = null,
    @SerializedName("Timeout")
    var timeout: Int? = null,
    @SerializedName("UserVerification")
    var userVerification: String? = null,
    @SerializedName("AllowCredentials")
    var allowCredentials: List<PasskeyCredentialDescriptor>? = null,
    @SerializedName("SessionAffinityCookieName")
    var sessionAffinityCookieName: String? = null
)
