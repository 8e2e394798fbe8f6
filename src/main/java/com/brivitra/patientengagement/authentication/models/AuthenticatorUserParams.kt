/*
 * Gson model of the user a passkey belongs to: Id, Name and DisplayName, each nullable.
 */
package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

data class AuthenticatorUserParams(
    @SerializedName("Id")
    var id: String? = null,
    @SerializedName("Name")
    var name: String? = null,
    @SerializedName("DisplayName")
    var displayName: String? = null
)
