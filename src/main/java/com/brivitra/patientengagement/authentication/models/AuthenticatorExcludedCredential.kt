/*
 * Gson model pairing a credential Id with its Type; both may be null.
 */
package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

data class AuthenticatorExcludedCredential(
    @SerializedName("Id")
    var id: String? = null,
    @SerializedName("Type")
    var type: String? = null
)
