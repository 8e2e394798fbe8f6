/*
 * Drives each login method of the app through one pipeline. The perform...Login methods turn an
 * organization login into a request and hand it to performLogin, which refuses overlapping
 * attempts, starts an RttManager workflow and calls the login web service. handleAuthResponse
 * sorts the response either into an error, always ended through handleError, or into
 * completeFullLoginAsync, a suspend chain of steps that launch screens or tasks, wait for their
 * completion broadcasts and record progress in the response's loginState. The alreadyLoggingIn
 * flag and the pending launch deep link are the state shared across these calls, and progress
 * reaches the rest of the app as ACTION_LOGIN_EVENT broadcasts whose extras the static getters
 * read back. A separate group of helpers fills in missing names and icons on login feature menu
 * items.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.enums.TermsStatus
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017
import com.brivitra.patientengagement.authentication.login.models.LegacyGetPatientAccessesResponse
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.authentication.login.models.GetOIDCFederatedLogoutResponse
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.OIDCProviderLoginRequest
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.PasskeyLoginRequest
import com.brivitra.patientengagement.authentication.login.models.SupportedPreloginFeatures
import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities
import com.brivitra.patientengagement.authentication.utilities.PkceGenerator
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.component.util.getHomePageAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.component.util.getOnboardingAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo.CentralOIDCData
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo.PasskeyState
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.rtt.RttManager
import com.brivitra.patientengagement.core.rtt.RttPivotValues
import com.brivitra.patientengagement.core.rtt.RttWorkflowStepDescriptor
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.processor.HtmlFormData
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LoginHelper {

    //region Keys
    private const val LOGIN_DEEP_LINK_KEY = "LoginHelper.DeepLink"
    /**
     * Extra read from the completion broadcast of the async login tasks in
     * performMyChartRefAsyncLogin; its value becomes the deep link attached to the success event.
     */
    private const val LAUNCH_DEEP_LINK_KEY = "DeepLinkMainActivity_launchDeepLink"
    private const val LOGIN_EVENT_CODE_KEY = "LoginHelper.LoginEventCode"
    private const val LOGIN_IS_TOKEN_KEY = "LoginHelper.IsTokenLogin"
    /**
     * saveLastLoginOrg writes this key and preferences file and getLastLoginOrg reads them; both
     * must keep using the same pair, or the saved organization is no longer found.
     */
    private const val LOGIN_LAST_ORG_KEY = "LastLoginOrgId"
    private const val LOGIN_LAST_ORG_PREFS = "LoginHelper_Prefs"
    private const val LOGIN_MEMBER_ORG_ID_KEY = "LoginHelper.MemberOrgId"
    private const val LOGIN_IS_WITH_CENTRAL_KEY = "LoginHelper.IsWithCentral"
    private const val LOGIN_ORG_ID_KEY = "LoginHelper.OrgId"
    const val LOGIN_REPORTABLE_ISSUE_KEY = "LoginHelper.ReportableIssue"
    /**
     * Holds the integer value of a LoginResultCode in error events; getResultCode maps it back and
     * falls back to UNKNOWN when the extra is absent.
     */
    private const val LOGIN_RESULT_CODE_KEY = "LoginHelper.LoginResultCode"
    //endregion

    private var deepLinkForLaunch: IDeepLink? = null

    /**
     * Set to true once performLogin passes its checks, and cleared by handleError,
     * clearLoginWithCentralState or the end of completeFullLoginAsync; while it is true, further
     * performLogin calls return without doing anything. The setter is private, so only this object
     * changes it.
     */
    @JvmStatic
    var alreadyLoggingIn = false
        private set

    //region Login methods
    @JvmStatic
    fun performCentralAccessTokenLogin(org: OrganizationLogin?, token: String?) {
        // A null organization ends the call silently: no attempt type is recorded and no login
        // event is sent.
        org ?: return
        org.setLastAttemptType(OrganizationLogin.LoginAttemptType.CentralAccessToken)
        // The two false flags sit where performTokenLogin passes isAuthTokenEncrypted and
        // performUsernamePasswordLogin passes saveUsername, so a central access token is never
        // marked encrypted and no username is saved. The token goes in the password slot with an
        // empty username.
        val loginRequest = IAuthenticationComponentAPI.LoginRequest(
            org.phonebookEntry,
            "",
            token.orEmpty(),
            IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN,
            false,
            false,
            deepLinkManager?.getPendingDeepLink(),
            isLegacyAuthOverrideSet(),
            false,
        )
        performLogin(loginRequest)
    }

    @JvmStatic
    fun performCloudIdPOidcProviderLogin(
        org: OrganizationLogin?,
        code: String,
        codeVerifier: String,
        nonceVerifier: String
    ) {
        org ?: return
        org.setLastAttemptType(OrganizationLogin.LoginAttemptType.CentralCloudIdPToken)
        // The attempt type has already been set to CentralCloudIdPToken when this check runs, so a
        // null phonebook entry returns with that type recorded but no request sent.
        val phonebookEntry = org.phonebookEntry ?: return
        // Unlike the other entries, this builds an OIDCProviderLoginRequest that carries the
        // authorization code with the code verifier and nonce verifier; no pending deep link or
        // legacy override is attached here.
        val oidcLoginRequest = OIDCProviderLoginRequest(
            phonebookEntry,
            code,
            codeVerifier,
            nonceVerifier
        )
        performLogin(oidcLoginRequest)
    }

    @JvmStatic
    fun performDeviceTokenLogin(
        org: OrganizationLogin?,
        username: String?,
        deviceToken: String?,
        isBiometric: Boolean
    ) {
        org ?: return
        // Biometric and passcode logins both authenticate with a stored device token; only the
        // recorded attempt type and the secondary login method differ between them.
        org.setLastAttemptType(if (isBiometric) OrganizationLogin.LoginAttemptType.Biometric else OrganizationLogin.LoginAttemptType.Passcode)
        val method = if (isBiometric)
            IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC else
            IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE
        // The secondary login method passed here is read back by
        // cleanupAndBlockSecondaryLoginIfNecessary, which refuses the login when that method is no
        // longer available.
        val loginRequest = IAuthenticationComponentAPI.LoginRequest(
            org.phonebookEntry,
            username.orEmpty(),
            deviceToken.orEmpty(),
            IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN,
            false,
            false,
            method,
            deepLinkManager?.getPendingDeepLink(),
            isLegacyAuthOverrideSet(),
        )
        performLogin(loginRequest)
    }

    @JvmStatic
    fun performOAuthCodeLogin(org: OrganizationLogin?, authCode: String?, codeVerifier: String? = null) {
        if (org == null) return
        org.setLastAttemptType(OrganizationLogin.LoginAttemptType.OAuthToken)
        // The authorization code travels in the password slot. codeVerifier is passed by name, so
        // it stays null unless the caller supplies one.
        val loginRequest = IAuthenticationComponentAPI.LoginRequest(
            org.phonebookEntry,
            "",
            authCode.orEmpty(),
            IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN,
            false,
            false,
            deepLinkManager?.getPendingDeepLink(),
            isLegacyAuthOverrideSet(),
            codeVerifier = codeVerifier,
        )
        performLogin(loginRequest)
    }

    internal fun performPasskeyLogin(
        org: OrganizationLogin?,
        passkeyAuthResult: PasskeyUtilities.PasskeyAuthenticationResult.Success,
        loginIdentifier: String?,
        withCentral: Boolean = false,
        centralOIDCData: CentralOIDCData? = null
    ) {
        org ?: return
        val phonebookEntry = org.phonebookEntry
        // A central passkey login targets the phonebook entry found in the organization's prelogin
        // config; when none is configured the call returns before any attempt type is recorded.
        val memberEntry: IPEPhonebookEntry = if (withCentral) {
            phonebookEntry.getPreloginConfig()?.findPhonebookEntryValue() ?: return
        } else {
            phonebookEntry
        }
        // True only when the organization's prelogin features include the central prelogin
        // feature; a null feature set counts as false.
        val myChartCentralPasskeyAvailable =
            org.preloginFeatures?.isPreloginFeatureAvailable(
                SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL) == true
        // Central info is attached when the passkey is used with central or when the organization
        // offers central at all. It marks the passkey USED, which later makes
        // canPerformSecondaryLogin decline setup, and it is built with the organization's own
        // phonebook entry rather than memberEntry.
        val centralLoginInfo =
            if (withCentral || myChartCentralPasskeyAvailable) {
                MyChartCentralLoginInfo(
                    loginIdentifier,
                    PasskeyState.USED,
                    phonebookEntry,
                    myChartCentralPasskeyAvailable,
                    centralOIDCData
                )
            } else {
                null
            }
        org.setLastAttemptType(if (withCentral) OrganizationLogin.LoginAttemptType.WithCentralPasskey else OrganizationLogin.LoginAttemptType.Passkey)
        // Central passkey logins drop the pending deep link and force the legacy override flag to
        // false, the same rule performUsernamePasswordLogin applies.
        val loginRequest = PasskeyLoginRequest(
            memberEntry,
            passkeyAuthResult.passkeyCredential,
            passkeyAuthResult.sessionAffinityCookie,
            loginIdentifier,
            IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY,
            false,
            loginIdentifier.isNullOrBlank().not(),
            if (withCentral) null else deepLinkManager?.getPendingDeepLink(),
            if (withCentral) false else isLegacyAuthOverrideSet(),
            withCentral,
            centralLoginInfo
        )
        performLogin(loginRequest)
    }

    /**
     * Try to authenticate the user with a passkey.
     *
     * @param org Organization login context
     * @param activity Activity used to display the passkey prompts
     * @param onFoundPasskeys Callback passed on to the passkey authentication
     * @param loginIdentifier Optional username / UID for organization accounts
     * @param withCentral Optional parameter if authenticating with central. False by default.
     *
     * @return Passkey authentication result that includes the data needed to authenticate a user.
     * This result can be used to initiate a login with passkey using [performPasskeyLogin].
     */
    internal suspend fun tryPasskeyAuthentication(
        org: OrganizationLogin?,
        activity: Activity,
        onFoundPasskeys: (Boolean) -> Unit,
        loginIdentifier: String?,
        withCentral: Boolean = false
    ): PasskeyUtilities.PasskeyAuthenticationResult {
        // A missing organization or, for central, a missing prelogin phonebook entry is returned
        // as UnknownError rather than thrown, so callers only need to branch on the result type.
        if (org == null) return PasskeyUtilities.PasskeyAuthenticationResult.UnknownError
        var orgEntry = org.phonebookEntry
        if (withCentral) {
            orgEntry = orgEntry.getPreloginConfig()?.findPhonebookEntryValue()
                ?: return PasskeyUtilities.PasskeyAuthenticationResult.UnknownError
        }
        // The callback receives only a flag: true for a non-empty passkey list, false for a null
        // or empty one.
        return PasskeyUtilities.authenticatePasskey(
            orgEntry,
            activity,
            { onFoundPasskeys(!it.isNullOrEmpty()) },
            loginIdentifier
        )
    }

    @JvmStatic
    @JvmOverloads
    fun performUsernamePasswordLogin(
        org: OrganizationLogin?,
        username: String?,
        password: String?,
        saveUsername: Boolean,
        withCentral: Boolean = false,
        centralPasskeyState: PasskeyState = PasskeyState.NONE,
        centralOIDCData: CentralOIDCData? = null
    ) {
        // Returns without effect when the organization is null or, for central, when the prelogin
        // config gives no phonebook entry; in both cases no attempt type is set and no event is
        // sent.
        org ?: return
        // Use a separate variable here for first party or central phonebook entry
        val targetPhonebookEntry = if (withCentral) {
            org.phonebookEntry.getPreloginConfig()?.findPhonebookEntryValue()
        } else {
            org.phonebookEntry
        } ?: return
        val availablePreloginFeatures = org.preloginFeatures
        val myChartCentralPasskeyAvailable =
            availablePreloginFeatures?.isPreloginFeatureAvailable(
                SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL) == true

        // The central info always keeps org.phonebookEntry, the organization's own entry, while
        // the request itself goes to targetPhonebookEntry. The caller's passkey state and OIDC
        // data travel with it to the central steps that run after login.
        val centralLoginRequestInfo =
            if (withCentral || myChartCentralPasskeyAvailable) {
                MyChartCentralLoginInfo(
                    username,
                    centralPasskeyState,
                    org.phonebookEntry,
                    myChartCentralPasskeyAvailable,
                    centralOIDCData
                )
            }
            else {
                null
            }

        org.setLastAttemptType(if (withCentral) OrganizationLogin.LoginAttemptType.WithCentralPassword else OrganizationLogin.LoginAttemptType.UsernamePassword)

        // For central logins the pending deep link is withheld and the legacy override is forced
        // to false. saveUsername is passed through, but performLogin skips its early save for
        // central requests, and the username is persisted on success in completeFullLoginAsync.
        val loginRequest = IAuthenticationComponentAPI.LoginRequest(
            targetPhonebookEntry,
            username.orEmpty(),
            password.orEmpty(),
            IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD,
            false,
            saveUsername,
            if (!withCentral) deepLinkManager?.getPendingDeepLink() else null,
            if (!withCentral) isLegacyAuthOverrideSet() else false,
            withCentral,
            centralLoginRequestInfo
        )
        performLogin(loginRequest)
    }

    @JvmStatic
    @JvmOverloads
    fun performTokenLogin(
        org: OrganizationLogin?,
        username: String?,
        token: String?,
        isAuthTokenEncrypted: Boolean,
        codeVerifier: String? = null
    ) {
        org ?: return
        org.setLastAttemptType(OrganizationLogin.LoginAttemptType.Token)
        // This is the only request built here that passes a caller-supplied isAuthTokenEncrypted
        // flag; every other LoginRequest in this object hard-codes false in that position.
        val loginRequest = IAuthenticationComponentAPI.LoginRequest(
            org.phonebookEntry,
            username.orEmpty(),
            token.orEmpty(),
            IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN,
            isAuthTokenEncrypted,
            false,
            deepLinkManager?.getPendingDeepLink(),
            isLegacyAuthOverrideSet(),
            codeVerifier = codeVerifier,
        )
        performLogin(loginRequest)
    }

    /**
     * Shared path for every login request. A call made while alreadyLoggingIn is set returns with
     * no event at all, whereas a failed canPerformLogin check is reported through handleError
     * before the flag is ever set.
     */
    private fun performLogin(loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        //some sanity checks
        if (alreadyLoggingIn) {
            return
        }

        canPerformLogin().let {
            if (it != LoginResultCode.SUCCESS) {
                handleError(it, loginRequest, null, null)
                return
            }
        }

        // handleError resets this flag if the login fails
        alreadyLoggingIn = true
        // START_LOGIN is broadcast before any network work, so listeners see the attempt begin
        // even when the request fails at once.
        sendLoginEvent(LoginEventCode.START_LOGIN, null, loginRequest, null, null)
        // Central requests skip this early save; their username is stored only after a successful
        // login.
        if (loginRequest.shouldRememberUsername() && !loginRequest.isWithCentral) {
            loginRequest.phonebookEntry.saveUsername(loginRequest.username)
        }

        // RTT settings are reset from the target phonebook entry before each attempt. A workflow
        // starts only when RttPivotValues gives a pivot value for the auth type; otherwise rttId
        // stays null and the later RTT calls receive null.
        RttManager.clearStateAndUpdateRttSettings(loginRequest.phonebookEntry.getRttSettings())
        var rttId: String? = null
        val pivotValue: String? = RttPivotValues.getPivotValue(loginRequest.authType)
        if (pivotValue != null) {
            rttId = RttManager.startWorkflow(
                RttWorkflowStepDescriptor.LOGIN,
                pivotValue
            )
        }
        // The success callback treats a null response as GENERIC_ERROR. Failures for no network or
        // too many requests map to their own codes without a report; any other failure is sent as
        // a ReportableIssue and reported as WEBSERVICE_ERROR, or as
        // COULD_NOT_AUTHENTICATE_WITH_EPIC_ID for central requests.
        LoginWebServiceAPI.getLoginWebService(
            loginRequest,
            rttId,
            { response ->
                if (response != null) {
                    handleAuthResponse(response, loginRequest, rttId)
                } else {
                    handleError(LoginResultCode.GENERIC_ERROR, loginRequest, null, rttId)
                }
            },
            { error: WebServiceFailedException ->
                when (error.getType()) {
                    WebServiceExceptionType.NoNetworkConnectionError -> handleError(LoginResultCode.NETWORK_NOT_AVAILABLE, loginRequest, null, rttId)
                    WebServiceExceptionType.TooManyRequestsError -> handleError(LoginResultCode.SERVER_OVERLOAD, loginRequest, null, rttId)
                    else -> {
                        val issue = ReportableIssue(loginRequest.phonebookEntry, error, appContext)
                        issue.send()
                        handleError(
                            if (loginRequest.isWithCentral) LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID else LoginResultCode.WEBSERVICE_ERROR,
                            loginRequest,
                            issue,
                            rttId
                        )
                    }
                }
            }
        ).run()
    }

    //endregion

    //region Login logic
    /**
     * Handles the [response] of the authentication web service and continues the login if it succeeded.
     */
    @Suppress("ReturnCount", "LongMethod", "CyclomaticComplexMethod")
    private fun handleAuthResponse(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        rttId: String?
    ) {
        val serverConfig = response.serverData
        val user = response.userData

        // A read-only server ends the login before anything else is checked, including the login
        // status.
        if (serverConfig.readOnlyServer) {
            handleError(LoginResultCode.READ_ONLY_SERVER, loginRequest, null, rttId)
            return
        }

        // The hosting application is needed for the password reset check and for
        // onInitialLoginCompleted below, so if it is absent the attempt fails as GENERIC_ERROR.
        val appHost = IAuthenticationComponentHostingApplication.getInstance()
        if (appHost == null) {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest, null, rttId)
            return
        }

        //set if this is with central
        user.setIsLoginWithCentral(loginRequest.isWithCentral)

        val loginStatus = response.loginStatus
        when (loginStatus) {
            LoginStatus.Failed -> {
                // The checks run in order and the first match wins. Example: a
                // CENTRAL_ACCESS_TOKEN login whose response also allows a password reset redirect
                // still gives COULD_NOT_AUTHENTICATE_WITH_EPIC_ID, while a password login with
                // canRedirectToPasswordReset false and maxPasswordResetTriesReached true gives
                // MAX_PASSWORD_RESET_TRIES_REACHED.
                val errorCode = if (
                        loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN
                        || loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN) {
                    LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID
                } else if (response.loginData.canRedirectToPasswordReset) {
                    // Whether a reset can be offered is decided by the hosting application, so the
                    // same server answer can produce either of the two MAX_PASSWORD_EXCEEDED
                    // codes.
                    if (appHost.canLaunchResetPasswordWorkflow(
                            appContext,
                            loginRequest.phonebookEntry
                        )
                    ) {
                        LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET
                    } else {
                        LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET
                    }
                } else if (response.loginData.maxPasswordResetTriesReached) {
                    LoginResultCode.MAX_PASSWORD_RESET_TRIES_REACHED
                } else if (loginRequest.isWithCentral) {
                    LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID
                } else {
                    LoginResultCode.getCodeForStatus(loginStatus)
                }

                handleError(errorCode, loginRequest, null, rttId)
            }

            LoginStatus.PasswordExpired, LoginStatus.Success -> {
                // Any encryption method other than OAUTH2_WITH_AES128 counts as an auth-token
                // login. This flag controls both the device-token branch below and the
                // single-patient copy.
                val authTokenLogin = user.selectedEncryptionMethod != TicketEncryptionMethod.OAUTH2_WITH_AES128

                if (loginStatus == LoginStatus.PasswordExpired) {
                    val canHandleExpiredPassword = canHandleExpiredPassword(response)
                    // For a passcode or biometric login with an expired password,
                    // MUST_USE_PASSWORD is reported when password services are available.
                    // Otherwise the stored secondary logins are cleared and
                    // SECONDARY_LOGIN_PASSWORD_CHANGED is reported.
                    if (authTokenLogin && loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                        if (canHandleExpiredPassword) {
                            handleError(LoginResultCode.MUST_USE_PASSWORD, loginRequest, null, rttId)
                            return
                        }
                        loginRequest.phonebookEntry.clearSecondaryLogins(appContext)
                        handleError(
                            LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED,
                            loginRequest,
                            null,
                            rttId
                        )
                        return
                    }
                    // Any other expired-password login continues only when
                    // canHandleExpiredPassword is true; in that case performPasswordExpired later
                    // shows the password change screen.
                    if (!canHandleExpiredPassword) {
                        handleError(LoginResultCode.PASSWORD_EXPIRED, loginRequest, null, rttId)
                        return
                    }
                }
                // Fall back to the entered username if the response has none
                user.username = StringUtils.nullIfEmpty(user.username) ?: loginRequest.username

                // The user record is copied into a single MyChartPatient by serializing it to JSON
                // and reading it back, so only fields whose JSON names match MyChartPatient carry
                // over. The new one-item list replaces any patient data already on the user.
                if (user.isPatient && authTokenLogin) {
                    // the user is the only patient
                    val gson = GsonUtil.getGson(MyChartPatient::class.java)
                    user.patientData = mutableListOf(gson.fromJson(gson.toJson(user), MyChartPatient::class.java))
                }

                // The hosting application learns that the initial login completed before the RTT
                // step is closed and before any onboarding or full-login step runs.
                appHost.onInitialLoginCompleted(
                    appContext,
                    response,
                    loginRequest.phonebookEntry,
                    response.loginData.pushNotificationDetails
                )
                if (rttId != null) RttManager.endWorkflowStep(rttId)

                // Onboarding steps are published even if the secondary login check on the next
                // line then stops the login.
                populateOnboardingWorkflow(response, loginRequest)

                // A true result means the login has already been failed through handleError, so
                // nothing further may run.
                if(cleanupAndBlockSecondaryLoginIfNecessary(loginRequest)) return

                // completeFullLogin returns as soon as it has launched a coroutine;
                // alreadyLoggingIn stays true until that coroutine finishes or fails.
                completeFullLogin(response, loginRequest)
            }

            // All secondary-login failure statuses share one path. Outside app review mode the
            // stored login availability for the organization is cleared and reinitialized, then
            // the status is mapped to its result code.
            LoginStatus.SecondaryLoginDeviceNotFound,
            LoginStatus.SecondaryLoginDeviceInActive,
            LoginStatus.SecondaryLoginDisabledByOrganization,
            LoginStatus.SecondaryLoginInvalidAuthToken,
            LoginStatus.SecondaryLoginUnknownError,-> {
                // Login availability is not reset in app review mode. The error is reported either
                // way.
                if (getApplicationAPI()?.isAppReviewModeEnabled() != true) {
                    getApplicationAPI()?.clearAndInitializeLoginAvailability(appContext, loginRequest.phonebookEntry.getOrganizationId())
                }
                handleError(LoginResultCode.getCodeForStatus(loginStatus),loginRequest,null, rttId)
            }

            LoginStatus.SecondaryLoginPasswordChanged -> {
                // Only a device-token login clears the stored secondary logins here; any other
                // auth type just reports the mapped code.
                if (loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN) {
                    loginRequest.phonebookEntry.clearSecondaryLogins(appContext)
                    handleError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, loginRequest, null, rttId)
                } else {
                    handleError(LoginResultCode.getCodeForStatus(loginStatus), loginRequest, null, rttId)
                }
            }
            else -> {
                // Statuses not listed above are mapped through LoginResultCode.getCodeForStatus.
                handleError(LoginResultCode.getCodeForStatus(loginStatus), loginRequest, null, rttId)
            }
        }
    }

    /**
     * Single failure exit for a login. It shuts down and logs out the application session,
     * broadcasts LOGIN_ERROR with the result code, discards the RTT step and clears
     * alreadyLoggingIn. It returns false on every call.
     */
    private fun handleError(
        errorCode: LoginResultCode,
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        issue: ReportableIssue? = null,
        rttId : String? = null
    ): Boolean {
        getApplicationAPI()?.shutdown()
        val extras = hashMapOf<String, Int>(
            LOGIN_RESULT_CODE_KEY to errorCode.value
        )
        sendLoginEvent(LoginEventCode.LOGIN_ERROR,extras,loginRequest,issue,null)
        getApplicationAPI()?.onLogout(appContext)
        // Receives null when no RTT workflow was started for this attempt, or when the caller had
        // no id to pass.
        RttManager.discardStep(rttId)
        alreadyLoggingIn = false
        return false
    }

    /**
     * An offline-capable application is refused with EXPIRED_TEST_LIBRARY; a missing application
     * API counts as able to log in.
     */
    private fun canPerformLogin(): LoginResultCode {
        val appHost = getApplicationAPI()
        if(appHost?.isOfflineCapable() == true) {
            return LoginResultCode.EXPIRED_TEST_LIBRARY
        }
        return LoginResultCode.SUCCESS
    }

    /**
     * Returns true when the login was stopped, after reporting it through handleError, and false
     * when the login may continue. Stored secondary logins that the organization no longer allows
     * are removed first, even when the login itself goes on.
     */
    private fun cleanupAndBlockSecondaryLoginIfNecessary(
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) : Boolean {
        val authHostingAPI = authHostingApi ?: run {
            handleError(LoginResultCode.GENERIC_ERROR, loginRequest, null, null)
            return true
        }
        if (!authHostingAPI.isSecondaryLoginFeatureAvailable()) {
            // Remove any pre-existing secondary logins as they are not allowed.
            loginRequest.phonebookEntry.clearSecondaryLogins(appContext)
        } else {
            if (!authHostingAPI.isPasscodeLoginFeatureAvailable()) {
                loginRequest.phonebookEntry.removePasscodeLogin(appContext)
            }
            if (!authHostingAPI.isBiometricLoginFeatureAvailable()) {
                loginRequest.phonebookEntry.removeBiometricLogin(appContext)
            }
        }

        // Only passcode and biometric logins carry a secondary method; any other request continues
        // once the cleanup above is done.
        if (!loginRequest.secondaryLoginMethod.isPresent) return false
        val method = loginRequest.secondaryLoginMethod.get()
        // Example: a passcode login while the passcode feature is unavailable has its stored
        // passcode login removed above and then fails with
        // SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION.
        val secondaryLoginMethodUnavailable =
            (method == IMyChartRefComponentAPI.SecondaryLoginMethod.PASSCODE &&
                    !authHostingAPI.isPasscodeLoginFeatureAvailable()) ||
            (method == IMyChartRefComponentAPI.SecondaryLoginMethod.BIOMETRIC &&
                    !authHostingAPI.isBiometricLoginFeatureAvailable())
        if(secondaryLoginMethodUnavailable) {
            handleError(
                LoginResultCode.SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION,
                loginRequest, null, null
            )
        }
        return secondaryLoginMethodUnavailable
    }

    /**
     * Tells the onboarding component which steps may be shown during the rest of the login.
     */
    private fun populateOnboardingWorkflow(
        response: AuthenticateResponse,
        login: IAuthenticationComponentAPI.LoginRequest
    ) {
        // If any of the four component APIs is missing, no onboarding steps are sent at all.
        val onboardingAPI = getOnboardingAPI() ?: return
        val applicationAPI = getApplicationAPI() ?: return
        val myChartRefAPI = getMyChartRefAPI() ?: return
        val homePageAPI = getHomePageAPI() ?: return

        val serverConfig = response.serverData
        val context = appContext
        // Steps are added in a fixed order, and that order is what updateMidLoginOnboardingSteps
        // receives.
        val steps = ArrayList<IOnboardingComponentAPI.OnboardingStep>()

        if (response.loginData.twoFactorStatus == TwoFactorAuthenticationStatus.EnrollmentRequired) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.TWO_FACTOR_ENROLLMENT)
        }
        // Uses the same status and feature checks as performPasswordExpired, so the reset step is
        // listed for the logins where that step can show its screen.
        if (response.loginStatus == LoginStatus.PasswordExpired && canHandleExpiredPassword(response)) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.REQUIRED_PASSWORD_RESET)
        }
        if (serverConfig.showTerms != TermsStatus.DoNotShow) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.ORG_TERMS_CONDITIONS)
        }
        // Uses the same canPerformSecondaryLogin check as performSecondaryLoginSetup, but without
        // that method's HomePage service requirement.
        if (canPerformSecondaryLogin(login)) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP)
        }
        if (applicationAPI.isSelfSubmittedApp() && !myChartRefAPI.hasUserViewedNotificationsOnboarding()) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP)
        }
        // The home page welcome is listed only for patients with a user context who have not seen
        // it yet; self-submitted apps also need canShowHomePageWelcome.
        val userContext = applicationAPI.getUserContext()
        if (userContext != null && response.userData.isPatient &&
            !homePageAPI.hasUserViewedWelcome(context, userContext) &&
            (!applicationAPI.isSelfSubmittedApp() || myChartRefAPI.canShowHomePageWelcome())
        ) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME)
        }
        onboardingAPI.updateMidLoginOnboardingSteps(steps)
    }

    /**
     * False when no authentication hosting API is available.
     */
    private fun isLegacyAuthOverrideSet(): Boolean {
        val appHost = authHostingApi
        return appHost?.isHeadlessAuthDisabled() ?: false
    }

    private fun completeFullLogin(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // Runs on the main thread in the process-wide lifecycle scope, so the remaining steps are
        // not tied to any screen's lifetime. Only a LoginResultCodeException is turned into a
        // handleError call.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            // A step that stops the login (declined terms, a failed two-factor check) ends it as an error.
            try {
                completeFullLoginAsync(response, loginRequest)
            } catch (ex: LoginResultCodeException) {
                handleError(ex.code, loginRequest, null, null)
            }
        }
    }

    @Suppress("CyclomaticComplexMethod", "ThrowsCount")
    internal suspend fun completeFullLoginAsync(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // Most steps below check and set a flag in response.loginState, so running this method
        // again with the same response skips the steps that already finished.
        resetWebSessionState(response)

        getApplicationAPI()?.onFullLoginStarted()

        // Save the last logged in org
        saveLastLoginOrg(appContext, loginRequest)

        // Login setup work for all workflows
        loadCustomStrings(response, loginRequest)
        loadBrandingSettings(response)

        // The phonebook entry is only selected here if the app is not locked
        if (getApplicationAPI()?.isBrandedApp() != true) {
            getApplicationAPI()!!.onPhonebookEntrySelected(appContext, loginRequest.phonebookEntry)
        }

        // Two-factor runs before the password change screen, and both run before patient access is
        // fetched, so the user has passed the interactive checks before patient data is loaded.
        performTwoFactor(response)
        performPasswordExpired(response)

        getInitialPatientAccess(response, loginRequest)

        preloadPatientAndUserImages(response)

        // Terms are shown after the initial patient access and before the full patient access
        // follow-up.
        performTermsAndConditions(response, loginRequest)
        getFullPatientAccess(response)

        // The deep link path from the response is pended before the async login tasks start.
        pendDeepLinkForLogin(response)

        // Secondary login setup runs after the async tasks. Because it may mark a passkey as USED,
        // it has to run before the central username is saved below.
        performMyChartRefAsyncLogin(response, loginRequest)
        performSecondaryLoginSetup(response, loginRequest)

        performMMFCMPushNotificationSetup(response)

        // Starts a request that is not awaited; the login does not wait for the logout URL.
        performOIDCFederatedLogoutUrlIfNeeded(response, loginRequest)

        // Complete login
        val appHost = IAuthenticationComponentHostingApplication.getInstance()
        // A hosting application that is missing, or that declines to complete the login, fails
        // everything with GENERIC_ERROR, even after all the screens above were shown.
        if (appHost?.handleLoginCompleted(appContext, loginRequest.isWithCentral) != true) { throw LoginResultCode.GENERIC_ERROR.exception }

        getMyChartRefAPI()?.incrementLoginCount()

        // An empty SAML token is treated the same as no token.
        val samlToken = StringUtils.nullIfEmpty(response.loginData.samlToken)
        samlToken?.let { SamlSessionManager.setSamlToken(it) }

        // If there is a pending deep link navigation, then the logged in person may be different
        deepLinkForLaunch?.getDeepLinkOptions()?.add(DeepLinkOption.SwitchPersonContext)

        // Username persistence for MyChart Central is handled here
        if (loginRequest.isWithCentral || loginRequest.centralLoginRequestInfo?.isMyChartCentral == true) {
            // For central or central-capable logins, the username is saved only when the request
            // asked to remember it. With central the name comes from the member entry's prelogin
            // config; otherwise the organization's saved username is copied into the member entry.
            val shouldHandleMyChartCentralFlow = loginRequest.shouldRememberUsername()

            if (shouldHandleMyChartCentralFlow) {
                val myChartCentralPhonebookEntry : IPEPhonebookEntry? =
                    loginRequest.centralLoginRequestInfo?.memberPhonebookEntry
                val usernameToPersist : String? = if (loginRequest.isWithCentral) {
                    myChartCentralPhonebookEntry?.getPreloginConfig()?.getUsername()
                } else {
                    loginRequest.phonebookEntry.getSavedUsername()
                }

                myChartCentralPhonebookEntry?.saveCentralUsername(
                    usernameToPersist,
                    loginRequest.centralLoginRequestInfo
                )
            }
        }

        // Non-central logins finish with LOGIN_SUCCESS carrying deepLinkForLaunch. Central logins
        // send no success event here and instead fetch a central token and start a second login
        // workflow.
        if (!loginRequest.isWithCentral)
        {
            sendLoginEvent(LoginEventCode.LOGIN_SUCCESS,null, loginRequest,null, deepLinkForLaunch)
        } else {
            completeLoginWithCentral(loginRequest)
        }

        // Reached only when no step threw; when a step throws a result code, handleError in
        // completeFullLogin clears the flag.
        alreadyLoggingIn = false
    }

    //endregion

    //region Login steps

    private suspend fun completeLoginWithCentral(
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ){
        // Any failure other than a LoginResultCodeException, including one thrown by the token
        // service call, is rethrown as COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.
        try
        {
            val myChartCentralPhonebookEntry =
                loginRequest.centralLoginRequestInfo?.memberPhonebookEntry

            // The member entry's organization id is used as the combined username with provider
            // for the next workflow, or an empty string when there is no member entry.
            val combinedUsernameWithProvider =
                myChartCentralPhonebookEntry?.getOrganizationId() ?: ""

            val centralTokenResponse = getMyChartCentralAccessToken(loginRequest)

            // Cloud IdP login flow: a JWT was returned
            if (centralTokenResponse.responseJwt != null) {
                // A response JWT selects the cloud identity provider path; otherwise the access
                // token, or an empty string, starts a central access token login.
                finishLoginWithCloudIdP(loginRequest, centralTokenResponse)
            } else { // MyChart Central login flow
                val accessToken = centralTokenResponse.accessToken.orEmpty()
                // performLogin refuses calls while alreadyLoggingIn is set;
                // clearLoginWithCentralState has already cleared that flag during the token fetch.
                LoginFragment.launchLoginWorkflow(
                    appContext,
                    LoginWorkflowData(combinedUsernameWithProvider, LoginWorkflowData.Workflow.CentralAccessTokenLogin(accessToken))
                )
            }

        }
        catch (ex : Exception){
            //login result code exceptions are passed on as they are
            if (ex !is LoginResultCodeException)
            {
                throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception
            }
            throw ex
        }
    }

    /** Finishes MyChart Central login flow using a Cloud IdP's OIDC PKCE. */
    private suspend fun finishLoginWithCloudIdP(
        loginRequest: IAuthenticationComponentAPI.LoginRequest,
        centralResponse: CentralAccessTokenInfo
    ){
        // Grab the combined username with provider
        val myChartCentralPhonebookEntry =
            loginRequest.centralLoginRequestInfo?.memberPhonebookEntry
        val combinedUsernameWithProvider =
            myChartCentralPhonebookEntry?.getOrganizationId() ?: ""

        // The stored OIDC data must be present and its state, code and nonce verifiers must be
        // non-empty; any missing value stops the login with COULD_NOT_AUTHENTICATE_WITH_EPIC_ID
        // before a network request is made.
        val centralOIDCData =
            loginRequest.centralLoginRequestInfo?.centralOIDCData
                ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception

        val expectedStateFromResume = centralOIDCData.stateVerifier?.takeUnless { it.isEmpty() }
            ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception
        val codeVerifier = centralOIDCData.codeVerifier?.takeUnless { it.isEmpty() }
            ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception
        val oidcVerifierToUse = centralOIDCData.nonceVerifier?.takeUnless { it.isEmpty() }
            ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception

        // Continue with the JWT to get the auth code
        val redirectResponse = MyChartCentralPreloginServiceAPI.getCentralOIDCContinueJwtToken(
            centralResponse.redirectUri,
            centralResponse.responseJwt,
            centralOIDCData.authorizeCookies
        )
            .awaitRun() as HtmlFormData?
            ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception

        // The returned form's inputs carry the callback state and the authorization code; a
        // missing code is passed on as an empty string.
        val callbackStateFromForm = redirectResponse.getInputValue("state")
        val oidcAuthorizationCode = redirectResponse.getInputValue("code")

        // Validate OIDC PKCE state
        val expectedCallbackState =
            PkceGenerator.computeChallenge(expectedStateFromResume)
        // The returned state must equal the challenge computed from the stored state verifier; any
        // mismatch stops the login.
        if (callbackStateFromForm != expectedCallbackState) {
            throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception
        }

        // Starts the CentralCloudIdPLogin workflow with the code and both verifiers; this login's
        // coroutine ends once the workflow is launched.
        LoginFragment.launchLoginWorkflow(
            appContext,
            LoginWorkflowData(combinedUsernameWithProvider, LoginWorkflowData.Workflow.CentralCloudIdPLogin(oidcAuthorizationCode.orEmpty(), codeVerifier, oidcVerifierToUse))
        )
    }

    /**
     * Step to get the access token from My Chart Central.
     */
    private suspend fun getMyChartCentralAccessToken(
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ): CentralAccessTokenInfo {

        // Grab My Chart Central's phonebook entry from the login request info
        val myChartCentralLoginRequestInfo = loginRequest.centralLoginRequestInfo
            ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception

        // Both the central login info and its member phonebook entry are required; either missing
        // ends the step with COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.
        val myChartCentralPhonebookEntry = myChartCentralLoginRequestInfo.memberPhonebookEntry
            ?: throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception

        // Get the client ID and url
        val centralConfig = myChartCentralPhonebookEntry.getPreloginConfig()
        // Client id order: the central OIDC data first, then the member entry's prelogin config;
        // when both are null the step fails.
        val centralClientId = centralConfig?.myChartCentralClientId
        // The base URL comes from the request's own phonebook entry, not the member entry. The
        // token endpoint is that URL with /accesstoken/authenticate appended.
        val centralUrl = loginRequest.phonebookEntry.url

        // Prefer the client ID from the central OIDC data over the central config
        val clientId = loginRequest.centralLoginRequestInfo?.centralOIDCData?.clientId
            ?: centralClientId
            ?: throw  LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception


        // Defaults used when the OIDC data lacks a value: an empty client secret, response type
        // token and scope openid.
        val clientSecret = loginRequest.centralLoginRequestInfo
            ?.centralOIDCData
            ?.clientSecret
            .orEmpty()
        val oidcResponseMode = loginRequest.centralLoginRequestInfo
            ?.centralOIDCData
            ?.responseType
            ?: "token"
        val oidcScope = loginRequest.centralLoginRequestInfo
            ?.centralOIDCData
            ?.scope
            ?: "openid"

        // Get the user name
        val userName = myChartCentralPhonebookEntry.getSavedUsername().orEmpty()


        // The member entry's saved username, or an empty string, is sent along with the client
        // settings.
        val accessTokenResponse = MyChartCentralAccessTokenServiceAPI.getMyChartCentralAccessTokenService(
            centralUrl!!,
            clientId,
            "$centralUrl/accesstoken/authenticate",
            oidcResponseMode,
            oidcScope,
            clientSecret,
            userName
        ).awaitRun() as MyChartCentralAccessTokenServiceAPI.MyChartCentralAccessTokenResponse?

        // Clear the login with central state
        clearLoginWithCentralState()

        // The application session was shut down and alreadyLoggingIn cleared before this check, so
        // the first login has ended whether or not the token fetch succeeded.
        if (accessTokenResponse == null) {
            throw LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.exception
        }
        // A response counts as failed only when both the access token and the JWT are empty.
        // Example: no tokens with expiresIn 3600 gives EPIC_ID_NO_LINKED_ACCOUNTS, while no tokens
        // with expiresIn 0 gives COULD_NOT_AUTHENTICATE_WITH_EPIC_ID.
        if (accessTokenResponse.accessToken.isNullOrEmpty() && accessTokenResponse.responseJwt.isNullOrEmpty()) {
            val failureCode = if (accessTokenResponse.expiresIn > 0) {
                LoginResultCode.EPIC_ID_NO_LINKED_ACCOUNTS
            } else {
                LoginResultCode.COULD_NOT_AUTHENTICATE_WITH_EPIC_ID
            }

            throw failureCode.exception
        }

        // Only the token, JWT and redirect URI are copied; expiresIn is used only to choose the
        // failure code above.
        val accessTokenInfo = CentralAccessTokenInfo()
        accessTokenInfo.accessToken = accessTokenResponse.accessToken
        accessTokenInfo.responseJwt = accessTokenResponse.responseJwt
        accessTokenInfo.redirectUri = accessTokenResponse.redirectUri

        return accessTokenInfo
    }

    /**
     * Ends the session opened by the first login. It shuts down and logs out the application and
     * clears alreadyLoggingIn, then resets the session affinity cookie and central flag on any
     * user still present in the user context.
     */
    private fun clearLoginWithCentralState() {
        getApplicationAPI()?.shutdown()
        getApplicationAPI()?.onLogout(appContext)
        alreadyLoggingIn = false
        val userContext = getApplicationAPI()?.getUserContext()
        userContext?.user?.setSessionAffinityCookie(null)
        userContext?.user?.setIsLoginWithCentral(false)
    }

    /**
     * Step to ensure the user has reviewed and accepted the organization specific terms and condition.
     */
    private suspend fun performTermsAndConditions(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // Don't need to show terms and conditions
        if (response.serverData.showTerms == TermsStatus.DoNotShow) { return }

        // The screen is shown only while termsAndConditionsSuccessful is false; once the terms are
        // accepted, the flag prevents a repeat on a later pass over the same response.
        if (!response.loginState.termsAndConditionsSuccessful) {
            val onboardingHostingAPI = getOnboardingAPI()
                ?: throw LoginResultCode.GENERIC_ERROR.exception

            // The brand logo URL of the organization's phonebook entry is passed to the terms
            // screen under the LogoURL extra.
            val intent = onboardingHostingAPI.getOrgTermsConditionsActivityIntent(appContext)
            intent.putExtra(
                "LogoURL",
                loginRequest.phonebookEntry.getBrandLogoUrl()
            )

            // Started from the application context
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // The activity starts only after the receiver is registered, so its completion
            // broadcast cannot be missed.
            val workflowData = appContext.awaitFirstBroadcast(
                arrayOf(
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE"
                ),
                afterRegistration = { appContext.startActivity(intent) }
            )

            // A broadcast without the completion extra reads as false and counts as the user
            // declining, which ends the login with USER_CANCELED.
            val workflowComplete = workflowData.getBooleanExtra(
                "IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE",
                false
            )
            if (!workflowComplete) {
                throw LoginResultCode.USER_CANCELED.exception
            } else {
                response.loginState.termsAndConditionsSuccessful = true
            }
        }
    }

    private suspend fun performMyChartRefAsyncLogin(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // not done for logins with central
        if (!response.loginState.isMyChartRefAsyncLoginDone && !loginRequest.isWithCentral) {
            val authHostingAPI = authHostingApi
                ?: throw LoginResultCode.GENERIC_ERROR.exception

            // performAsyncLoginTasks starts only after registration. Its completion broadcast
            // reports whether the tasks finished and may carry the deep link to open after login.
            val result = appContext.awaitFirstBroadcast(
                arrayOf(
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE"
                ),
                afterRegistration = { authHostingAPI.performAsyncLoginTasks(appContext) }
            )

            // Overwrites the shared deepLinkForLaunch, with null when the broadcast has no deep
            // link extra; the value is attached to the LOGIN_SUCCESS event later.
            deepLinkForLaunch = result.getSerializableExtraCompat(LAUNCH_DEEP_LINK_KEY, IDeepLink::class.java)

            val finished = result.getBooleanExtra(
                "IAuthenticationComponentAPI#EXTRA_MY_CHART_REF_TASKS_COMPLETE", false
            )

            // A broadcast without the completion flag fails the login with GENERIC_ERROR.
            if (!finished) {
                throw LoginResultCode.GENERIC_ERROR.exception
            } else {
                response.loginState.isMyChartRefAsyncLoginDone = true
            }
        }
    }

    private suspend fun performSecondaryLoginSetup(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        // Setup is offered only when the user has the 2019 HomePage service, setup has not already
        // succeeded for this response, and canPerformSecondaryLogin allows it.
        val features = response.userData.available2019Features
        if (!features.contains(EpicServicesAvailable2019.HomePage)) return
        if (response.loginState.secondaryLoginSetupSuccessful) return
        if (!canPerformSecondaryLogin(loginRequest)) return

        val onboardingHostingAPI = getOnboardingAPI()
            ?: throw LoginResultCode.GENERIC_ERROR.exception

        val intent = onboardingHostingAPI.getSecondaryLoginSetupActivityIntent(appContext)

        // Started from the application context
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val workflowData = appContext.awaitFirstBroadcast(
            arrayOf(
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE"
            ),
            afterRegistration = { appContext.startActivity(intent) }
        )

        val workflowComplete = workflowData.getBooleanExtra(
            "IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE",
            false
        )
        // The passkey flag is read even when the workflow failed, but it is used only after a
        // successful setup.
        val passkeyCreated = workflowData.getBooleanExtra(
            "IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_PASSKEY_CREATED",
            false
        )

        // An incomplete setup fails the login as SECONDARY_LOGIN_INVALID_AUTH_TOKEN.
        if (!workflowComplete) {
            throw LoginResultCode.SECONDARY_LOGIN_INVALID_AUTH_TOKEN.exception
        } else {
            response.loginState.secondaryLoginSetupSuccessful = true

            // A passkey created during setup counts as used
            if (passkeyCreated) {
                // Marking the passkey USED changes the info that saveCentralUsername receives
                // later; a request without central info records nothing.
                loginRequest.centralLoginRequestInfo?.passkeyState = PasskeyState.USED
            }

            getMyChartRefAPI()?.onSecondaryLoginSetupCompleted()
        }
    }

    /**
     * Step required if the user logged in with an expired password and [canHandleExpiredPassword] was true.
     * Gathers information from the user to reset their password.
     */
    private suspend fun performPasswordExpired(response: AuthenticateResponse) {
        // not expired? all good
        if (response.loginStatus != LoginStatus.PasswordExpired) return
        // can't handle it
        if (!canHandleExpiredPassword(response)) return
        // already handled
        if (response.loginState.passwordExpiredSuccessful) return

        // Every failure in this step, including a missing hosting API or a null change intent, is
        // reported as PASSWORD_EXPIRED_FAILED.
        val authHostingAPI = authHostingApi
            ?: throw LoginResultCode.PASSWORD_EXPIRED_FAILED.exception

        val passwordChangeIntent = authHostingAPI.getPasswordChangeExpireActivity(appContext)
            ?: throw LoginResultCode.PASSWORD_EXPIRED_FAILED.exception

        // Started from the application context
        passwordChangeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // The result is read straight from the completion broadcast; a missing extra counts as not
        // completed.
        val complete = appContext.awaitFirstBroadcast(
            arrayOf(
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE"
            ), afterRegistration = { appContext.startActivity(passwordChangeIntent) }
        ).getBooleanExtra(
            "IAuthenticationComponentAPI#EXTRA_PASSWORD_CHANGE_WORKFLOW_COMPLETE", false
        )

        if (!complete) {
            throw LoginResultCode.PASSWORD_EXPIRED_FAILED.exception
        } else {
            response.loginState.passwordExpiredSuccessful = true
        }
    }

    /**
     * The three component APIs are looked up before the skip check, so a missing one fails the
     * login even when no setup would be shown.
     */
    private suspend fun performMMFCMPushNotificationSetup(response: AuthenticateResponse) {
        val appHosting =
            getApplicationAPI() ?: throw LoginResultCode.GENERIC_ERROR.exception
        val myChartRef =
            getMyChartRefAPI() ?: throw LoginResultCode.GENERIC_ERROR.exception
        val onboardingApi =
            getOnboardingAPI() ?: throw LoginResultCode.GENERIC_ERROR.exception

        // Skip if already set up or not needed
        if (response.loginState.pushNotificationSetupSuccessful ||
            !appHosting.isSelfSubmittedApp() ||
            myChartRef.areNotificationsEnabled(appContext) ||
            myChartRef.hasUserViewedNotificationsOnboarding()
        ) { return }

        // The screen is shown only in self-submitted apps, when notifications are off and the user
        // has not seen the notifications onboarding.
        val intent = onboardingApi.getPushNotificationSetupActivityIntent(appContext)

        // Started from the application context
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // The content of the completion broadcast is ignored: any matching broadcast marks the
        // setup done and records that the prompt was shown.
        appContext.awaitFirstBroadcast(
            arrayOf(
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE"
            ),
            afterRegistration = {
                val context = appContext
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        )

        response.loginState.pushNotificationSetupSuccessful = true
        appHosting.setNotificationsPromptShown()
    }

    /**
     * Step to handle any two factor authentication that is required.
     * See [TwoFactorAuthenticationStatus] for more details.
     */
    private suspend fun performTwoFactor(response: AuthenticateResponse) {
        // NotRequired and Disabled skip the step. Unknown continues without a workflow when no
        // allowed destinations were sent, but fails with GENERIC_ERROR when destinations are
        // present. Any other status starts the workflow unless it already succeeded, as an
        // enrollment only for EnrollmentRequired.
        when (response.loginData.twoFactorStatus) {
            TwoFactorAuthenticationStatus.NotRequired,
            TwoFactorAuthenticationStatus.Disabled -> return

            TwoFactorAuthenticationStatus.Unknown -> {
                if (response.loginData.twoFactorAllowedDestinations != null) {
                    throw LoginResultCode.GENERIC_ERROR.exception
                }
            }

            else -> {
                if (!response.loginState.twoFactorSuccessful) {
                    beginTwoFactorWorkflow(response, response.loginData.twoFactorStatus == TwoFactorAuthenticationStatus.EnrollmentRequired)
                }
            }
        }
    }

    /**
     * Fetches the federated logout URL once per response, and only for TOKEN, OAUTH_TOKEN and the
     * two central token logins of organizations that have OIDC_FEDERATED_LOGOUT.
     */
    private fun performOIDCFederatedLogoutUrlIfNeeded(
        response: AuthenticateResponse,
        loginRequest: IAuthenticationComponentAPI.LoginRequest
    ) {
        if (response.loginState.oidcFederatedLogoutRequested) return
        // The flag is set before the checks below, so an attempt that is skipped or fails is not
        // retried for the same response.
        response.loginState.oidcFederatedLogoutRequested = true

        val authType = loginRequest.authType
        val shouldFetch = authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN ||
                authType == IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN ||
                authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN ||
                authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN
        if (!shouldFetch) return

        val organizationContext = ContextProvider.getInstance().getOrganizationContext()
            ?: return
        val org = organizationContext.organization
            ?: return
        // The user context is looked up for the first user of the organization context; when there
        // are no users, null is passed.
        val userContext = ContextProvider.getInstance().getUserContext(
            org,
            organizationContext.users?.firstOrNull()
        )
        val hasFederatedLogoutFeature = org.isFeatureAvailable(SupportedFeature.OIDC_FEDERATED_LOGOUT)
        if (userContext == null || !hasFederatedLogoutFeature) return

        // The request is not awaited. Only a non-empty mobile logout URL is stored, and no failure
        // listener is attached here.
        GeneratedLoginWebServiceAPI.getApi().getFederatedOIDCLogout(userContext)
            .setCompleteListener { federatedLogoutResponse: GetOIDCFederatedLogoutResponse ->
                val url = StringUtils.nullIfEmpty(federatedLogoutResponse.mobileLogoutUrl)
                if (url != null) {
                    SamlSessionManager.setJumpLogoutUrl(url)
                }
            }
            .run()
    }

    /**
     * Throws GENERIC_ERROR when the application API, the user context or the two-factor
     * information is missing.
     */
    private suspend fun beginTwoFactorWorkflow(
        response: AuthenticateResponse,
        isEnrollment: Boolean
    ) {
        val applicationAPI = getApplicationAPI()
            ?: throw LoginResultCode.GENERIC_ERROR.exception
        val userContext = applicationAPI.getUserContext()
            ?: throw LoginResultCode.GENERIC_ERROR.exception

        val twoFactorInformation = getTwoFactorInformation(userContext, isEnrollment, response)
            ?: throw LoginResultCode.GENERIC_ERROR.exception

        val twoFactorResult = launchTwoFactorActivity(
            isEnrollment,
            twoFactorInformation,
            userContext
        )

        // launchTwoFactorActivity throws by itself when the broadcast reports failure, so this
        // branch is reached when no two-factor intent could be built; that result has userCanceled
        // false and ends as TWO_FACTOR_FAILED.
        if (!twoFactorResult.workflowCompleted) {
            val code = if (twoFactorResult.userCanceled) LoginResultCode.USER_CANCELED else LoginResultCode.TWO_FACTOR_FAILED
            throw code.exception
        } else {
            response.loginState.twoFactorSuccessful = true
        }
    }

    /**
     * Step to load any organization or user specific custom strings.
     */
    private suspend fun loadCustomStrings(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        // "load" any custom strings for normal login
        if (!response.loginState.isCustomStringsLoadingDone && !loginRequest.isWithCentral) {
            val authHostingAPI = authHostingApi
                ?: throw LoginResultCode.GENERIC_ERROR.exception

            // The callback's Boolean resumes the coroutine; false fails the login with
            // GENERIC_ERROR, and the done flag is set only on success.
            val result = suspendCoroutine<Boolean> { continuation ->
                authHostingAPI.loadCustomStrings { success -> continuation.resume(success) }
            }

            if (!result) {
                throw LoginResultCode.GENERIC_ERROR.exception
            } else {
                response.loginState.isCustomStringsLoadingDone = true
            }
        }
    }

    /**
     * Runs for every login type, central included; only the arrival of the completion broadcast
     * matters, not its extras.
     */
    private suspend fun loadBrandingSettings(response: AuthenticateResponse) {
        if (!response.loginState.isBrandingSettingsLoadedDone) {
            val authHostingAPI = authHostingApi
                ?: throw LoginResultCode.GENERIC_ERROR.exception

            appContext.awaitFirstBroadcast(
                arrayOf(
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE",
                ),
                afterRegistration = { authHostingAPI.performLoadingBrandingTasks(appContext) }
            )

            response.loginState.isBrandingSettingsLoadedDone = true
        }
    }

    /**
     * Asks for full feature access only for proxy users whose organization has
     * REMOTE_PROXY_ACCESS, whose response needs a remote proxy follow-up and whose dynamic patient
     * access list is enabled. The callback is empty, so the login neither waits for nor uses the
     * result.
     */
    private fun getFullPatientAccess(response: AuthenticateResponse) {
        if (response.loginState.fullPatientAccessDone) return

        // Explicitly set it to done, even if there are no patients. We still don't want to re-perform this work.
        response.loginState.fullPatientAccessDone = true

        // Users without the PROXYACCESS security point stop here, with the step already marked
        // done.
        if (!response.userData.hasSecurityPoint("PROXYACCESS")) return

        // A missing organization context or organization throws GENERIC_ERROR, although the done
        // flag is already set.
        val organizationContext =
            ContextProvider.getInstance().getOrganizationContext()
                ?: throw LoginResultCode.GENERIC_ERROR.exception
        val organization = organizationContext.organization
            ?: throw LoginResultCode.GENERIC_ERROR.exception
        val myChartRefHostingAPI = getMyChartRefAPI()
        val dynamicPatientAccessListEnabled = myChartRefHostingAPI?.isDynamicPatientAccessListEnabled(appContext) == true

        // Full feature access is requested only when the org has remote proxy access, the server
        // asks for a follow-up, and the dynamic patient access list is enabled.
        if (organization.isFeatureAvailable(SupportedFeature.REMOTE_PROXY_ACCESS) &&
            response.loginData.remoteProxyFollowUpRequired &&
            dynamicPatientAccessListEnabled
        ) {
            getAuthenticationAPI()?.getFullFeatureAccessInformation(appContext) { }
        }
    }

    /**
     * Loads the patients a proxy user may access, then reports the patient list to the
     * authentication hosting API.
     */
    private suspend fun getInitialPatientAccess(response: AuthenticateResponse, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        if (response.loginState.isGetPatientAccessDone) return

        val myChartRefHostingAPI = getMyChartRefAPI()
            ?: throw LoginResultCode.GENERIC_ERROR.exception

        val applicationHostingAPI = getApplicationAPI()
            ?: throw LoginResultCode.GENERIC_ERROR.exception

        val userContext = applicationHostingAPI.getUserContext()
            ?: throw LoginResultCode.GENERIC_ERROR.exception

        // The done flag is set only after the APIs and the user context are found, so a failed
        // lookup leaves the step unmarked; a failed web call after this point does not.
        response.loginState.isGetPatientAccessDone = true

        val user = response.userData
        // Headless sessions and central logins never call the web service; their patient list is
        // whatever the user data already holds.
        val isHeadlessLogin =
            getAuthenticationAPI()?.isCurrentSessionHeadlessAuth() == true
        val isProxy = !loginRequest.isWithCentral && response.userData.hasSecurityPoint("PROXYACCESS")

        // Example: a non-headless password login by a user with PROXYACCESS fetches patients, and
        // asks for full rather than shallow records when the 2024 REMOTE_PROXY_ACCESS service is
        // missing.
        if (!isHeadlessLogin && isProxy) {
            // Shallow patient records are requested when the remote proxy follow-up will run. That
            // requires the 2024 REMOTE_PROXY_ACCESS feature, a server follow-up, and the dynamic
            // patient access list.
            val useShallowPatients = user.available2024Features.contains(EpicServicesAvailable2024.REMOTE_PROXY_ACCESS) &&
                    response.loginData.remoteProxyFollowUpRequired &&
                    myChartRefHostingAPI.isDynamicPatientAccessListEnabled(appContext) == true

            // A null response fails the login as WEBSERVICE_ERROR.
            val patients = GeneratedLoginWebServiceAPI.getApi()
                .legacyGetPatientAccesses(userContext, true, useShallowPatients)
                .awaitRun() as LegacyGetPatientAccessesResponse? ?: throw LoginResultCode.WEBSERVICE_ERROR.exception

            // Fetched patients are appended to any already present, such as the single patient
            // copied from the user in handleAuthResponse.
            user.patientData.addAll(patients)
        }

        // Called for every login that reaches this point, non-proxy ones included, together with
        // the access version from the response; a missing authentication hosting API skips it.
        authHostingApi?.onPatientsLoaded(
            user.patientData,
            response.loginData.accessVersion)
    }

    private fun pendDeepLinkForLogin(response: AuthenticateResponse) {
        // Nothing is pended when the response has no deep link path.
        if (response.loginData.deepLinkPath.isNullOrEmpty()) return

        deepLinkManager?.pendDeepLink(appContext, response.loginData.deepLinkPath)
    }

    /**
     * Resets the web session state once per login.
     */
    private fun resetWebSessionState(response: AuthenticateResponse) {
        if (response.loginState.hasSessionBeenCleared) return
        response.loginState.hasSessionBeenCleared = true

        WebSessionManager.resetSessionState()
    }

    private fun preloadPatientAndUserImages(response: AuthenticateResponse) {
        // Marked done before the lookups, so a missing application API, user context or user skips
        // preloading for the rest of this response.
        if (response.loginState.isPreloadPatientAndUserImagesDone) return
        response.loginState.isPreloadPatientAndUserImagesDone = true

        val applicationHostingAPI = getApplicationAPI() ?: return
        val userContext = applicationHostingAPI.getUserContext() ?: return
        val context = appContext

        val user: IPEPerson = userContext.user ?: return

        // Each person is first queued with ImageLoader.preloadImage and then asked for its photo,
        // and all the getPhoto calls share one LoadImageCallback.
        ImageLoader.preloadImage(PersonPhotoDataSource(user))
        userContext.patients?.forEach { patient -> ImageLoader.preloadImage(PersonPhotoDataSource(patient)) }

        val listener = ImageLoader.LoadImageCallback()
        user.getPhoto(context, false, listener)
        userContext.patients?.forEach { patient -> patient.getPhoto(context, false, listener) }
    }
    //endregion

    //region General helpers
    private suspend fun getTwoFactorInformation(userContext: UserContext, isEnrollment: Boolean, response: AuthenticateResponse) : TwoFactorInformation? {
        // Returns null when the information cannot be obtained; beginTwoFactorWorkflow turns that
        // into GENERIC_ERROR.
        val org = userContext.organization

        // Enrollment always loads the information through the authentication API. Authentication
        // does so only when the organization has TWO_FACTOR_INFO_FOR_LOGIN; otherwise the
        // information is built from the login response.
        val fetchFromBackend = isEnrollment || (org != null && org.isFeatureAvailable(
            SupportedFeature.TWO_FACTOR_INFO_FOR_LOGIN
        ))

        return if (fetchFromBackend) {
            // Either callback resumes the coroutine: success with the loaded information, failure
            // with null.
            suspendCoroutine<TwoFactorInformation?> { continuation ->
                val api = getAuthenticationAPI()!!
                api.loadTwoFactorInformation(userContext, { twoFactorInfo -> continuation.resume(twoFactorInfo as TwoFactorInformation) }, { continuation.resume(null) })
            }
        } else {
            // Destinations arrive as one comma-separated string and are split without trimming, so
            // "a, b" becomes "a" and " b".
            val destinations = response.loginData.twoFactorAllowedDestinations
                ?: return null

            // Two-factor authentication information is all provided inline from the authentication service.
            val destinationList = destinations.split(",")

            var showDontAskAgain = response.loginData.allowTrustedDevices

            // The don't-ask-again option is hidden when the password is expired and cannot be
            // handled, even if the response allows trusted devices.
            if (shouldHandleExpiredPassword(response)) {
                showDontAskAgain = false
            }

            TwoFactorInformation(
                destinationList.toTypedArray(),
                showDontAskAgain,
                response.loginData.maskedEmail,
                response.loginData.maskedPhone
            )
        }
    }


    /**
     * Returns a not-completed result when no intent is available. Otherwise it waits for the
     * two-factor completion broadcast and throws USER_CANCELED or TWO_FACTOR_FAILED when the
     * workflow did not complete.
     */
    private suspend fun launchTwoFactorActivity(
        enrollment: Boolean,
        info: TwoFactorInformation,
        context: UserContext
    ) : TwoFactorResult {
        val authenticationAPI = getAuthenticationAPI()

        @Suppress("MaxLineLength")
        val intent = (if (enrollment)
            authenticationAPI?.getIntentForTwoFactorEnrollment(
                appContext, context, info
            )
        else
            authenticationAPI?.getIntentForTwoFactorAuthentication(
                appContext, context, info
            ))
            ?: return TwoFactorResult(
                workflowCompleted = false,
                forcedLogout = false,
                userCanceled = false
            )
        // Started from the application context
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val workflowData = appContext.awaitFirstBroadcast(
            arrayOf("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE"),
            afterRegistration = { appContext.startActivity(intent) }
        )

        // Both flags default to false, so a broadcast with neither extra ends as
        // TWO_FACTOR_FAILED.
        val complete = workflowData.getBooleanExtra(
            "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE",
            false
        )

        val userCanceled = workflowData.getBooleanExtra(
            "IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_USER_CANCELED",
            false
        )
        if (!complete) {
            val code = if (userCanceled) LoginResultCode.USER_CANCELED else LoginResultCode.TWO_FACTOR_FAILED
            throw code.exception
        }
        // Only a completed workflow reaches this point; forcedLogout is false and userCanceled is
        // whatever the broadcast carried.
        return TwoFactorResult(
            workflowCompleted = true,
            forcedLogout = false,
            userCanceled = userCanceled
        )

    }

    /**
     * Waits for the first broadcast matching one of [actions].
     *
     * @param actions the actions to listen for.
     * @param priority the priority of the filter, left unset when 0.
     * @param afterRegistration runs once the receiver is registered.
     *
     * @return the intent of the received broadcast.
     */
    private suspend fun Context.awaitFirstBroadcast(
        actions: Array<String>,
        priority: Int = 0,
        afterRegistration: (() -> Unit)? = null,
    ) : Intent = suspendCancellableCoroutine { continuation ->
        val intentFilter = IntentFilter()

        // A priority of 0 leaves the filter's priority unset, so the default argument keeps the
        // platform default.
        priority.takeIf { it != 0 }?.let {
            intentFilter.priority = it
        }

        for (action in actions) {
            intentFilter.addAction(action)
        }

        // The receiver unregisters itself on the first matching broadcast, so later broadcasts
        // with the same action do not reach it. The isActive check prevents a resume after the
        // coroutine was cancelled.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                BroadcastManager.unregisterReceiver(context, this)
                if (continuation.isActive) {
                    continuation.resume(intent)
                }
            }
        }

        // Cancelling the waiting coroutine unregisters the receiver. If no broadcast arrives and
        // nothing cancels, the caller stays suspended.
        continuation.invokeOnCancellation {
            BroadcastManager.unregisterReceiver(this@awaitFirstBroadcast, receiver)
        }

        // Registration happens in a separate main-thread coroutine, and afterRegistration runs
        // right after it, so the action that sends the broadcast starts only once the receiver is
        // listening.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
            BroadcastManager.registerReceiver(this@awaitFirstBroadcast, receiver, intentFilter)
            afterRegistration?.invoke()
        }
    }

    /**
     * Checks if the password is expired and can't be handled
     */
    private fun shouldHandleExpiredPassword(response: AuthenticateResponse): Boolean {
        // True only for an expired password that cannot be handled; getTwoFactorInformation uses
        // it to hide the don't-ask-again option.
        return response.loginStatus == LoginStatus.PasswordExpired && !canHandleExpiredPassword(
            response
        )
    }

    /**
     * An expired password can be handled if the organization supports password services.
     */
    private fun canHandleExpiredPassword(response: AuthenticateResponse): Boolean {
        // Depends only on whether PASSWORD_SERVICES appears in the user's 2017 available features.
        return response.userData.available2017Features.contains(EpicServicesAvailable2017.PASSWORD_SERVICES)
    }

    /**
     * Whether secondary login setup can be offered after this login.
     */
    private fun canPerformSecondaryLogin(loginRequest: IAuthenticationComponentAPI.LoginRequest): Boolean {
        // Checks in order: setup not viewed yet, at least one enabled secondary method, no passkey
        // used for this login, not a central-token or passkey login, and, when passkeys are
        // enabled, only password or device-token logins qualify. Example: a TOKEN login with
        // PASSKEY enabled gives false, while the same login with only BIOMETRIC enabled gives
        // true.
        if (getMyChartRefAPI()?.hasUserViewedSecondaryLoginOnboarding() == true) return false
        // Need to make sure secondary logins are available
        val secondaryLoginPermissions = getMyChartRefAPI()?.getEnabledSecondaryLoginMethods(appContext) ?: emptyList<Any?>()
        // A null result from getMyChartRefAPI() counts as no enabled methods.
        if (secondaryLoginPermissions.isEmpty()) return false
        // A passkey was already used for this login
        val passkeyState = loginRequest.centralLoginRequestInfo?.passkeyState ?: PasskeyState.NONE
        if (passkeyState == PasskeyState.USED) return false
        if(loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN
            || loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN
            || loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.PASSKEY) return false
        val passkeyEnabled = secondaryLoginPermissions.contains(IMyChartRefComponentAPI.SecondaryLoginMethod.PASSKEY)
        val canAccountPerformPasskey = loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.PASSWORD ||
                loginRequest.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.DEVICE_TOKEN

        if(passkeyEnabled && !canAccountPerformPasskey) return false
        return true
    }

    /**
     * Saves the last logged in org to shared preferences
     *
     * @param context Application context
     * @param loginRequest Login request
     */
    @SuppressLint("ApplySharedPref")
    private fun saveLastLoginOrg(context: Context?, loginRequest: IAuthenticationComponentAPI.LoginRequest) {
        val orgContext = ContextProvider.getInstance().getOrganizationContext()
        var orgId: String? = orgContext?.organization?.identifier
        val memberOrgId = loginRequest.centralLoginRequestInfo?.memberPhonebookEntry?.getOrganizationId()
        // A central login records the member organization id instead of the current organization's
        // id; a null id or context saves nothing.
        if (loginRequest.isWithCentral) {
            orgId = memberOrgId
        }
        if (orgId == null || context == null) return

        val editor = context
            .getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE)
            ?.edit()

        editor?.putString(LOGIN_LAST_ORG_KEY, orgId)
        // commit writes synchronously, so the value is stored before the rest of the login
        // continues.
        editor?.commit()
    }

    /**
     * Builds and broadcasts an ACTION_LOGIN_EVENT intent; the same intent is also handed to
     * LoginFragment.setPendingLoginEvent before it is sent.
     */
    private fun sendLoginEvent(
        eventCode: LoginEventCode,
        extras: Map<String, Int>?,
        request: IAuthenticationComponentAPI.LoginRequest,
        issue: ReportableIssue?,
        deepLink: IDeepLink?,
        ) {
        val intent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT")

        // TOKEN, OAUTH_TOKEN and the two central token types count as token authentication; any
        // other auth type, such as PASSWORD or PASSKEY, does not.
        val isTokenAuth = (request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.OAUTH_TOKEN ||
                request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN ||
                request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_ACCESS_TOKEN ||
                request.authType == IAuthenticationComponentAPI.LoginRequest.AuthType.CENTRAL_CLOUD_IDP_TOKEN)

        // Standard keys are filled first, so a caller extra that uses the same key replaces the
        // standard value.
        val extrasWithStandardKeys : MutableMap<String, Any?> = mutableMapOf(
            LOGIN_EVENT_CODE_KEY to eventCode.value,
            LOGIN_ORG_ID_KEY to request.phonebookEntry.getOrganizationId(),
            LOGIN_IS_TOKEN_KEY to isTokenAuth,
            LOGIN_IS_WITH_CENTRAL_KEY to request.isWithCentral,
        )

        // The member organization id extra is added only when the central info has a member entry
        // with an id.
        val memberOrgId = request.centralLoginRequestInfo?.memberPhonebookEntry?.getOrganizationId()
        if (memberOrgId != null) {
            extrasWithStandardKeys[LOGIN_MEMBER_ORG_ID_KEY] = memberOrgId
        }

        extras?.forEach {
            extrasWithStandardKeys[it.key] = it.value
        }

        if (issue != null) {
            extrasWithStandardKeys[LOGIN_REPORTABLE_ISSUE_KEY] = issue
        }

        if (deepLink != null) {
            extrasWithStandardKeys[LOGIN_DEEP_LINK_KEY] = deepLink
        }

        // Each value is cast to Serializable? and passed to that putExtra overload; null passes
        // the cast, and Int, Boolean and String values are Serializable.
        for ((key, extra) in extrasWithStandardKeys) {
            intent.putExtra(key, extra as Serializable?)
        }

        // The intent is stored as the pending login event before it is broadcast.
        LoginFragment.setPendingLoginEvent(intent)
        BroadcastManager.sendBroadcast(appContext, intent)
    }
    //endregion

    //region Getters
    private val appContext: Context
        get() = getApplicationAPI()?.getAppContext() ?: throw IllegalStateException("IApplicationComponentAPI::getAppContext is null!")

    /**
     * Gets the organization identifier from a login attempt [intent]
     */
    @Suppress("unused")
    @JvmStatic
    fun getOrgId(intent: Intent?): String? {
        return intent?.getStringExtra(LOGIN_ORG_ID_KEY)
    }

    @JvmStatic
    fun getEventCode(intent: Intent?): LoginEventCode {
        // A missing extra, or an integer that matches no LoginEventCode, maps to UNKNOWN.
        return if (intent != null) {
            LoginEventCode.fromInt(
                intent.getIntExtra(LOGIN_EVENT_CODE_KEY, LoginEventCode.UNKNOWN.value)
            )
        } else LoginEventCode.UNKNOWN
    }

    @JvmStatic
    fun isTokenAuthEvent(intent: Intent?): Boolean {
        // False for a null intent or when the extra is absent.
        return intent?.getBooleanExtra(LOGIN_IS_TOKEN_KEY, false) ?: false
    }

    @JvmStatic
    fun isWithCentralEvent(intent: Intent?): Boolean {
        return intent?.getBooleanExtra(LOGIN_IS_WITH_CENTRAL_KEY, false) ?: false
    }

    @JvmStatic
    fun getMemberOrgId(intent: Intent?): String? {
        return intent?.getStringExtra(LOGIN_MEMBER_ORG_ID_KEY)
    }

    @JvmStatic
    fun getResultCode(intent: Intent?): LoginResultCode {
        return if (intent != null) {
            // A null intent, a missing extra or an unmatched value gives LoginResultCode.UNKNOWN.
            LoginResultCode.fromInt(
                intent.getIntExtra(
                    LOGIN_RESULT_CODE_KEY,
                    LoginResultCode.UNKNOWN.value
                )
            )
        } else LoginResultCode.UNKNOWN
    }

    @JvmStatic
    fun getLastLoginOrg(context: Context?): String? {
        // Null when the context is null or saveLastLoginOrg has never stored an organization.
        return context?.getSharedPreferences(LOGIN_LAST_ORG_PREFS, Context.MODE_PRIVATE)?.getString(LOGIN_LAST_ORG_KEY, null)
    }

    @JvmStatic
    fun getDeepLink(intent: Intent?): IDeepLink? {
        // Only LOGIN_SUCCESS events are sent with a deep link here; other events give null.
        return intent?.getSerializableExtraCompat(LOGIN_DEEP_LINK_KEY, IDeepLink::class.java)
    }

    /**
     * Helper method to populate a missing name or icon of a [LoginFeature].
     *
     * @param feature The [LoginFeature] to possibly modify.  This feature will be returned as well with any changes.
     * @param context The [Context] that will be used to determine the default name for features.
     */
    @Suppress("MagicNumber", "CyclomaticComplexMethod")
    @JvmStatic
    fun populateMissingInfo(
        context: Context,
        feature: LoginFeature
    ): LoginFeature {
        // A name counts as missing when it is null or whitespace only; an icon counts as missing
        // only when both getIcon variants return null.
        val needsName = StringUtils.isNullOrWhiteSpace(feature.name)
        val needsIcon =
            feature.getIcon(context) == null && feature.getIcon() == null

        var newFeature: LoginFeature = feature

        // Nothing changes unless a name or icon is missing and the feature has a non-blank URI.
        // Other URI types get only the fallback icon. The helpers change and return the same
        // feature object.
        if (needsName || needsIcon) {
            if (!StringUtils.isNullOrWhiteSpace(feature.uri)) {
                newFeature = when (feature.appUriType) {
                    LoginFeature.AppUriType.FAQ -> populateMissingInfoForFAQ(context, feature)
                    LoginFeature.AppUriType.Mail -> populateMissingInfoForMail(context, feature)
                    LoginFeature.AppUriType.Phone, LoginFeature.AppUriType.SMS -> populateMissingInfoForPhone(
                        context,
                        feature
                    )

                    else -> populateMissingIcon(context, feature)
                }
            }
        }

        return newFeature
    }

    @JvmStatic
    fun populateMissingInfoForFAQ(
        context: Context,
        feature: LoginFeature
    ): LoginFeature {
        // The default name comes from the wp_login_faqs string resource; the icon then falls back
        // to the question-mark icon if it is still missing.
        if (StringUtils.isNullOrEmpty(feature.name)) {
            feature.setName(context.resources.getString(R.string.wp_login_faqs)) //default
        }
        return populateMissingIcon(context, feature)
    }

    @JvmStatic
    fun populateMissingInfoForMail(
        context: Context?,
        feature: LoginFeature
    ): LoginFeature {
        // The email icon is set first, so the final populateMissingIcon call finds an icon and
        // leaves it alone; the native URI target becomes the default name.
        if (context != null && feature.getIcon(context) == null && feature.getIcon() == null) {
            feature.setIcon(
                LocalImageDataSource(
                    context,
                    R.drawable.wp_icon_email
                )
            )
        }
        if (StringUtils.isNullOrWhiteSpace(feature.name)) {
            feature.setName(feature.nativeAppUriTarget) //default
        }

        return populateMissingIcon(context, feature)
    }

    @JvmStatic
    fun populateMissingInfoForPhone(
        context: Context?,
        feature: LoginFeature
    ): LoginFeature {
        if (context != null && feature.getIcon(context) == null && feature.getIcon() == null) {
            // A URI containing "sms" anywhere gets the SMS icon; every other phone URI gets the
            // call icon.
            if (feature.uri.contains("sms")) {
                feature.setIcon(
                    LocalImageDataSource(
                        context,
                        R.drawable.wp_sms_delivery_method_icon
                    )
                )
            } else {
                feature.setIcon(
                    LocalImageDataSource(
                        context,
                        R.drawable.wp_icon_call
                    )
                )
            }
        }
        if (StringUtils.isNullOrWhiteSpace(feature.name)) {
            feature.setName(feature.nativeAppUriTarget) //default
        }

        return populateMissingIcon(context, feature)
    }

    private fun populateMissingIcon(context: Context?, feature: LoginFeature): LoginFeature {
        // Fallback icon: the question-mark drawable tinted white. A null context leaves the
        // feature unchanged.
        if (context != null && feature.getIcon(context) == null && feature.getIcon() == null) {
            val icon = LocalImageDataSource(
                context,
                R.drawable.wp_circle_with_question_mark
            )
            DrawableCompat.setTint(icon.getDrawable(), Color.WHITE)
            feature.setIcon(icon)
        }
        return feature
    }
    //endregion

    /**
     * Information returned by the MyChart Central access token step.
     */
    class CentralAccessTokenInfo {
        /**
         * completeLoginWithCentral takes the cloud identity provider path when responseJwt is
         * non-null, and otherwise starts a login with accessToken.
         */
        var accessToken: String? = null
        // Fields used by MyChart Central Cloud IdP Flow
        var responseJwt: String? = null
        var redirectUri: String? = null
    }

    /**
     * The integer values are what travel in event intents; fromInt turns any unmatched value into
     * UNKNOWN.
     */
    enum class LoginEventCode(val value: Int) {
        UNKNOWN(-1),
        START_LOGIN(1),
        LOGIN_ERROR(2),
        LOGIN_SUCCESS(3);

        companion object {
            fun fromInt(value: Int): LoginEventCode {
                return entries.firstOrNull { it.value == value } ?: UNKNOWN
            }
        }
    }

    /**
     * forcedLogout is false at both places this object constructs the result.
     */
    private data class TwoFactorResult(
        val workflowCompleted : Boolean,
        val forcedLogout : Boolean,
        val userCanceled : Boolean
    )
}
