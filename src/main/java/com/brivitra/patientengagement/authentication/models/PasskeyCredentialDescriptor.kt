package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * A passkey the server allows for sign-in. A key missing from the JSON leaves its field null.
 */
data class PasskeyCredentialDescriptor(
    @SerializedName("Id")
    var id: String? = null,
    @SerializedName("Type")
    var type: String? = null
)
