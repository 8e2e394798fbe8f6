/*
 * Shows one organization's login card and routes the login choices made on it. The card is built
 * in Compose, themed per organization. The organization is found by the org id stored in the
 * fragment arguments and looked up in an activity-scoped login model. It is then pushed into a
 * fragment-scoped view model, whose UI state drives the card. Biometric, passcode, SSO-result,
 * deeplink and extension login requests end in LoginHelper calls or view-model mode changes. The
 * arguments must be set through getInstance before onCreate, because every lookup depends on the
 * org id.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData.PreLoginLoginOption
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.authentication.login.utilities.SsoUtils
import com.brivitra.patientengagement.authentication.login.views.OrganizationCard
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.button.ProvidePETheme
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralLoginInfo
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.ToastUtil

class OrganizationCardFragment : Fragment(), EnterPasscodeDialogFragment.IPasscodeListener {
    /**
     * Scoped to this fragment, so each card keeps its own UI state and login mode.
     */
    internal val viewModel: OrganizationCardViewModel by viewModels()
    /**
     * Owned by the activity, so every card fragment in that activity shares this one login model
     * and its organization list.
     */
    private val loginModel: LoginLiveModel by viewModels(ownerProducer = { requireActivity() })

    /**
     * Set when a biometric prompt is requested after the state is saved, and consumed once in
     * onResume.
     */
    private var hasPendingBiometricPrompt = false

    /**
     * Looked up again on each access, and null when the id does not match a known organization;
     * callers return early on null.
     */
    private val organization
        get() = loginModel.getOrganization(orgId)

    /**
     * Empty when the arguments or the key are missing, which makes the organization lookup fail.
     */
    val orgId: String
        get() = arguments?.getString(KEY_ORG_ID) ?: ""

    /**
     * Forwards organization updates from the login model into the view model, and skips them while
     * the fragment has no context.
     */
    private val organizationUpdateListener =
        IOrganizationUpdateListener { org ->
            context?.also {
                viewModel.setOrganization(it, org)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an organization no listener is registered and no state is set, and onCreateView
        // then also returns null.
        val org = organization ?: return
        val ctx = context ?: return
        loginModel.addListener(org, organizationUpdateListener)
        viewModel.setOrganization(ctx, org)

        // Passcode dialogs attached later, including ones restored after recreation, get this
        // fragment as their listener, so their results reach onPasscodeSuccess and
        // onPasscodeOutOfAttempts.
        childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is EnterPasscodeDialogFragment) {
                fragment.setOnPasscodeListener(this)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val ctx = context ?: return null
        val org = organization ?: return null

        // An organization without a login theme yields no view at all.
        val theme = org.getLoginTheme(ctx) ?: return null

        return ComposeView(ctx).apply {
            setContent {
                // Each emission of uiState recomposes the card.
                val state by viewModel.uiState.collectAsState()

                // Biometric selection is routed back to this fragment, because the prompt needs
                // the fragment as its host.
                val actions = viewModel.createActions(
                    activity = activity,
                    fragmentManager = childFragmentManager,
                    onBiometricLoginSelected = { onBiometricsSelected() },
                )

                ProvidePETheme(theme) {
                    OrganizationCard(
                        state = state,
                        actions = actions,
                    )
                }
            }
        }
    }

    private fun onBiometricsSelected() {
        // Once the state is saved the prompt is deferred until onResume.
        if (isStateSaved) {
            hasPendingBiometricPrompt = true
            return
        }
        val org = organization ?: return
        // The callbacks below run against the organization captured here, not a fresh lookup.
        BiometricUtils.showBiometricPrompt(
            this,
            org.phonebookEntry.myChartBrandName,
            object : BiometricUtils.IOnBiometricLogin {
                override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {
                    val app = IAuthenticationComponentHostingApplication.getInstance() ?: return
                    val cryptoObject = result.cryptoObject
                    // Without a crypto object there is no cipher to decrypt the stored token, so
                    // this is handled the same as changed biometrics.
                    if (cryptoObject == null) {
                        onBiometricsChanged()
                        return
                    }
                    val orgId = org.orgId
                    // The username and the token are both read for this org id, and the token is
                    // decrypted with the authenticated cipher; the final true differs from the
                    // passcode path, which passes false.
                    val username = app.getDeviceTokenLoginUsername(orgId)
                    val token =
                        app.getDeviceBiometricLoginToken(orgId, cryptoObject.cipher)
                    LoginHelper.performDeviceTokenLogin(org, username, token, true)
                }

                override fun onFailure() {
                    val ctx = context ?: return
                    val dialog = AlertUtil.makeAlert(
                        ctx, null, null, resources.getString(
                            R.string.wp_login_biometric_unknown_error
                        ), true
                    )
                    dialog.setOkButton(ctx, null)
                    dialog.show(childFragmentManager, null)
                }

                override fun onBiometricsChanged() = onBiometricsError(
                    R.string.wp_login_new_alert_biometric_changed_error
                )

                override fun onPermanentLockout() = onBiometricsError(
                    R.string.wp_login_alert_biometric_permanent_lockout
                )

                override fun onMaxAttempts() = onBiometricsError(
                    R.string.wp_login_alert_biometric_max_attempts_error
                )

                // Shared error path: it refreshes the org's login availability, shows the message,
                // and resets the login mode so the card leaves the biometric flow.
                private fun onBiometricsError(@StringRes messageResource: Int) {
                    val ctx = context ?: return
                    val api = getMyChartRefAPI() ?: return
                    api.initializeLoginAvailabilityForOrg(ctx, org.orgId)
                    val dialog = AlertUtil.makeAlert(
                        ctx, null, null, resources.getString(messageResource), true
                    )
                    dialog.setOkButton(ctx, null)
                    dialog.show(childFragmentManager, null)
                    viewModel.resetLoginMode(ctx)
                }
            },
            org.orgId
        )
    }

    private fun handlePreLoginDeeplink(uri: String) {
        // Passes the current lookup result, which may be null.
        PreloginDeeplinkManager.handleDeeplink(requireActivity(), organization, uri)
    }

    fun performSAMLLogin(intent: Intent?) {
        intent ?: return
        val org = organization ?: return
        // The extras come from the SSO login result intent.
        val orgId = intent.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_ORG_ID")
        val username =
            intent.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_USERNAME")
        val lucyToken =
            intent.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_LUCY_TOKEN")
        val oauthAuthorizationCode =
            intent.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_OAUTH_TOKEN")
        val codeVerifier =
            intent.getStringExtra("SSOLoginActivity#EXTRA_SSO_LOGIN_CODE_VERIFIER")

        // A result for another organization, or one with no org id, is ignored, so only the
        // matching card acts on it; the match ignores case.
        if (orgId.isNullOrBlank() || !org.orgId.equals(
                orgId,
                ignoreCase = true
            )
        ) {
            return
        }

        // A non-blank token wins over an OAuth code; when both are blank, nothing happens.
        if (!lucyToken.isNullOrBlank()) {
            LoginHelper.performTokenLogin(
                org,
                username,
                lucyToken,
                false,
                codeVerifier
            )
        } else if (!oauthAuthorizationCode.isNullOrBlank()) {
            LoginHelper.performOAuthCodeLogin(
                org,
                oauthAuthorizationCode,
                codeVerifier
            )
        }
    }

    /**
     * The organization is looked up again here, and the passcode flag is false where the biometric
     * path passes true.
     */
    override fun onPasscodeSuccess(username: String?, token: String?) =
        LoginHelper.performDeviceTokenLogin(organization, username, token, false)

    /**
     * Once the passcode tries run out, the user is told and the card returns to its default login
     * mode.
     */
    override fun onPasscodeOutOfAttempts() {
        val ctx = context ?: return
        val dialog = AlertUtil.makeAlert(
            ctx, null, null, resources.getString(
                R.string.wp_login_alert_passcode_wrong_no_more_tries
            ), true
        )
        dialog.setOkButton(ctx, null)
        dialog.show(childFragmentManager, null)
        viewModel.resetLoginMode(ctx)
    }

    /**
     * Each option acts only if the organization supports it, and OpenLogin has no effect.
     */
    fun onHandlePreLoginExtensibilityLogin(loginOption: PreLoginLoginOption) {
        val org = organization ?: return
        val ctx = context ?: return
        when (loginOption) {
            is PreLoginLoginOption.Passcode -> {
                if (org.phonebookEntry.hasPasscode()) {
                    viewModel.onPasscodeSelected(ctx, childFragmentManager)
                }
            }
            is PreLoginLoginOption.Biometric -> {
                if (org.phonebookEntry.isBiometricLoginAvailable(ctx)) {
                    onBiometricsSelected()
                }
            }
            is PreLoginLoginOption.CustomLogin -> {
                // User provided custom login.
                val loginMethodMatch = org.getLoginMethodMatch(loginOption.methodUri)
                // An unmatched method URI is ignored.
                if (loginMethodMatch != null) {
                    handlePreLoginDeeplink(loginMethodMatch.uri)
                }
            }
            is PreLoginLoginOption.UsernamePassword -> {
                // Enter Credentials
                if (org.phonebookEntry.isUsernamePasswordLoginEnabled()) {
                    // The first true check decides the mode: a MyChartCentral org gets EpicID, an
                    // org live on MyChartCentral gets OneField, and any other gets
                    // UsernamePassword.
                    viewModel.setLoginMode(
                        ctx,
                        when {
                            org.isMyChartCentral() -> LoginMode.EpicID
                            org.isLiveOnMyChartCentral() -> LoginMode.OneField
                            else -> LoginMode.UsernamePassword
                        }
                    )
                }
            }
            is PreLoginLoginOption.OpenLogin -> {
                // Open Login
            }
        }
    }

    fun toggleEditMode(editMode: Boolean) = viewModel.setEditMode(editMode)
    fun setIsSelectedOrganizationCard(isSelected: Boolean) =
        viewModel.setIsSelectedOrganizationCard(isSelected)

    fun scrollToTop() = viewModel.scrollToTop()

    /**
     * The flag is cleared before the replay, so each deferred request shows the prompt at most
     * once.
     */
    override fun onResume() {
        super.onResume()
        if (hasPendingBiometricPrompt) {
            hasPendingBiometricPrompt = false
            onBiometricsSelected()
        }
    }

    /**
     * Returns a URI only when exactly one login method is displayed and its URI is for internal
     * SAML or OIDC login. For example, two displayed methods give null, and one external method
     * also gives null.
     */
    private fun selectLoginMethodUri(org: OrganizationLogin): String? {
        val loginMethods = OrganizationCardViewModel.getLoginMethodsToDisplay(org)
        if (loginMethods.size != 1) return null

        val loginMethod = loginMethods.first()
        return loginMethod.uri!!.takeIf {
            SsoUtils.isUriForInternalSamlLogin(it) ||
                SsoUtils.isUriForInternalOidcLogin(it)
        }
    }

    /**
     * Starts the most preferred login the organization allows; the first matching branch below
     * wins.
     */
    fun autoStartLogin(
        org: OrganizationLogin,
        showLoginToAccessFeatureToast: Boolean,
        tryAllCentralPasskeys: Boolean
    ) {
        val phonebookEntry = org.phonebookEntry ?: return
        val context = context ?: return
        val activity = activity

        // With tryAllCentralPasskeys true, EXISTS or USED qualifies; with it false, only USED
        // does. For example, state EXISTS with the flag false skips the passkey branch.
        val shouldStartPasskeyLogin =
            (if (tryAllCentralPasskeys) setOf(
                MyChartCentralLoginInfo.PasskeyState.EXISTS,
                MyChartCentralLoginInfo.PasskeyState.USED
            ) else setOf(
                MyChartCentralLoginInfo.PasskeyState.USED
            )).contains(org.myChartCentralPasskeyState)

        when {
            // The passkey login needs an activity, so with no activity the checks fall through to
            // biometrics.
            shouldStartPasskeyLogin && activity != null -> {
                // Start passkey login
                viewModel.onPasskeySelected(activity)
            }
            phonebookEntry.isBiometricLoginAvailable(context) -> {
                onBiometricsSelected()
            }
            phonebookEntry.hasPasscode() -> {
                viewModel.onPasscodeSelected(context, childFragmentManager)
            }
            // When username/password login is disabled and no single internal SSO method exists,
            // nothing starts and no toast is shown.
            !phonebookEntry.isUsernamePasswordLoginEnabled() -> {
                selectLoginMethodUri(org)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { loginMethodUri -> handlePreLoginDeeplink(loginMethodUri) }
            }
            // Reached only when username/password login is enabled and no quicker method applies.
            showLoginToAccessFeatureToast -> {
                // Tell the user to log in to reach the requested feature.
                ToastUtil.makeText(
                    context,
                    R.string.wp_login_deep_link_prompt_message,
                    0
                ).show()
            }
        }
    }

    fun launchSignUp() {
        val ctx = context ?: return
        viewModel.launchSignUp(ctx)
    }

    /**
     * Resets the login mode only from a Secondary mode, unless the caller forces it.
     */
    fun onLoginMethodsChanged(forceRecalculate: Boolean = false) {
        val ctx = context ?: return
        if (viewModel.uiState.value.loginMode !is LoginMode.Secondary && !forceRecalculate) {
            return
        }
        viewModel.resetLoginMode(ctx)
    }

    companion object {
        private const val KEY_FIRST_ORG = "First_Org"
        const val KEY_ORG_ID = "Org_Id"

        /**
         * Only the org id and the first-org flag go into the arguments, so they survive
         * recreation; the organization itself is looked up again each time from the shared login
         * model.
         */
        @JvmStatic
        fun getInstance(
            org: OrganizationLogin,
            isFirstOrg: Boolean
        ) = OrganizationCardFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_ORG_ID, org.orgId)
                putBoolean(KEY_FIRST_ORG, isFirstOrg)
            }
        }
    }
}
