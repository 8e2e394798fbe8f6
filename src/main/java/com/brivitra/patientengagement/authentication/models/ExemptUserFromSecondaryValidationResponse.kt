package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Answer of the request that exempts the user from secondary validation.
 */
data class ExemptUserFromSecondaryValidationResponse(
    @SerializedName("Success")
    var success: Boolean = false
)
