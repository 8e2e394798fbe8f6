package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.google.gson.annotations.SerializedName

/**
 * Answer of the authenticate web services: the status, the login part, the user and the server part.
 * [loginState] is not sent: it records which login steps have run for this answer.
 */
class AuthenticateResponse {
    @SerializedName("LoginStatus")
    val loginStatus: LoginStatus = LoginStatus.LoginServerError

    @SerializedName("LoginData")
    val loginData: LoginConfigData = LoginConfigData()

    @SerializedName("UserData")
    var userData: MyChartUser = MyChartUser()

    @SerializedName("ServerData")
    val serverData: ServerConfigData = ServerConfigData()

    @Transient
    val loginState: LoginState = LoginState()

    /**
     * The login steps already done for this answer, so that a resumed login does not repeat them.
     */
    class LoginState {
        var hasSessionBeenCleared = false
        var isCustomStringsLoadingDone = false
        var isBrandingSettingsLoadedDone = false
        var twoFactorSuccessful = false
        var passwordExpiredSuccessful = false
        var isGetPatientAccessDone = false
        var fullPatientAccessDone = false
        var termsAndConditionsSuccessful = false
        var isMyChartRefAsyncLoginDone = false
        var isPreloadPatientAndUserImagesDone = false
        var secondaryLoginSetupSuccessful = false
        var pushNotificationSetupSuccessful = false
        var oidcFederatedLogoutRequested = false
    }
}
