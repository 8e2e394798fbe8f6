/*
 * Drives one organization's login card: a view model keeps a State in a StateFlow that the UI
 * renders, and hands the UI an Actions bundle of callbacks that lead back into its methods.
 * setOrganization must run before most other calls; it stores the organization, builds the banner,
 * login methods, features, saved username and passkey button flags, and then picks the starting
 * LoginMode. Continue sends an email-shaped username to the central prelogin lookup and, based on
 * the answer, moves to EpicID or Local mode, perhaps fetching OIDC request data or trying a
 * passkey first. Every mode change goes through setLoginMode, which also recomputes
 * canChangeModes. The session state that is not in State lives in usernameStatus and
 * tempMyChartCentralLoginInfo, which lookups, passkey attempts and credential login all read and
 * write.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.fragments.EnterPasscodeDialogFragment
import com.brivitra.patientengagement.authentication.login.fragments.SupportOptionsFragment
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.MyChartCentralPreloginServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.authentication.login.utilities.SsoUtils
import com.brivitra.patientengagement.authentication.login.utilities.UniversalLoginReportingServiceAPI
import com.brivitra.patientengagement.authentication.login.utilities.authHostingApi
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities.PasskeyAuthenticationResult
import com.brivitra.patientengagement.authentication.utilities.PkceCodes
import com.brivitra.patientengagement.authentication.utilities.PkceGenerator
import com.brivitra.patientengagement.authentication.utilities.withCodeChallenge
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.extensions.appendQueryParam
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartAuthTabActivity
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Has no constructor arguments, so it holds no organization until setOrganization is called. Until
 * then most actions return early because organization is null.
 */
class OrganizationCardViewModel : ViewModel() {

    /**
     * Immutable snapshot of everything the card shows. Every change replaces it through
     * _uiState.update with copy(), so observers see whole new values. The scrollState default is
     * created once per State() and is passed along unchanged by copy().
     */
    data class State(
        val bannerInfo: BannerInfoModel? = null,
        val canChangeModes: Boolean = false,
        val canLaunchForgotUsernameWorkflow: Boolean = false,
        val canLaunchForgotPasswordWorkflow: Boolean = false,
        val canLaunchSignUp: Boolean = false,
        val editMode: Boolean = false,
        val hasBiometricsSetUp: Boolean = false,
        val hasPasscodeSetUp: Boolean = false,
        val hasSupportOptions: Boolean = false,
        val isLiveOnMyChartCentral: Boolean = false,
        val isMyChartCentral: Boolean = false,
        val isSelectedOrganizationCard: Boolean = false,
        val loginFeatures: List<LoginFeatureModel> = emptyList(),
        val loginMethods: List<LoginMethodModel> = emptyList(),
        val loginMode: LoginMode = LoginMode.HideAll,
        val myChartBrandName: String = "",
        val myChartCentralUsername: String = "",
        val orgLogoImageSource: IImageDataSource? = null,
        val orgName: String = "",
        val password: String = "",
        val passwordLabel: String = "",
        val phonebookEntry: IPEPhonebookEntry? = null,
        val scrollState: ScrollState = ScrollState(0),
        val usernameServiceLoading: Boolean = false,

        // username & passkey
        val showPrimaryPasskeyButton: Boolean = false,
        val showSecondaryPasskeyButton: Boolean = false,
        val localPasskeyModel: LocalPasskeyModel = LocalPasskeyModel("", false) {},
        val username: String = "",
        val usernameLabel: String = "",

        // accessibility focus
        val transitionModeForAXFocus: LoginMode? = null,
        val triggerUsernameFocusOnAppear: Boolean = false,
        val verifyingPasskey: Boolean = false,
        val showForgotLoginInformation: Boolean = false,
    ) {
        // True while either the username lookup or a passkey check is running, so the UI can block
        // other taps until usernameServiceLoading and verifyingPasskey are both cleared.
        val disableAllButtons: Boolean get() = usernameServiceLoading || verifyingPasskey

        // the banner is currently turned off
        val showEpicIDBanner: Boolean get() = isLiveOnMyChartCentral && !isMyChartCentral && myChartCentralUsername.isBlank() && false
    }

    /**
     * The UI calls these callbacks. createActions binds them to this view model, and each one
     * takes the Context it needs at call time instead of holding one.
     */
    data class Actions(
        val handleChangeMode: (context: Context) -> Unit,
        val launchMyChartCentralSignUp: (context: Context) -> Unit,
        val launchSignUp: (context: Context) -> Unit,
        val onBiometricLoginSelected: () -> Unit,
        val onBackPressed: (context: Context) -> Unit,
        val onContinueSelected: (context: Context) -> Unit,
        val onEditPasskeyIdentifierSelected: (context: Context) -> Unit,
        val onEditUsernameSelected: (context: Context) -> Unit,
        val onCredentialLoginSelected: (context: Context) -> Unit,
        val onForgotEpicIDPasswordSelected: (context: Context) -> Unit,
        val onForgotUsernameSelected: (context: Context) -> Unit,
        val onForgotPasswordSelected: (context: Context) -> Unit,
        val onForgotLoginInformationSelected: (context: Context) -> Unit,
        val onForgotLoginInformationDismissed: () -> Unit,
        val onNeedHelpSelected: () -> Unit,
        val onPasscodeSelected: (context: Context) -> Unit,
        val onPasskeySelected: () -> Unit,
        val onRemoveOrgSelected: (context: Context, orgName: String) -> Unit,
        val setPassword: (password: String) -> Unit,
        val setUsername: (newUsername: String, currentLoginMode: LoginMode) -> Unit,
    ) {
        /**
         * empty() returns an Actions instance in which every callback does nothing.
         */
        companion object {
            fun empty(): Actions {
                return Actions(
                    handleChangeMode = {},
                    launchMyChartCentralSignUp = {},
                    launchSignUp = {},
                    onBiometricLoginSelected = {},
                    onBackPressed = {},
                    onContinueSelected = {},
                    onEditPasskeyIdentifierSelected = {},
                    onEditUsernameSelected = {},
                    onCredentialLoginSelected = {},
                    onForgotEpicIDPasswordSelected = {},
                    onForgotUsernameSelected = {},
                    onForgotPasswordSelected = {},
                    onForgotLoginInformationSelected = {},
                    onForgotLoginInformationDismissed = {},
                    onNeedHelpSelected = {},
                    onPasscodeSelected = {},
                    onPasskeySelected = {},
                    onRemoveOrgSelected = { _, _ -> },
                    setPassword = {},
                    setUsername = { _, _ -> },
                )
            }
        }
    }

    /**
     * Describes the info banner. onSelected is called with the tapping Context, and hasMoreInfo
     * decides whether the UI offers more detail.
     */
    data class BannerInfoModel(
        val bannerText: String = "",
        val hasMoreInfo: Boolean = false,
        val isBannerWarning: Boolean = false,
        val onSelected: (context: Context) -> Unit = {}
    )

