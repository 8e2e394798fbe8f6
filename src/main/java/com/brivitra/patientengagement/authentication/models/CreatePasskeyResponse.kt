package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Answer of the request that saves a new passkey. authExpired is set when the session can no
 * longer save a passkey.
 */
data class CreatePasskeyResponse(
    @SerializedName("Success")
    var success: Boolean = false,
    @SerializedName("AuthExpired")
    var authExpired: Boolean = false
)
