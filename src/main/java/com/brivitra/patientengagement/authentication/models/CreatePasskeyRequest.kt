/*
 * Gson body carrying a created passkey's raw id, attestation, client data JSON and creation
 * device, all as nullable strings.
 */
package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

data class CreatePasskeyRequest(
    @SerializedName("RawId")
    var rawId: String? = null,
    @SerializedName("AttestationData")
    var attestationData: String? = null,
    @SerializedName("ClientDataJSON")
    var clientDataJSON: String? = null,
    @SerializedName("CreatedOnDevice")
    var createdOnDevice: String? = null
)