    /**
     * loginUrl is the address read by onLocalPasskeyButtonClicked. showButton only controls
     * visibility, and onClick is bound to this view model in setOrganization.
     */
    data class LocalPasskeyModel(
        val loginUrl: String,
        val showButton: Boolean,
        val onClick: () -> Unit,
    )

    /**
     * imageSource is nullable here, but setOrganization always fills it through a fallback chain
     * that ends with a local drawable.
     */
    data class LoginFeatureModel(
        val imageSource: IImageDataSource?,
        val name: String,
        val onSelected: (context: Context) -> Unit
    )

    /**
     * buttonColor and textColor are null when the method has no hex color or when
     * colorFromHexOrNull rejects it.
     */
    data class LoginMethodModel(
        val imageSource: IImageDataSource,
        val name: String,
        val onSelected: (context: Context) -> Unit,
        val buttonColor: Color?,
        val textColor: Color?
    )

    /**
     * Result of the latest username lookup: UNKNOWN before any lookup or after a failed one,
     * EPIC_ID when the central service claims the username, LOCAL when the username belongs to the
     * organization itself.
     */
    private enum class UsernameStatus {
        UNKNOWN,
        EPIC_ID,
        LOCAL
    }

    companion object {
        /**
         * Turns each displayed login method into a LoginMethodModel whose tap hands the method's
         * uri to PreloginDeeplinkManager. Every displayed method must have a uri; a null one
         * throws NullPointerException at the !! below.
         */
        private fun getLoginMethods(context: Context, org: OrganizationLogin): List<LoginMethodModel> {
            return getLoginMethodsToDisplay(org).map { lm ->
                val uri = lm.uri!!
                LoginMethodModel(
                    // A method without an icon URL gets the built-in icon (loginMethodIcon).
                    imageSource = lm.getIcon(context) ?: IImageDataSource { null },
                    name = lm.name ?: "",
                    onSelected = { ctx -> PreloginDeeplinkManager.handleDeeplink(ctx, org, uri) },
                    buttonColor = lm.buttonColorHex?.let { it.colorFromHexOrNull() },
                    textColor = lm.textColorHex?.let { it.colorFromHexOrNull() }
                )
            }
        }

        /**
         * Drops the methods that SsoUtils.shouldHideLoginMethod flags and keeps the order of
         * org.loginMethods for the rest.
         */
        fun getLoginMethodsToDisplay(org: OrganizationLogin): List<LoginMethod> {
            return org.loginMethods.filter { buttonData ->
                !SsoUtils.shouldHideLoginMethod(buttonData)
            }
        }
    }

    /**
     * Set only by setOrganization. Every action that needs the organization returns early or
     * passes null while this is unset.
     */
    private var organization: OrganizationLogin? = null
    /**
     * The copy read from the phonebook entry in setOrganization. Only the NoPasskeysError path
     * writes it back, and onLocalPasskeyButtonClicked reads its passkeyState.
     */
    private var storedMyChartCentralLoginInfo: MyChartCentralLoginInfo? = null
    /**
     * Computed in setOrganization. It decides whether "forgot login information" opens account
     * recovery directly or shows the choice dialog.
     */
    private var useUnifiedAccountRecovery = false
    /**
     * Reset to UNKNOWN by each setOrganization call, then set by the lookup in
     * onContinueButtonSelected and by the choice in the central-failure dialog. canChangeModes,
     * handleChangeMode and onCredentialLoginSelected read it.
     */
    private var usernameStatus: UsernameStatus = UsernameStatus.UNKNOWN
    /**
     * Working copy of the central login info for this session. The lookup, passkey and OIDC steps
     * change its username, passkeyState and centralOIDCData, and credential and passkey login read
     * them.
     */
    private var tempMyChartCentralLoginInfo: MyChartCentralLoginInfo = MyChartCentralLoginInfo()

    private val _uiState: MutableStateFlow<State> = MutableStateFlow(State())
    val uiState: StateFlow<State> = _uiState.asStateFlow()

    private val universalLoginAuditTracker = UniversalLoginReportingServiceAPI.UniversalLoginAuditTracker()

    /**
     * Decides from the current mode whether the UI offers a mode switch. A null organization
     * always gives false. For example, in UsernamePassword mode with no other login methods and no
     * primary passkey button the result is false. In Local mode the result is true only after the
     * lookup marked the username EPIC_ID.
     */
    private fun canChangeModes(organization: OrganizationLogin?, context: Context): Boolean =
        if (organization == null) {
            false
        } else {
            // OneField counts as usable when the organization has other login methods or the
            // primary passkey button is shown. That is why setOrganization sets
            // showPrimaryPasskeyButton before it calls setLoginMode.
            val canLoginWithOneField = organization.areOtherLoginMethodsAvailable(context) || uiState.value.showPrimaryPasskeyButton
            val canLoginWithUsernamePassword = organization.phonebookEntry?.isUsernamePasswordLoginEnabled() ?: false
            when (uiState.value.loginMode) {
                is LoginMode.EpicID -> canLoginWithUsernamePassword && !uiState.value.isMyChartCentral
                is LoginMode.HideAll -> false
                is LoginMode.Local -> usernameStatus == UsernameStatus.EPIC_ID
                is LoginMode.OneField -> canLoginWithOneField
                is LoginMode.Secondary -> canLoginWithUsernamePassword || uiState.value.isLiveOnMyChartCentral
                is LoginMode.UsernamePassword -> canLoginWithOneField
            }
        }

    /**
     * Builds the callbacks the UI calls. Callbacks that need an Activity or FragmentManager do
     * nothing when that argument is null: continue needs fragmentManager, passkey needs activity,
     * and the help, passcode and remove-organization calls return early inside their own methods.
     */
    fun createActions(activity: Activity?, fragmentManager: FragmentManager?, onBiometricLoginSelected: () -> Unit): Actions {
        return Actions(
            ::handleChangeMode,
            { context -> launchSignUp(context, true) },
            ::launchSignUp,
            onBiometricLoginSelected,
            ::onBackPressed,
            { context -> fragmentManager?.let { onContinueButtonSelected(activity, it) } },
            ::onEditPasskeyIdentifierSelected,
            ::onEditUsernameFieldSelected,
            ::onCredentialLoginSelected,
            ::onForgotEpicIDPassword,
            ::onForgotUsernameSelected,
            ::onForgotPasswordSelected,
            ::onForgotLoginInformationSelected,
            ::onForgotLoginInformationDismissed,
            { onNeedHelpSelected(fragmentManager) },
            { context -> onPasscodeSelected(context, fragmentManager) },
            { activity?.let { onPasskeySelected(it) } },
            { context, orgName -> onRemoveOrgSelected(context, fragmentManager, orgName) },
            ::setPassword,
            ::setUsername
        )
    }

