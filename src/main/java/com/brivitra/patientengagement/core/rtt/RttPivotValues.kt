/*
 * Maps a login authentication type to the pivot string recorded for an RTT workflow step, or to
 * null when that type carries no pivot.
 */
package com.brivitra.patientengagement.core.rtt

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI

internal object RttPivotValues {
    fun getPivotValue(authType: IAuthenticationComponentAPI.LoginRequest.AuthType): String? {
        // The when has no else branch, so a new AuthType constant must be placed here before this
        // compiles; TOKEN and OAUTH_TOKEN both give "Token".
        return when (authType) {
            IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD -> "Password"
            IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN,
            IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN -> "Token"
            IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN -> "DeviceToken"
            IAuthenticationComponentAPI.LoginRequest.AuthType.BED_OAUTH_TOKEN,
            IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY,
            IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN,
            IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN -> null
        }
    }
}
