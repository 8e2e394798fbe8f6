/*
 * Provides the onboarding component's entry points: Compose step screens, intents that launch the
 * onboarding activities, a check for whether updated legal documents must be shown, and get/set
 * access to the EULA and privacy policy timestamps kept in their repositories. The class holds one
 * piece of state, the mid-login step list. updateMidLoginOnboardingSteps sets it, and it is read
 * by the step views, the two-factor screens and the setup intent builders. Call that method before
 * building those screens or intents, or they see the initial empty list. Loading indicator and
 * button state calls only forward their Context to OnboardingLoadingUtil.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.LinkButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.onboarding.service.ExpirationChecker
import com.brivitra.patientengagement.onboarding.service.OnboardingStatusChecker
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingUtil
import com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView
import com.brivitra.patientengagement.onboarding.views.OnboardingWorkflowStepView
import com.brivitra.patientengagement.onboarding.views.PushNotificationSetUpView
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView

import java.time.ZonedDateTime
import java.util.ArrayList

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class OnboardingComponentAPI : IOnboardingComponentAPI {
    /**
     * Starts as an empty list. updateMidLoginOnboardingSteps swaps in the caller's own list
     * reference, so later changes the caller makes to that list also show up in every screen and
     * intent built from this field.
     */
    private var _midLoginOnboardingSteps: ArrayList<IOnboardingComponentAPI.OnboardingStep> = ArrayList()

    @Composable
    override fun OnboardingStepView(
        details: IOnboardingComponentAPI.OnboardingDetails
    ) {
        // Same as the two-argument overload with no window insets.
        OnboardingStepView(details = details, windowInsets = null)
    }

    /**
     * When the details are flagged as mid-login, this overwrites their step list with the stored
     * one. The change is made on the caller's details object itself, not on a copy, before the
     * object is handed to the workflow view.
     */
    @Composable
    override fun OnboardingStepView(
        details: IOnboardingComponentAPI.OnboardingDetails,
        windowInsets: WindowInsetsCompat?
    ) {
        if (details.hasMidLoginStep) {
            details.onboardingSteps = _midLoginOnboardingSteps
        }
        OnboardingWorkflowStepView(details = details, insetsData = windowInsets)
    }

    /**
     * Applies the same mid-login step substitution as the overload above, then also passes the
     * system back flag on to the workflow view by position.
     */
    @Composable
    override fun OnboardingStepView(
        details: IOnboardingComponentAPI.OnboardingDetails,
        windowInsets: WindowInsetsCompat?,
        interceptSystemBack: Boolean
    ) {
        if (details.hasMidLoginStep) {
            details.onboardingSteps = _midLoginOnboardingSteps
        }
        OnboardingWorkflowStepView(details, windowInsets, interceptSystemBack)
    }

    /**
     * Returns null unless both a label and an action are given, so no debug link is shown from
     * only one of them. The theme colour is read inside the returned lambda. It therefore resolves
     * from LocalPETheme where the content is composed, not at the point this helper is called.
     */
    private fun getDebugContent(debugText: String?, debugAction: (() -> Unit)?):
            (@Composable () -> Unit)? {
        if (debugText == null || debugAction == null) return null

        return {
            LinkButton(
                text = debugText,
                onPress = debugAction,
                testTag = "onboardingComponent_debugAction",
                customColors = LinkButtonCustomColors(
                    text = LocalPETheme.current
                        .getBrandedColor(IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR)
                )
            )
        }
    }

    /**
     * This is the optional two-factor screen: its negative button reads as a skip and keeps its
     * default priority. The required variant below builds the same details except for the negative
     * button's text and priority.
     */
    @Composable
    override fun TwoFactorEnrollmentOptionalView(
        linkAction: () -> Unit,
        positiveAction: () -> Unit,
        negativeAction: () -> Unit,
        debugText: String?,
        debugAction: (() -> Unit)?
    ) {
        // All of the text is resolved from the composition's current context each time this
        // composable runs.
        val applicationContext = LocalContext.current

        val onboardingDetails = IOnboardingComponentAPI.OnboardingDetails(
            IOnboardingComponentAPI.OnboardingStep.TWO_FACTOR_ENROLLMENT,
            _midLoginOnboardingSteps,
            headerTitle = applicationContext.getString(R.string.wp_onboarding_two_factor),
            bodyCaption = applicationContext.getString(R.string.wp_onboarding_two_factor_title),
            bodyContent = applicationContext.getString(R.string.wp_onboarding_two_factor_content),
            headerImage = R.drawable.computer_and_phone_with_lock,
            bodyLinkAction = linkAction,
            debugContent = getDebugContent(debugText, debugAction),
            positiveButtonText = applicationContext.getString(R.string.wp_onboarding_two_factor_positive_button),
            negativeButtonText = applicationContext.getString(R.string.wp_onboarding_skip_button),
            positiveButtonAction = positiveAction,
            negativeButtonAction = negativeAction,
            showProgressIndicator = true
        )

        OnboardingWorkflowStepView(details = onboardingDetails)
    }

    /**
     * This matches the optional screen except for two settings: its own negative button text and
     * Secondary priority for that button.
     */
    @Composable
    override fun TwoFactorEnrollmentRequiredView(
        linkAction: () -> Unit,
        positiveAction: () -> Unit,
        negativeAction: () -> Unit,
        debugText: String?,
        debugAction: (() -> Unit)?
    ) {
        val applicationContext = LocalContext.current
        val onboardingDetails = IOnboardingComponentAPI.OnboardingDetails(
            IOnboardingComponentAPI.OnboardingStep.TWO_FACTOR_ENROLLMENT,
            _midLoginOnboardingSteps,
            headerTitle = applicationContext.getString(R.string.wp_onboarding_two_factor),
            bodyCaption = applicationContext.getString(R.string.wp_onboarding_two_factor_title),
            bodyContent = applicationContext.getString(R.string.wp_onboarding_two_factor_content),
            headerImage = R.drawable.computer_and_phone_with_lock,
            bodyLinkAction = linkAction,
            debugContent = getDebugContent(debugText, debugAction),
            positiveButtonText = applicationContext.getString(R.string.wp_onboarding_two_factor_positive_button),
            negativeButtonText = applicationContext.getString(R.string.wp_onboarding_two_factor_negative_button),
            negativeButtonPriority = TernaryPriority.Secondary,
            positiveButtonAction = positiveAction,
            negativeButtonAction = negativeAction,
            showProgressIndicator = true
        )
        OnboardingWorkflowStepView(details = onboardingDetails)
    }

    /**
     * These four methods keep no state here. Each one passes the given context straight to
     * OnboardingLoadingUtil, which finds the indicator or button to change.
     */
    override fun hideOnboardingLoadingIndicator(context: Context) {
        OnboardingLoadingUtil.hideLoadingIndicator(context)
    }

    override fun disablePositiveButton(context: Context) {
        OnboardingLoadingUtil.disablePositiveButton(context)
    }

    override fun enablePositiveButton(context: Context) {
        OnboardingLoadingUtil.enablePositiveButton(context)
    }

    override fun showOnboardingLoadingIndicator(context: Context) {
        OnboardingLoadingUtil.showLoadingIndicator(context)
    }

    override fun getDetailedPushNotificationsSetupActivity(
        context: Context,
        userContext: UserContext
    ): Intent {
        return DetailedPushNotificationsOnboardingActivity.createIntent(
            context = context,
            userContext = userContext
        )
    }

    /**
     * Returns null when no document update screen should be shown. Otherwise it returns an intent
     * whose mode reflects which documents changed.
     */
    override suspend fun getDocumentUpdateIntentIfRequired(context: Context?): Intent? =
        coroutineScope {
            // If the application API is null, the comparison with true is false, so the method
            // goes on to the next check instead of returning early.
            if (getApplicationAPI()?.isSelfSubmittedApp() == true) {
                return@coroutineScope null
            }

            // Until the pre-login onboarding has been viewed, document update should not show
            if (getMyChartRefAPI()?.hasUserViewedPreLoginOnboarding(context) == false) {
                // A null reference API gives a comparison that is not equal to false, so a missing
                // API does not block the document check.
                return@coroutineScope null
            }

            // Both checks start at the same time inside this scope. If either one throws, the
            // scope cancels the other and rethrows the error to the caller.
            val isEulaUpdated = async { ExpirationChecker.shouldRefresh() }
            val isPrivacyPolicyUpdated =
                async { OnboardingStatusChecker.shouldShowPrompt() }

            // Awaiting a Deferred that has already finished returns its stored result, so the
            // repeated awaits below do not run either check again. Example: EULA true and privacy
            // false make the first branch false, and the second branch picks Eula mode.
            return@coroutineScope when {
                isEulaUpdated.await() && isPrivacyPolicyUpdated.await() ->
                    DocumentUpdateActivity.getIntent(
                        context = context,
                        documentUpdateMode = DocumentUpdateActivity.DocumentUpdateMode.Both
                    )
                isEulaUpdated.await() ->
                    DocumentUpdateActivity.getIntent(
                        context = context,
                        documentUpdateMode = DocumentUpdateActivity.DocumentUpdateMode.Eula
                    )
                isPrivacyPolicyUpdated.await() ->
                    DocumentUpdateActivity.getIntent(
                        context = context,
                        documentUpdateMode = DocumentUpdateActivity.DocumentUpdateMode.PrivacyPolicy
                    )
                else -> null
            }
        }

    /**
     * Unlike the three builders below, this intent carries no step list extra.
     */
    override fun getPreloginOnboardingActivityIntent(context: Context?): Intent {
        return Intent(context, PreLoginOnboardingActivity::class.java)
    }

    /**
     * The same extra key string is used by all three setup intents. A receiving screen must read
     * the step list under exactly this key.
     */
    override fun getSecondaryLoginSetupActivityIntent(context: Context?): Intent {
        // The stored step list is attached as it stands when this method is called. An empty list
        // is attached if no steps were ever set.
        val intent = Intent(context, SecondaryLoginSetupView::class.java)
        intent.putExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            _midLoginOnboardingSteps
        )
        return intent
    }

    override fun getPushNotificationSetupActivityIntent(context: Context?): Intent {
        val intent = Intent(context, PushNotificationSetUpView::class.java)
        intent.putExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            _midLoginOnboardingSteps
        )
        return intent
    }

    override fun getOrgTermsConditionsActivityIntent(context: Context?): Intent {
        val intent = Intent(context, OrgTermsConditionsView::class.java)
        intent.putExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            _midLoginOnboardingSteps
        )
        return intent
    }

    /**
     * These accessors pass values straight to and from EulaRepository with no checks, and null is
     * passed through unchanged.
     */
    override fun getLastEulaConsentInstant(): ZonedDateTime? {
        return EulaRepository.lastEulaConsentInstant
    }

    override fun setLastEulaConsentInstant(value: ZonedDateTime?) {
        EulaRepository.lastEulaConsentInstant = value
    }

    /**
     * The override value is kept apart from the consent instant. Whatever reads these repository
     * fields decides how the two are combined.
     */
    override fun getLastEulaUpdateInstantOverride(): ZonedDateTime? {
        return EulaRepository.lastEulaUpdateInstantOverride
    }

    override fun setLastEulaUpdateInstantOverride(value: ZonedDateTime?) {
        EulaRepository.lastEulaUpdateInstantOverride = value
    }

    /**
     * These accessors mirror the EULA pair above but use PrivacyPolicyRepository.
     */
    override fun getLastPrivacyPolicyConsentInstant(): ZonedDateTime? {
        return PrivacyPolicyRepository.lastPrivacyPolicyConsentInstant
    }

    override fun setLastPrivacyPolicyConsentInstant(value: ZonedDateTime?) {
        PrivacyPolicyRepository.lastPrivacyPolicyConsentInstant = value
    }

    override fun getLastPrivacyPolicyUpdateInstantOverride(): ZonedDateTime? {
        return PrivacyPolicyRepository.lastPrivacyPolicyUpdateInstantOverride
    }

    override fun setLastPrivacyPolicyUpdateInstantOverride(value: ZonedDateTime?) {
        PrivacyPolicyRepository.lastPrivacyPolicyUpdateInstantOverride = value
    }

    /**
     * This replaces the list reference rather than copying its contents. It only affects screens
     * and intents built after the call, not details or intents made earlier.
     */
    override fun updateMidLoginOnboardingSteps(steps: ArrayList<IOnboardingComponentAPI.OnboardingStep>) {
        this._midLoginOnboardingSteps = steps
    }
}
