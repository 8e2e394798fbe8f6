package com.brivitra.patientengagement.mychartnow.utilities

import com.google.gson.annotations.SerializedName

/**
 * Data class for handling Swank authentication response data.
 */
data class SwankAuthResponse(
    /**
     * Indicates whether authentication was successful.
     */
    @SerializedName("isSuccessResult")
    val isSuccessResult: Boolean,
    @SerializedName("resultValue")
    private val resultValue: Int
)