    /**
     * Moves to the next login mode when the user asks to switch. EpicID goes to Local, Local goes
     * to EpicID, OneField goes to Secondary, UsernamePassword goes to Secondary, and Secondary
     * goes to OneField when the organization is live on central, otherwise to UsernamePassword.
     * Where no target applies, the organization's default mode is restored instead.
     */
    fun handleChangeMode(context: Context) {
        val canLoginWithOneField = organization?.areOtherLoginMethodsAvailable(context) == true || uiState.value.showPrimaryPasskeyButton
        val canLoginWithUsernamePassword = organization?.phonebookEntry?.isUsernamePasswordLoginEnabled() == true
        val canChange = canChangeModes(organization, context)
        val nextMode: LoginMode?

        _uiState.update { currentState -> currentState.copy(canChangeModes = canChange) }
        if (!canChange) return

        // uiState.value is read again here. It is the state just written, so loginMode is still
        // the mode from before the switch.
        when (uiState.value.loginMode) {
            is LoginMode.EpicID -> {
                nextMode = LoginMode.Local
                val url = organization?.phonebookEntry?.url ?: ""
                universalLoginAuditTracker.logUsernameInsteadButtonClick(url)
            }
            is LoginMode.HideAll -> {
                // HideAll has no next mode. resetLoginMode refreshes the secondary methods and
                // restores the organization's default mode, and no accessibility focus is set.
                resetLoginMode(context)
                return
            }
            is LoginMode.Local -> {
                if (usernameStatus == UsernameStatus.LOCAL) {
                    nextMode = LoginMode.Local
                } else {
                    nextMode = LoginMode.EpicID
                    val url = organization?.phonebookEntry?.url ?: ""
                    universalLoginAuditTracker.logUseEpicIDInsteadButtonClick(url)
                }
            }
            is LoginMode.OneField -> {
                if (canLoginWithOneField) {
                    nextMode = LoginMode.Secondary
                } else {
                    resetLoginMode(context)
                    return
                }
            }
            is LoginMode.Secondary -> {
                // Being live on central wins over username/password. For example, a live
                // organization with username/password enabled still goes from Secondary to
                // OneField.
                nextMode = if (uiState.value.isLiveOnMyChartCentral) {
                    LoginMode.OneField
                } else if (canLoginWithUsernamePassword) {
                    LoginMode.UsernamePassword
                } else {
                    resetLoginMode(context)
                    return
                }
            }
            is LoginMode.UsernamePassword -> {
                nextMode = LoginMode.Secondary
            }
        }

        // After the switch, accessibility focus goes to the username field for OneField or
        // UsernamePassword, and to the secondary login section for Secondary. EpicID and Local set
        // no focus target.
        nextMode?.let { newLoginMode ->
            setLoginMode(context, newLoginMode)
            if (newLoginMode is LoginMode.OneField || newLoginMode is LoginMode.UsernamePassword) {
                setUsernameAccessibilityFocused()
            } else if (newLoginMode is LoginMode.Secondary) {
                setSecondaryLoginAccessibilityFocused()
            }
        }
    }

    /**
     * Starts the host's sign-up workflow. It returns quietly if the organization, the hosting
     * application, or the needed phonebook entry is missing. With forCentral, both the phonebook
     * entry and the theme come from the organization's central entry instead of its own.
     */
    fun launchSignUp(context: Context, forCentral: Boolean = false) {
        val organization = organization ?: return
        val authenticationAPI = IAuthenticationComponentHostingApplication.getInstance() ?: return
        var phonebookEntry = organization.phonebookEntry ?: return
        var loginTheme: LoginTheme = organization.getLoginTheme(context)
        if (forCentral) {
            phonebookEntry = organization.getMyChartCentralPhonebookEntry() ?: return
            loginTheme = LoginTheme(context, phonebookEntry)
        }
        val linkParameters = hashMapOf<String, String>()

        // True only when the OIDC-provider prelogin feature is reported available. A null
        // preloginFeatures gives false.
        val orgLoginSupportsUSIDEntryWithOIDC =
            if (organization.preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_ID_VERIFICATION_OPENID_PROVIDER_CONFIGURED) == true)
                true else false

        // Only these two flags are ever added, each as the string "true". The map is empty for a
        // plain local sign-up on an organization without the OIDC feature.
        if (forCentral) {
            linkParameters["learnMore"] = "true"
        }

        if (orgLoginSupportsUSIDEntryWithOIDC) {
            linkParameters["withOIDC"] = "true"
        }

