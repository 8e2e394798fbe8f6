/*
 * Shows one onboarding step during secondary login that offers a single login method to set up: a
 * passkey when central passkey login is available, otherwise biometrics when the device supports
 * them, otherwise a passcode. The progress dots come from the launching intent, and the choice of
 * method is made in the composable content. Each method's flow (dialogs, an activity for result,
 * or a coroutine) ends in finishSetup. finishSetup closes the activity only after a success or a
 * skip; on failures it just hides the loading indicator and leaves the step on screen. Success or
 * skip also sends a completion broadcast carrying whether a passkey was created.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingUtil
import kotlinx.coroutines.launch

/**
 * Class to handle setting up login method during secondary login
 */
internal class SecondaryLoginSetupView : CoreActivity() {

    /**
     * Resolved once when the activity is constructed. When it is null, the biometric and passcode
     * paths call finishSetup with failure flags, so the step simply stays on screen.
     */
    private val myChartRefApi: IMyChartRefComponentAPI? = ComponentAPIProvider.getComponentAPI(
        ComponentAPIKey.MyChartRef,
        IMyChartRefComponentAPI::class.java
    )
    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity is started. Only RESULT_OK counts as success; any other result code
     * leaves the step showing so the user can try again or skip. No context is passed because the
     * passcode path never shows the loading indicator.
     */
    private val passcodeLauncher: androidx.activity.result.ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK) return@registerForActivityResult
            finishSetup(true, false, context = null, passkeyCreated = false)
        }

    /**
     * Read once at construction and used only for the brand name inserted into the biometric,
     * passcode and passkey confirmation texts.
     */
    private val organization = ContextProvider.getInstance().organizationContext?.organization
    /**
     * Stays null when the launching intent carries no progress-dots extra; each step configuration
     * then falls back to a one-element list holding SECONDARY_LOGIN_SETUP.
     */
    private var progressDots: List<IOnboardingComponentAPI.OnboardingStep>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read as a plain Serializable and cast to a list of steps; a missing extra
        // gives null.
        progressDots = intent.getSerializableExtraCompat(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            java.io.Serializable::class.java
        ) as List<IOnboardingComponentAPI.OnboardingStep>?
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                setupComposeContent()
            }
        }
    }

    /**
     * Chooses exactly one configuration, in priority order: passkey, then biometrics, then
     * passcode. For example, with passkeys unavailable but a fingerprint sensor enrolled, the
     * biometric texts and fingerprint image are shown. The authentication API is looked up again
     * on every recomposition.
     */
    @Composable
    private fun setupComposeContent() {
        val context = LocalContext.current
        val authenticationApi = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Authentication,
            IAuthenticationComponentAPI::class.java
        )
        val brandName = organization?.myChartBrandName ?: ""
        // A missing authentication API counts as no passkey support. The biometric check below
        // also fails on a null API, so the passcode screen is shown.
        val canUsePasskeys = authenticationApi?.isCentralPasskeyLoginAvailable() ?: false
        if (canUsePasskeys) {
            val details = IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP,
                onboardingSteps = progressDots ?: listOf(IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP),
                headerTitle = context.getString(R.string.wp_onboarding_secondary_passkey),
                headerImage = R.drawable.passkey_hero,
                bodyCaption = context.getString(R.string.wp_onboarding_secondary_passkey_title),
                bodyContent = context.getString(R.string.wp_onboarding_secondary_passkey_content),
                positiveButtonText = context.getString(R.string.wp_onboarding_secondary_passkey_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                positiveButtonAction = { createPasskey(context, brandName) },
                cancelButtonAction = { skipSetup() },
                showProgressIndicator = true
            )
            // All three configurations share the step id, the progress list, the skip button wired
            // to skipSetup and the progress indicator. Only the texts, the image and the positive
            // action differ.
            OnboardingWorkflowStepView(details)
        } else if (authenticationApi?.isBiometricAvailable(context) == true) {
            val details = IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP,
                onboardingSteps = progressDots ?: listOf(IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP),
                headerTitle = context.getString(R.string.wp_onboarding_secondary_biometrics),
                headerImage = R.drawable.fingerprint_on_b,
                bodyCaption = context.getString(R.string.wp_onboarding_secondary_biometrics_title),
                bodyContent = context.getString(R.string.wp_onboarding_secondary_biometrics_content, brandName),
                positiveButtonText = context.getString(R.string.wp_onboarding_secondary_biometrics_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                positiveButtonAction = { showBiometricSetupDialog(context) },
                cancelButtonAction = { skipSetup() },
                showProgressIndicator = true
            )
            OnboardingWorkflowStepView(details)
        } else {
            // All other login types are assigned the defaults of passcode
            val details = IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP,
                onboardingSteps = progressDots ?: listOf(IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP),
                headerTitle = context.getString(R.string.wp_onboarding_secondary_passcode),
                headerImage = R.drawable.phone_with_lock,
                bodyCaption = context.getString(R.string.wp_onboarding_secondary_passcode_title),
                bodyContent = context.getString(R.string.wp_onboarding_secondary_passcode_content, brandName),
                positiveButtonText = context.getString(R.string.wp_onboarding_secondary_passcode_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                positiveButtonAction = { launchSetPasscode(context) },
                cancelButtonAction = { skipSetup() },
                showProgressIndicator = true
            )
            OnboardingWorkflowStepView(details)
        }
    }

    /**
     * This function handles the user skipping login setup
     */
    private fun skipSetup() {
        // A skip counts as completion, so finishSetup broadcasts and closes the activity. No
        // context is passed, so this call hides no loading indicator.
        finishSetup(
            isSetupSuccessful = false,
            didSkipSetup = true,
            context = null,
            passkeyCreated = false
        )
    }

    /**
     * Asks the user to confirm turning on biometric login
     */
    private fun showBiometricSetupDialog(context: Context) {
        // Shown before the confirmation dialog. It is hidden by the cancel listener below, or by
        // finishSetup when enableBiometrics passes its context.
        OnboardingLoadingUtil.showLoadingIndicator(context)

        val biometricDialogTitle = context.getString(R.string.wp_biometric_onboarding_add_title)
        val biometricDialogText = getString(R.string.wp_biometric_onboarding_add_message)
        val alert = AlertUtil.makeAlert(this, ContextProvider.getCurrentTheme(), biometricDialogTitle, biometricDialogText, true)
        alert.setPositiveButton(getString(R.string.wp_biometric_onboarding_new_title)) { _, _ ->
            enableBiometrics(context)
        }
        alert.setNegativeButton(getString(R.string.wp_biometric_onboarding_cancel_title)) { _, _ ->
            skipSetup()
        }
        // Backing out of the dialog only hides the indicator; the step stays visible for another
        // choice.
        alert.setOnCancelListener { _ ->
            OnboardingLoadingUtil.hideLoadingIndicator(context)
        }
        alert.show(supportFragmentManager, null)
    }

    /**
     * Attempts to enable biometric login and reports the outcome
     */
    private fun enableBiometrics(context: Context) {
        // The outcome arrives through the listener. Success finishes with isSetupSuccessful true.
        // Failure shows an error alert, and both its OK button and its cancel path call
        // finishSetup with failure flags. That call only hides the indicator, so the user can
        // retry or skip.
        myChartRefApi?.let {
            it.requestBiometricsEnable(
                object : IOnboardingComponentAPI.IOnEnableBiometricsListener {
                    override fun onSucceeded() {
                        finishSetup(
                            isSetupSuccessful = true,
                            didSkipSetup = false,
                            context = context,
                            passkeyCreated = false
                        )
                    }

                    override fun onFailed() {
                        val organizationTheme = ContextProvider.getInstance().organizationContext?.organization?.theme
                        val alert = AlertUtil.makeAlert(
                            context,
                            organizationTheme,
                            null,
                            context.getString(
                                R.string.wp_onboarding_secondary_biometrics_error
                            ),
                            true
                        )
                        alert.setOkButton(context) { _, _ ->
                            finishSetup(
                                isSetupSuccessful = false,
                                didSkipSetup = false,
                                context = context,
                                passkeyCreated = false
                            )
                        }
                        alert.setOnCancelListener { _ ->
                            finishSetup(
                                isSetupSuccessful = false,
                                didSkipSetup = false,
                                context = context,
                                passkeyCreated = false
                            )
                        }
                        alert.show(supportFragmentManager, "BIO_ERROR_MSG")
                    }
                }
            )
        } ?: run {
            // Without the component API, this behaves like a failed attempt with no error dialog:
            // the indicator is hidden and the step stays open.
            finishSetup(
                isSetupSuccessful = false,
                didSkipSetup = false,
                context = context,
                passkeyCreated = false
            )
        }
    }

    /**
     * The passcode screen comes from the component API and is started through passcodeLauncher,
     * whose callback decides whether setup finished. Without the API, the failure call below
     * changes nothing visible.
     */
    private fun launchSetPasscode(context: Context) {
        myChartRefApi?.let {
            val intent = it.createNewPasscodeIntent(context)
            passcodeLauncher.launch(intent)
        } ?: run {
            finishSetup(
                isSetupSuccessful = false,
                didSkipSetup = false,
                context = null,
                passkeyCreated = false
            )
        }
    }

    /**
     * Creates a passkey and handles the result of the attempt
     */
    private fun createPasskey(context: Context, brandName: String) {
        // A user context is required before a passkey can be created. Without one, setup ends as a
        // failure before any indicator or coroutine starts.
        val application = getApplicationAPI()

        val userContext = application?.getUserContext()
        if (userContext == null) {
            finishSetup(
                isSetupSuccessful = false,
                didSkipSetup = false,
                context = context,
                passkeyCreated = false
            )
            return
        }
        // Runs in the activity's lifecycle scope, so the work is cancelled if the activity is
        // destroyed. The indicator stays up for the whole creation call and is hidden before any
        // result dialog appears.
        lifecycleScope.launch {
            OnboardingLoadingUtil.showLoadingIndicator(context)

            val authenticationApi = getAuthenticationAPI()
            // The activity is passed in as the host for the creation flow. A missing
            // authentication API leaves the result null, which falls to the generic error branch.
            val result = authenticationApi?.createCentralPasskey(activity = this@SecondaryLoginSetupView, userContext = userContext)

            OnboardingLoadingUtil.hideLoadingIndicator(context)

            // SUCCESS shows a confirmation, and either dismissal finishes with passkeyCreated
            // true. AUTH_EXPIRATION shows a timeout message and then treats the step as skipped,
            // so the activity closes with passkeyCreated false. Any other value, including null,
            // shows a generic error.
            when (result) {
                IAuthenticationComponentAPI.PasskeyCreationResult.SUCCESS -> {
                    val organizationTheme = ContextProvider.getInstance().organizationContext?.organization?.theme

                    val alert = AlertUtil.makeAlert(
                        context,
                        organizationTheme,
                        context.getString(R.string.wp_onboarding_secondary_passkey_confirmation_title),
                        context.getString(R.string.wp_onboarding_secondary_passkey_confirmation_content, brandName),
                        true
                    )
                    alert.setOkButton(context) { _, _ ->
                        finishSetup(
                            isSetupSuccessful = true,
                            didSkipSetup = false,
                            context = context,
                            passkeyCreated = true
                        )
                    }
                    alert.setOnCancelListener { _ ->
                        finishSetup(
                            isSetupSuccessful = true,
                            didSkipSetup = false,
                            context = context,
                            passkeyCreated = true
                        )
                    }
                    alert.show(supportFragmentManager, "PASSKEY_SUCCESS_MSG")
                }
                IAuthenticationComponentAPI.PasskeyCreationResult.AUTH_EXPIRATION -> {
                    val organizationTheme = ContextProvider.getInstance().organizationContext?.organization?.theme
                    val alert = AlertUtil.makeAlert(
                        context,
                        organizationTheme,
                        null,
                        context.getString(R.string.wp_onboarding_secondary_passkey_error_timeout),
                        true
                    )
                    alert.setOkButton(context) { _, _ ->
                        skipSetup()
                    }
                    alert.setOnCancelListener { _ ->
                        skipSetup()
                    }
                    alert.show(supportFragmentManager, "PASSKEY_ERROR_MSG")
                }
                else -> {
                    val organizationTheme = ContextProvider.getInstance().organizationContext?.organization?.theme
                    val alert = AlertUtil.makeAlert(
                        context,
                        organizationTheme,
                        null,
                        context.getString(R.string.wp_onboarding_secondary_passkey_error),
                        true
                    )
                    // No OK handler and no cancel listener, so closing this alert leaves the step
                    // open for a retry or a skip.
                    alert.setOkButton(context, null)
                    alert.setOnCancelListener(null)
                    alert.show(supportFragmentManager, "PASSKEY_ERROR_MSG")
                }
            }
        }
    }

    /**
     * Closes the View and passes information about the result of the setup process
     * when setup succeeded or was skipped
     * @param isSetupSuccessful Setup was completed successfully
     * @param didSkipSetup The user chose to skip setup
     * @param context Context used to hide the loading indicator, if any
     * @param passkeyCreated A passkey was created during setup
     */
    private fun finishSetup(
        isSetupSuccessful: Boolean,
        didSkipSetup: Boolean,
        context: Context?,
        passkeyCreated: Boolean
    ) {
        // Callers that showed the loading indicator pass their context so it is hidden; callers
        // that pass null leave the indicator as it is.
        context?.let {
            OnboardingLoadingUtil.hideLoadingIndicator(it)
        }
        // A failure that was not a skip returns here, so no broadcast is sent and the activity
        // stays open.
        if (!isSetupSuccessful && !didSkipSetup) return
        // Receivers get the workflow-complete flag, which is always true once this point is
        // reached, and whether a passkey was created. A skip therefore reports complete with
        // passkeyCreated false.
        val intent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE")
        intent.putExtra(
            "IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE",
            true
        )
        intent.putExtra(
            "IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_PASSKEY_CREATED",
            passkeyCreated
        )
        BroadcastManager.sendBroadcast(this, intent)
        // Returns the intent that launched this activity as the result data, with result code
        // 10000, to the caller.
        setResult(
            10000,
            this.intent
        )
        // Closes the activity only after both the broadcast and the result have been set.
        finish()
    }
}
