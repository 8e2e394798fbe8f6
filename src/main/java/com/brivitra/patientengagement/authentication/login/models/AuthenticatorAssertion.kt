/*
 * Holds the four string parts of an authenticator assertion, each null by default; Gson reads the
 * capitalized keys, while kotlinx.serialization uses the property names.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticatorAssertion(
    @SerializedName("ClientDataJSON") var clientDataJson: String? = null,

    @SerializedName("AuthenticatorData") var authenticatorData: String? = null,

    @SerializedName("Signature") var signature: String? = null,

    @SerializedName("UserHandle") var userHandle: String? = null
)