        authenticationAPI.launchSignUpWorkflow(context, phonebookEntry, loginTheme, linkParameters)
    }

    /**
     * Back only applies in EpicID and Local modes, where it returns to OneField. In every other
     * mode it returns before logging or changing state.
     */
    fun onBackPressed(context: Context) {
        val nextMode =
            if (uiState.value.loginMode == LoginMode.EpicID) {
                LoginMode.OneField
            } else if (uiState.value.loginMode == LoginMode.Local) {
                LoginMode.OneField
            } else {
                return
            }
        
        if (uiState.value.loginMode == LoginMode.EpicID) {
            val url = organization?.phonebookEntry?.url ?: ""
            universalLoginAuditTracker.logCentralBackButtonClick(url)
        } else if (uiState.value.loginMode == LoginMode.Local) {
            val url = organization?.phonebookEntry?.url ?: ""
            universalLoginAuditTracker.logLocalBackButtonClick(url)
        }

        // Clears the password so a value typed for one account is not carried back to the username
        // step.
        _uiState.update { currentState -> currentState.copy(password = "") }
        setLoginMode(context, nextMode)
        setUsernameAccessibilityFocused()
    }

    /**
     * Validates the username, then routes it. Text that EmailRegex accepts goes to the central
     * prelogin lookup, and any other non-blank text goes straight to Local mode. A null activity
     * ends the call before anything is trimmed.
     */
    fun onContinueButtonSelected(activity: Activity?, fragmentManager: FragmentManager) {
        if (activity == null) return
        // Stores the trimmed username through setUsername. That call is ignored while loading or
        // verifying, and in EpicID or Local mode unless the organization is central.
        setUsername(uiState.value.username.trim(), uiState.value.loginMode)

        if (uiState.value.username.isBlank()) {
            val usernameIdentifierLabel = uiState.value.usernameLabel.ifBlank { activity.getString(R.string.wp_login_username) }
            showEmptyFieldToast(activity,usernameIdentifierLabel)
            return
        }

        if (EmailRegex.matches(uiState.value.username!!)) {
            // Turns on the loading flag, which also disables all buttons through
            // disableAllButtons. Every path through the callbacks below clears it again.
            _uiState.update { currentState -> currentState.copy(usernameServiceLoading = true) }

            // Creates three separate PKCE pairs for state, code verifier and nonce. Only the
            // challenges go to the lookup; the verifiers are kept until
            // runCentralCloudIdPAuthorization stores them in centralOIDCData.
            val statePair = PkceGenerator.createPair()
            val verifierPair = PkceGenerator.createPair()
            val noncePair = PkceGenerator.createPair()
            val url = organization?.phonebookEntry?.url ?: ""

            val request = MyChartCentralPreloginServiceAPI.getCentralPreloginInfo(
                url,
                uiState.value.username,
                statePair.challenge,
                noncePair.challenge,
                verifierPair.challenge,
                { response ->
                    if (response == null) {
                        // A null response counts as a failure at the organization's own server,
                        // not at central, so the generic server-error alert is shown.
                        _uiState.update { currentState -> currentState.copy(usernameServiceLoading = false) }
                        onQueryFailedAtCustomer(activity, fragmentManager, null)
                    } else {
                        val responseStatus = response.responseStatus
                        // only statuses 10 and 200 are successful lookups
                        if (responseStatus != 10 && responseStatus != 200) {
                            usernameStatus = UsernameStatus.UNKNOWN
                            _uiState.update { currentState -> currentState.copy(usernameServiceLoading = false) }
                            onQueryFailedAtCentral(activity, fragmentManager)
                        } else if (response.shouldRedirectToCentral) {
                            usernameStatus = UsernameStatus.EPIC_ID
                            // myChartCentralUsername is taken from the username that was sent, and
                            // loading stops before the OIDC or passkey step begins.
                            _uiState.update { currentState ->
                                currentState.copy(
                                    myChartCentralUsername = uiState.value.username,
                                    usernameServiceLoading = false
                                )
                            }
                            // When the confirmed username differs from the working copy's, the
                            // passkey state is reset to NONE, so passkey buttons left over from
                            // another account are not shown.
                            if (tempMyChartCentralLoginInfo.username != uiState.value.username) {
                                tempMyChartCentralLoginInfo.username = uiState.value.username
                                tempMyChartCentralLoginInfo.passkeyState = MyChartCentralLoginInfo.PasskeyState.NONE
                            }
                            // The secondary passkey button is shown for EXISTS or USED, the
                            // primary one only for USED. For example, EXISTS shows only the
                            // secondary button and NONE shows neither.
                            _uiState.update { currentState ->
                                currentState.copy(
                                    showSecondaryPasskeyButton = tempMyChartCentralLoginInfo.passkeyState != MyChartCentralLoginInfo.PasskeyState.NONE,
                                    showPrimaryPasskeyButton = tempMyChartCentralLoginInfo.passkeyState == MyChartCentralLoginInfo.PasskeyState.USED)
                            }
                            val oidcLoginInfo = response.oidcLoginInfo
                            // Only a response with a non-blank request JWT starts the OIDC token
                            // fetch. Otherwise the flow goes straight to the EpicID redirect
                            // handling.
                            if (oidcLoginInfo != null && !oidcLoginInfo.requestJwt.isNullOrBlank()) {
                                runCentralCloudIdPAuthorization(activity, fragmentManager, oidcLoginInfo, verifierPair, statePair, noncePair)
                            } else {
                                onSuccessfulRedirectToEpicID(activity)
                            }
                        } else {
                            usernameStatus = UsernameStatus.LOCAL
                            _uiState.update { currentState -> currentState.copy(usernameServiceLoading = false) }
                            // The central service did not claim the username, so it is treated as
                            // an organization username and the card moves to Local mode for the
                            // password.
                            setLoginMode(activity, LoginMode.Local)
                        }
                    }
                },
                { error ->
                    _uiState.update { currentState -> currentState.copy(usernameServiceLoading = false) }
                    onQueryFailedAtCustomer(activity, fragmentManager, error)
                }
            )

            // The request and its callbacks are only defined above; nothing is sent until run() is
            // called here.
            request.run()
        } else {
            usernameStatus = UsernameStatus.LOCAL
            setLoginMode(activity, LoginMode.Local)
        }
    }

    /**
     * Checks that the username and then the password are not blank, showing a toast that names the
     * first empty field. It then hands everything to LoginHelper.performUsernamePasswordLogin.
     */
    fun onCredentialLoginSelected(context: Context) {
        setUsername(uiState.value.username.trim(), uiState.value.loginMode)

        if (uiState.value.username.isBlank()) {
            val usernameIdentifierLabel = uiState.value.usernameLabel.ifBlank { context.getString(R.string.wp_login_username) }
            showEmptyFieldToast(context, usernameIdentifierLabel)
            return
        }

        if (uiState.value.password.isBlank()) {
            val passwordLabel = uiState.value.passwordLabel.ifBlank { context.getString(R.string.wp_login_password) }
            showEmptyFieldToast(context, passwordLabel)
            return
        }

        // The fifth argument is true only when the organization is live on central, the lookup
        // marked the username EPIC_ID, the mode is EpicID and the organization is not itself
        // central. The save flag is false when no application API is available.
        LoginHelper.performUsernamePasswordLogin(
            organization,
            uiState.value.username,
            uiState.value.password,
            getApplicationAPI()?.isSaveUsernameDisabled() == false,
            uiState.value.isLiveOnMyChartCentral &&
                    usernameStatus == UsernameStatus.EPIC_ID &&
                    (uiState.value.loginMode is LoginMode.EpicID) &&
                    !uiState.value.isMyChartCentral,
            tempMyChartCentralLoginInfo.passkeyState,
            tempMyChartCentralLoginInfo.centralOIDCData
        )
    }

    /**
     * Goes back to OneField and sets triggerUsernameFocusOnAppear for 500 ms before clearing it.
     * The flag works as a short signal, so a later edit can raise it again.
     */
    fun onEditPasskeyIdentifierSelected(context: Context) {
        viewModelScope.launch {
            setLoginMode(context, LoginMode.OneField)
            _uiState.update { it.copy(triggerUsernameFocusOnAppear = true) }
            delay(500)
            _uiState.update { it.copy(triggerUsernameFocusOnAppear = false) }
        }
    }

    /**
     * Logs the same back-button events as onBackPressed, but switches to OneField from any mode
     * and sets no accessibility focus.
     */
    fun onEditUsernameFieldSelected(context: Context) {
        if (uiState.value.loginMode == LoginMode.EpicID) {
            val url = organization?.phonebookEntry?.url ?: ""
            universalLoginAuditTracker.logCentralBackButtonClick(url)
        } else if (uiState.value.loginMode == LoginMode.Local) {
            val url = organization?.phonebookEntry?.url ?: ""
            universalLoginAuditTracker.logLocalBackButtonClick(url)
        }

        // The password is cleared before the mode changes, inside one coroutine so the two updates
        // keep this order.
        viewModelScope.launch {
            _uiState.update { it.copy(password = "") }
            setLoginMode(context, LoginMode.OneField)
        }
    }

    /**
     * Uses the organization's central phonebook entry and a theme built from it, not the
     * organization's own entry. It does nothing when either one is missing.
     */
    fun onForgotEpicIDPassword(context: Context) {
        val organization = organization ?: return
        val phonebookEntry = organization.getMyChartCentralPhonebookEntry() ?: return
        val loginTheme = LoginTheme(context, phonebookEntry)
        authHostingApi?.launchForgotPasswordWorkflow(context, phonebookEntry, loginTheme)
    }

    fun onForgotLoginInformationDismissed() {
        _uiState.update { it.copy(showForgotLoginInformation = false) }
    }

    /**
     * With unified recovery, account recovery opens directly. Otherwise showForgotLoginInformation
     * stays true until onForgotLoginInformationDismissed clears it.
     */
    fun onForgotLoginInformationSelected(context: Context) {
        if (useUnifiedAccountRecovery) {
            onRecoverAccountSelected(context)
        } else {
            _uiState.update { it.copy(showForgotLoginInformation = true) }
        }
    }

    /**
     * Needs both the organization and the hosting API, and returns quietly without either one. It
     * uses the organization's own phonebook entry and theme.
     */
    fun onForgotPasswordSelected(context: Context) {
        val organization = organization ?: return
        val authHostingApi = authHostingApi ?: return
        val phonebookEntry = organization.phonebookEntry
        val loginTheme = organization.getLoginTheme(context)
        authHostingApi.launchForgotPasswordWorkflow(context, phonebookEntry, loginTheme)
    }

    fun onForgotUsernameSelected(context: Context) {
        val organization = organization ?: return
        val authHostingApi = authHostingApi ?: return
        val phonebookEntry = organization.phonebookEntry
        val loginTheme = organization.getLoginTheme(context)
        authHostingApi.launchForgotUsernameWorkflow(context, phonebookEntry, loginTheme)
    }

    /**
     * Shows nothing when the fragment manager is missing or SupportOptionsFragment.getInstance
     * returns null for this organization.
     */
    fun onNeedHelpSelected(fragmentManager: FragmentManager?) {
        val organization = organization ?: return
        fragmentManager ?: return
        val supportOptionsFragment = SupportOptionsFragment.getInstance(organization.orgId, null) ?: return
        supportOptionsFragment.show(fragmentManager, null)
    }

    /**
     * The passcode dialog is tinted with the organization's branded TINT_COLOR, so it matches the
     * login theme.
     */
    fun onPasscodeSelected(context: Context, fragmentManager: FragmentManager?) {
        val organization = organization ?: return
        fragmentManager ?: return
        val loginTheme = organization.getLoginTheme(context)
        val tintColor = loginTheme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
        val passcodeDialogFragment = EnterPasscodeDialogFragment.getInstance(tintColor, organization.orgId)
        passcodeDialogFragment.show(fragmentManager, null)
    }

    /**
     * Tries passkey login. A null loginMode means the user tapped a passkey button: the UI shows
     * verification and failures show a toast. A non-null loginMode comes from
     * onSuccessfulRedirectToEpicID: failures stay silent and the card moves to that mode
     * afterwards, whatever the outcome.
     */
    fun onPasskeySelected(activity: Activity, loginMode: LoginMode? = null) {
        // Central organizations need the passkey prelogin feature, and all other organizations
        // need to be live on central.
        val isPasskeyEnabled = if (uiState.value.isMyChartCentral) {
            organization?.preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED) == true
        } else {
            uiState.value.isLiveOnMyChartCentral
        }

        // Central organizations send no identifier. Other organizations use the username confirmed
        // by the lookup, so a blank working username stops the attempt.
        val username = if (uiState.value.isMyChartCentral) null else tempMyChartCentralLoginInfo.username
        val canContinue = !username.isNullOrBlank() || uiState.value.isMyChartCentral

        if (isPasskeyEnabled && canContinue && (organization != null)) {
            // verifyingPasskey is set up front only for a direct tap. For an automatic attempt it
            // turns on when onFoundPasskeys reports matching passkeys.
            _uiState.update { currentState ->
                currentState.copy(
                    usernameServiceLoading = true,
                    verifyingPasskey = loginMode == null
                )
            }

            viewModelScope.launch {
                // Authentication goes through central only for an organization that is live on
                // central but not central itself. performPasskeyLogin below gets the same
                // condition.
                val authenticateOnEpicID = uiState.value.isLiveOnMyChartCentral && !uiState.value.isMyChartCentral
                val result = LoginHelper.tryPasskeyAuthentication(
                    org = organization,
                    activity = activity,
                    onFoundPasskeys = { loading ->
                        _uiState.update { currentState ->
                            currentState.copy(usernameServiceLoading = false, verifyingPasskey = true)
                        }
                        AccessibilityUtil.announceForAccessibility(activity, activity.getString(R.string.wp_login_verifying_passkey))
                    },
                    loginIdentifier = username,
                    withCentral = authenticateOnEpicID
                )

                when (result) {
                    is PasskeyAuthenticationResult.Success -> {
                        LoginHelper.performPasskeyLogin(
                            organization,
                            result,
                            username,
                            uiState.value.isLiveOnMyChartCentral && !uiState.value.isMyChartCentral,
                            tempMyChartCentralLoginInfo.centralOIDCData
                        )
                        _uiState.update { currentState ->
                            currentState.copy(showSecondaryPasskeyButton = true)
                        }
                    }
                    is PasskeyAuthenticationResult.NoPasskeysError -> {
                        // No passkey exists for this identifier. The working state becomes NONE,
                        // and the stored info is saved back with NONE while keeping its stored
                        // username, so the buttons stay hidden next time too.
                        tempMyChartCentralLoginInfo.passkeyState = MyChartCentralLoginInfo.PasskeyState.NONE

                        storedMyChartCentralLoginInfo?.let {
                            organization?.phonebookEntry?.saveCentralLoginInfo(
                                organization.getMyChartCentralDxoId(),
                                MyChartCentralLoginInfo(username = it.username, passkeyState = MyChartCentralLoginInfo.PasskeyState.NONE)
                            )
                        }

                        _uiState.update { currentState ->
                            currentState.copy(showPrimaryPasskeyButton = false, showSecondaryPasskeyButton = false)
                        }

                        // Secondary mode is left through resetLoginMode once both passkey buttons
                        // are hidden.
                        if (uiState.value.loginMode == LoginMode.Secondary) {
                            resetLoginMode(activity)
                        }
                    }
                    is PasskeyAuthenticationResult.PromptError -> {
                        // A prompt error never lowers USED. Any other state becomes EXISTS: for
                        // example, NONE becomes EXISTS, and USED stays USED.
                        tempMyChartCentralLoginInfo.passkeyState = if (tempMyChartCentralLoginInfo.passkeyState == MyChartCentralLoginInfo.PasskeyState.USED) {
                            MyChartCentralLoginInfo.PasskeyState.USED
                        } else {
                            MyChartCentralLoginInfo.PasskeyState.EXISTS
                        }

                        _uiState.update { currentState ->
                            currentState.copy(showSecondaryPasskeyButton = true)
                        }
                    }
                    is PasskeyAuthenticationResult.NetworkError -> {
                        if (loginMode == null) {
                            Toast.makeText(activity, activity.getString(R.string.wp_login_passkey_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> {
                        if (loginMode == null) {
                            Toast.makeText(activity, activity.getString(R.string.wp_login_passkey_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // Runs after every outcome, so the loading and verifying flags never stay on after
                // the attempt ends.
                _uiState.update { currentState ->
                    currentState.copy(usernameServiceLoading = false, verifyingPasskey = false)
                }

                if (loginMode != null) {
                    setLoginMode(activity, loginMode)
                }
            }
        } else {
            // Passkeys cannot be used here. An automatic attempt still moves to its target mode,
            // and a direct tap shows the passkey error toast.
            if (loginMode != null) {
                setLoginMode(activity, loginMode)
            } else {
                Toast.makeText(activity, activity.getString(R.string.wp_login_passkey_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Needs both the organization and the hosting API, and launches account recovery with the
     * organization's own phonebook entry and theme.
     */
    fun onRecoverAccountSelected(context: Context) {
        val organization = organization ?: return
        val authHostingApi = authHostingApi ?: return
        val phonebookEntry = organization.phonebookEntry
        val loginTheme = organization.getLoginTheme(context)
        authHostingApi.launchAccountRecoveryWorkflow(context, phonebookEntry, loginTheme)
    }

    /**
     * Asks for confirmation before removing the organization. It returns quietly without the
     * organization, the MyChartRef API or a fragment manager.
     */
    fun onRemoveOrgSelected(context: Context, fragmentManager: FragmentManager?, orgName: String) {
        val organization = organization ?: return
        val myChartRefComponentAPI = getMyChartRefAPI() ?: return
        fragmentManager ?: return
        AlertUtil.makeAlert(
            context,
            LoginTheme(),
            context.getString(R.string.wp_login_remove_org_button),
            context.getString(R.string.wp_login_remove_org_confirmation_message, orgName),
            true,
        ).apply {
            setNegativeButton(context.getString(R.string.wp_generic_cancel), null)
            // On confirmation it tells the MyChartRef component first and then broadcasts the
            // favorites-changed action. Cancel only dismisses the dialog.
            setPositiveButton(context.getString(R.string.wp_login_remove_org_button_confirm)) { _, _ ->
                myChartRefComponentAPI.onOrganizationRemovalConfirmed(context, organization.orgId)
                BroadcastManager.sendBroadcastAction(
                    context,
                    "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_CHANGE_FAVORITE_ORGS"
                )
            }
            show(fragmentManager, null)
        }
    }

    /**
     * Refreshes the login methods and the biometric and passcode flags before applying the
     * organization's default mode, so canChangeModes is recomputed against current data.
     */
    fun resetLoginMode(context: Context) {
        recalculateSecondaryLoginMethods(context)
        setLoginMode(context, organization.getLoginMode(context))
    }

    fun scrollToTop() {
        // animateScrollTo needs a MonotonicFrameClock in the coroutine context.
        // AndroidUiDispatcher.Main provides one.
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            uiState.value.scrollState.animateScrollTo(0)
        }
    }

    fun setEditMode(editMode: Boolean) {
        _uiState.update { currentState -> currentState.copy(editMode = editMode) }
    }

    fun setIsSelectedOrganizationCard(isSelected: Boolean) {
        viewModelScope.launch {
            _uiState.update { state -> state.copy(isSelectedOrganizationCard = isSelected) }
        }
    }

    /**
     * The mode must be stored first, because canChangeModes reads uiState.value.loginMode.
     * Computing it before the update would judge the old mode.
     */
    fun setLoginMode(context: Context, loginMode: LoginMode) {
        _uiState.update { currentState -> currentState.copy(loginMode = loginMode) }
        val canChangeModes = canChangeModes(organization, context)
        _uiState.update { currentState -> currentState.copy(canChangeModes = canChangeModes) }
    }

    /**
     * Loads one organization into the card and rebuilds the state. The organization is stored even
     * when the hosting API is missing, but in that case the method returns before touching the UI
     * state or the login mode.
     */
    fun setOrganization(context: Context, organization: OrganizationLogin) {
        this.organization = organization

        val authHostingApi = authHostingApi ?: return

        val preloginFeatures = organization.preloginFeatures
        val phonebookEntry = organization.phonebookEntry

        val infoBannerText = organization.getInfoBannerText(context).orEmpty()
        // A banner exists only when the info text is not blank. Its tap checks hasMoreInfo again
        // at tap time and does nothing if it is false.
        val bannerInfo: BannerInfoModel? = if (infoBannerText.isNotBlank()) {
            val hasMoreInfo = organization.hasMoreInfo()
            val bannerWarning = organization.isBannerWarning()
            BannerInfoModel(
                bannerText = infoBannerText,
                hasMoreInfo = hasMoreInfo,
                isBannerWarning = bannerWarning,
                onSelected = { ctx ->
                    if (organization.hasMoreInfo()) {
                        PreloginDeeplinkManager.handleDeeplink(ctx, organization, organization.moreInfoEpicHttp)
                    }
                }
            )
        } else null

        val loginMethods = getLoginMethods(context, organization)
        val loginFeatures = organization.loginFeatures.map { feature ->
            val updatedFeature = LoginHelper.populateMissingInfo(context, feature)
            LoginFeatureModel(
                imageSource = updatedFeature.getIcon(context) ?: feature.icon ?: LocalImageDataSource(
                    context, R.drawable.wp_circle_with_question_mark
                ),
                name = feature.name ?: "",
                onSelected = { ctx -> PreloginDeeplinkManager.handleDeeplink(ctx, organization, feature.uri ?: "") }
            )
        }

        val isLiveOnMyChartCentral = organization.isLiveOnMyChartCentral()
        val isMyChartCentral = organization.isMyChartCentral()
        var pkState = MyChartCentralLoginInfo.PasskeyState.NONE

        // Unified recovery needs both the combined-recovery prelogin feature and the host
        // reporting standard recovery URLs. A null preloginFeatures gives false.
        useUnifiedAccountRecovery = (organization.preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_COMBINED_RECOVERY) ?: false)
                && authHostingApi.isUsingStandardRecoveryURLs(context, organization.phonebookEntry)
        // Each new organization starts with an unknown username status, so an earlier lookup
        // result does not carry over.
        usernameStatus = UsernameStatus.UNKNOWN
        var username = phonebookEntry.getSavedUsername().orEmpty()
        var centralUsername = ""

        // With saving the username turned off, saved auth data and central login info are wiped, and the
        // username field starts empty.
        if (getApplicationAPI()?.isSaveUsernameDisabled() == true) {
            organization.phonebookEntry.clearAuthData()
            organization.phonebookEntry.saveCentralLoginInfo(organization.getMyChartCentralDxoId(), MyChartCentralLoginInfo())
            username = ""
        }

        // Central info is loaded only for organizations that are central or live on central. For
        // all others the working copy and buttons keep what they had, and pkState stays NONE.
        if (isLiveOnMyChartCentral || isMyChartCentral) {
            storedMyChartCentralLoginInfo = organization.phonebookEntry.getCentralLoginInfo(organization.getMyChartCentralDxoId())

            val loginInfo = storedMyChartCentralLoginInfo
            // The working copy is a separate instance built from the stored fields, so session
            // changes to username or passkeyState do not alter the stored object.
            tempMyChartCentralLoginInfo = loginInfo?.let {
                MyChartCentralLoginInfo(
                    it.username,
                    it.passkeyState,
                    it.memberPhonebookEntry,
                    it.isMyChartCentral
                )
            } ?: MyChartCentralLoginInfo()

            centralUsername = storedMyChartCentralLoginInfo?.username.orEmpty()
            pkState = storedMyChartCentralLoginInfo?.passkeyState ?: MyChartCentralLoginInfo.PasskeyState.NONE

            // The stored central username is used only when no local username was saved. In that
            // case the status is marked EPIC_ID at once, so Local mode can switch back to EpicID
            // without a lookup.
            if (username.isBlank() && storedMyChartCentralLoginInfo?.username?.isNotBlank() == true) {
                username = centralUsername
                usernameStatus = UsernameStatus.EPIC_ID
            }
        }

        val masterLoginUrl = phonebookEntry.getLocalPasskeyLoginUrl().orEmpty()
        // The local passkey button needs the passkey prelogin feature and a non-blank login URL,
        // and is never shown for a central organization.
        val shouldShowLocalPasskeyButton =
            preloginFeatures?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED) == true &&
                    (masterLoginUrl.isNotBlank()) &&
                    !isMyChartCentral

        _uiState.update { currentState ->
            currentState.copy(
                bannerInfo = bannerInfo,
                canLaunchForgotUsernameWorkflow = authHostingApi.canLaunchForgotUsernameWorkflow(context, organization.phonebookEntry),
                canLaunchForgotPasswordWorkflow = authHostingApi.canLaunchForgotPasswordWorkflow(context, organization.phonebookEntry),
                canLaunchSignUp = authHostingApi.canLaunchSignUpWorkflow(organization.phonebookEntry),
                hasBiometricsSetUp = phonebookEntry?.isBiometricLoginAvailable(context) ?: false,
                hasPasscodeSetUp = phonebookEntry?.hasPasscode() ?: false,
                hasSupportOptions = organization.hasSupportOptions(),
                isLiveOnMyChartCentral = isLiveOnMyChartCentral,
                isMyChartCentral = isMyChartCentral,
                loginFeatures = loginFeatures,
                loginMethods = loginMethods,
                myChartBrandName = phonebookEntry?.myChartBrandName.orEmpty(),
                myChartCentralUsername = storedMyChartCentralLoginInfo?.username.orEmpty(),
                orgLogoImageSource = organization.getOrgLogo(context),
                orgName = organization.phonebookEntry?.organizationName.orEmpty(),
                passwordLabel = if (organization.hasCustomPasswordLabel()) organization.getPasswordText(context) else "",
                phonebookEntry = phonebookEntry,
                showPrimaryPasskeyButton =
                    (pkState == MyChartCentralLoginInfo.PasskeyState.USED &&
                            centralUsername.isNotBlank() &&
                            isLiveOnMyChartCentral &&
                            !isMyChartCentral),
                showSecondaryPasskeyButton = (
                        (
                                (pkState == MyChartCentralLoginInfo.PasskeyState.USED ||
                                        pkState == MyChartCentralLoginInfo.PasskeyState.EXISTS) &&
                                        centralUsername.isNotBlank() &&
                                        isLiveOnMyChartCentral
                        )
                                ||
                                (
                                        isMyChartCentral &&
                                                preloginFeatures
                                                    ?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED) == true
                                        )
                        ),
                localPasskeyModel = LocalPasskeyModel(
                    loginUrl = masterLoginUrl,
                    showButton = shouldShowLocalPasskeyButton,
                    onClick = { onLocalPasskeyButtonClicked(context) }
                ),
                username = username,
                usernameLabel = if (organization.hasCustomUsernameLabel()) organization.getUsernameText(context) else ""
            )
        }

        // Set last, after showPrimaryPasskeyButton is stored, because canChangeModes reads that
        // flag when it judges OneField and UsernamePassword.
        setLoginMode(context, organization.getLoginMode(context))
    }

    /**
     * Rebuilds only the login method list and the biometric and passcode flags, so a reset
     * reflects setup done since setOrganization. Nothing happens without an organization.
     */
    private fun recalculateSecondaryLoginMethods(context: Context) {
        val organization = organization ?: return
        val loginMethods = getLoginMethods(context, organization)
        val biometricsConfigured = organization.phonebookEntry?.isBiometricLoginAvailable(context) ?: false
        val passcodeConfigured = organization.phonebookEntry?.hasPasscode() ?: false
        _uiState.update { it.copy(loginMethods = loginMethods, hasBiometricsSetUp = biometricsConfigured, hasPasscodeSetUp = passcodeConfigured) }
    }

    /**
     * Formats the wp_login_empty_field string with the field's label, either the custom one or the
     * default username or password label.
     */
    private fun showEmptyFieldToast(context: Context, fieldName: String) {
        val emptyField = context.getString(R.string.wp_login_empty_field, fieldName)
        ToastUtil.makeText(context, emptyField, Toast.LENGTH_SHORT).show()
    }

    /**
     * transitionModeForAXFocus only marks where focus should move. This code never clears it, so
     * the next transition replaces it.
     */
    private fun setSecondaryLoginAccessibilityFocused() {
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            _uiState.update { it.copy(transitionModeForAXFocus = LoginMode.Secondary) }
        }
    }

    /**
     * UsernamePassword marks the username field as the focus target, even when the new mode is
     * OneField.
     */
    private fun setUsernameAccessibilityFocused() {
        viewModelScope.launch(AndroidUiDispatcher.Main) {
            _uiState.update { it.copy(transitionModeForAXFocus = LoginMode.UsernamePassword) }
        }
    }

    internal fun setPassword(password: String) {
        _uiState.update { currentState -> currentState.copy(password = password) }
    }

    /**
     * The edit is ignored when it comes from a field drawn for a different mode, or while a lookup
     * or passkey check is running. With a null organization the central check below is not true,
     * so the edit is accepted.
     */
    internal fun setUsername(username: String, currentLoginMode: LoginMode) {
        if ((currentLoginMode != uiState.value.loginMode) || uiState.value.usernameServiceLoading || uiState.value.verifyingPasskey) {
            return
        }
        
        // In EpicID and Local modes the username was already confirmed, so it stays fixed unless
        // the organization is itself central.
        if ((uiState.value.loginMode is LoginMode.EpicID || uiState.value.loginMode is LoginMode.Local) && organization?.isMyChartCentral() == false) {
            return
        }
        
        _uiState.update { currentState -> currentState.copy(username = username) }
    }

    /**
     * Explains that the central lookup failed. The wording uses the org name, plus the custom
     * username label when there is one. The positive button continues with the username as an
     * organization username; going back leaves the mode unchanged.
     */
    private fun onQueryFailedAtCentral(context: Context, fragmentManager: FragmentManager) {
        val noEpicIdMessage = if (uiState.value.usernameLabel.isBlank()) {
            context.getString(R.string.wp_login_epic_id_not_available_default, uiState.value.orgName)
        } else {
            context.getString(R.string.wp_login_epic_id_not_available_override, uiState.value.orgName, uiState.value.usernameLabel)
        }

        val useLocalResource = if (uiState.value.usernameLabel.isBlank()) {
            context.getString(R.string.wp_login_use_organization_username_default, uiState.value.orgName)
        } else {
            context.getString(R.string.wp_login_use_organization_username_override, uiState.value.orgName, uiState.value.usernameLabel)
        }

        AlertUtil.makeAlert(context, null, null, noEpicIdMessage, true)
            .apply {
                setNegativeButton(context.getString(R.string.wp_login_generic_go_back)) { dialog, _ ->
                    dialog.dismiss()
                }
                setPositiveButton(useLocalResource) { dialog, _ ->
                    dialog.dismiss()
                    // Proceed as a local username - the username is the same
                    usernameStatus = UsernameStatus.LOCAL
                    setLoginMode(context,LoginMode.Local)
                }
            }
            .show(fragmentManager, null)
    }

    /**
     * A null error or any non-network error gives the generic server-failure message with no
     * title. Only NoNetworkConnectionError gets the no-network title and text.
     */
    private fun onQueryFailedAtCustomer(context: Context, fragmentManager: FragmentManager, error: WebServiceFailedException?) {
        val isNetworkError = error?.type == WebServiceExceptionType.NoNetworkConnectionError
        val noNetworkTitle = if (isNetworkError) context.getString(R.string.wp_login_no_network_title) else null
        val noNetworkMessage = context.getString(
            if (isNetworkError) R.string.wp_login_no_network
            else R.string.wp_generic_failed_servererror
        )

        AlertUtil.makeAlert(context, null, noNetworkTitle, noNetworkMessage, true)
            .apply {
                setOkButton(context, null)
            }
            .show(fragmentManager, null)
    }

    /**
     * Finishes a central redirect. A working passkey state other than NONE means the passkey
     * buttons are already shown, so no automatic attempt is made. Otherwise passkeys are tried
     * first when allowed, using the same rules as onPasskeySelected, and the mode ends as EpicID
     * either way.
     */
    private fun onSuccessfulRedirectToEpicID(activity: Activity) {
        val canUsePasskeys = when {
            tempMyChartCentralLoginInfo.passkeyState != MyChartCentralLoginInfo.PasskeyState.NONE -> false
            uiState.value.isMyChartCentral -> organization?.preloginFeatures
                ?.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED) == true
            else -> uiState.value.isLiveOnMyChartCentral
        }
        
        if (canUsePasskeys) {
            onPasskeySelected(activity, LoginMode.EpicID)
        } else {
            setLoginMode(activity, LoginMode.EpicID)
        }
    }

    /**
     * Fetches the central authorization form for the request JWT. It keeps the form's hidden
     * client_id, response_type, scope and request values, the authorize cookies and the three PKCE
     * verifiers in centralOIDCData, which the later credential and passkey logins read.
     */
    private fun runCentralCloudIdPAuthorization(
        activity: Activity,
        fragmentManager: FragmentManager,
        info: MyChartCentralPreloginServiceAPI.CentralPreloginOIDCInfo,
        centralPkceCodePair: PkceCodes,
        statePkceCodePair: PkceCodes,
        noncePkceCodePair: PkceCodes
    ) {
        MyChartCentralPreloginServiceAPI.getCentralOIDCRequestJwtToken(
            info.authorizationEndpoint,
            info.requestJwt,
            info.clientId,
            info.scope,
            info.responseType
        ).setCompleteListener { htmlData ->
            htmlData?.let {
                val clientId = htmlData.getInputValue("client_id")
                val responseType = htmlData.getInputValue("response_type")
                val scope = htmlData.getInputValue("scope")
                val request = htmlData.getInputValue("request")
                val authorizeCookies = htmlData.cookies

                tempMyChartCentralLoginInfo.centralOIDCData =
                    MyChartCentralLoginInfo.CentralOIDCData(
                        clientId,
                        responseType,
                        scope,
                        request,
                        centralPkceCodePair.verifier,
                        statePkceCodePair.verifier,
                        noncePkceCodePair.verifier,
                        authorizeCookies
                    )
            }
            // Runs even when htmlData is null. In that case centralOIDCData keeps its earlier
            // value and the redirect still goes ahead.
            onSuccessfulRedirectToEpicID(activity)
        }.setErrorListener { error ->
            _uiState.update { state -> state.copy(usernameServiceLoading = false) }
            // A failed token fetch is treated like a central lookup failure: the status goes back
            // to UNKNOWN and the dialog offering the organization username is shown.
            usernameStatus = UsernameStatus.UNKNOWN
            onQueryFailedAtCentral(activity, fragmentManager)
        }.run()
    }

    /**
     * Opens the organization's passkey login page in an auth tab, with a code challenge and the
     * launch parameters added to the URL.
     */
    private fun onLocalPasskeyButtonClicked(context: Context) {
        // Does nothing without a login URL, a launch scheme or an organization ID.
        val url = uiState.value.localPasskeyModel.loginUrl.takeIf { it.isNotBlank() } ?: return
        val applicationAPI = getApplicationAPI()
        val launchScheme = applicationAPI?.getLaunchScheme(context) ?: return
        val orgID = organization?.orgId ?: return
        // shouldShowCentralPasskeyButton is "true" only when the stored passkey state is USED or
        // EXISTS. A missing stored info gives "false".
        val secondaryButtonThemes = setOf(MyChartCentralLoginInfo.PasskeyState.USED, MyChartCentralLoginInfo.PasskeyState.EXISTS)
        var urlBuilder = url.withCodeChallenge()

        val parameters = mapOf(
            "launchScheme" to launchScheme,
            "lang" to LocaleUtil.getCurrentLocale().identifier,
            "orgID" to orgID,
            "shouldShowCentralPasskeyButton" to secondaryButtonThemes.contains(storedMyChartCentralLoginInfo?.passkeyState).toString(),
            "mobile" to "1"
        )
        
        // Blank values are skipped. For example, an empty locale identifier leaves out the lang
        // parameter rather than sending it empty.
        parameters.forEach { (key, value) ->
            if (value.isNotBlank())
                urlBuilder = urlBuilder.appendQueryParam(key, value)
        }
        
        MyChartAuthTabActivity.launch(
            context,
            urlBuilder,
            organization?.getLoginTheme(context),
            true
        )
    }
}
