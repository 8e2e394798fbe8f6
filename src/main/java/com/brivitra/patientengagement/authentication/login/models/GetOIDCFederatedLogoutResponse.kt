package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/**
 * Answer of authentication/getFederatedOIDCLogout: the identity provider's logout page for the app.
 */
class GetOIDCFederatedLogoutResponse {
    @SerializedName("MobileLogoutUrl")
    val mobileLogoutUrl: String? = null
}
