package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus
import com.google.gson.annotations.SerializedName

/**
 * Answer of the request that checks an entered two-factor code.
 */
data class AuthenticateTwoFactorCodeResponse(
    @SerializedName("AuthenticationStatus")
    var authenticationStatus: TwoFactorAuthenticationStatus = TwoFactorAuthenticationStatus.Unknown
)
