package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Body of the GeneratePasskeyGetParams request.
 */
data class GeneratePasskeyGetParamsRequest(
    @SerializedName("AppIdentifier")
    var appIdentifier: String? = null,
    @SerializedName("AppDescription")
    var appDescription: String? = null,
    @SerializedName("LoginIdentifier")
    var loginIdentifier: String? = null,
    @SerializedName("WebsiteName")
    var websiteName: String? = null
)
