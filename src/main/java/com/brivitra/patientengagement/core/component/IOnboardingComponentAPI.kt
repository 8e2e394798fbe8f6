/*
 * Declares what an onboarding component must provide: Intents for the onboarding, terms, secondary
 * login and push notification setup screens, storage of consent and document-update instants,
 * control of the positive button and the loading indicator, and Compose rendering of step screens.
 * OnboardingDetails describes one step screen and is passed to OnboardingStepView, and the
 * three-argument OnboardingStepView forwards to the two-argument one. OnboardingStep names the
 * steps and drives the derived properties of OnboardingDetails. The nested listener interfaces
 * report the outcome of an action through separate success and failure callbacks, and only the org
 * terms fetch returns a String payload.
 */
package com.brivitra.patientengagement.core.component

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyControlType

import java.time.ZonedDateTime
import java.util.ArrayList

/**
 * The definition of the Onboarding Component API.
 */
interface IOnboardingComponentAPI : IComponentAPI {

    /**
     * The empty companion object lets extension functions be declared on
     * IOnboardingComponentAPI.Companion and called through the interface name.
     */
    companion object

    /**
     * The parameter type is the concrete ArrayList, so a caller holding a read-only List has to
     * copy it into an ArrayList before passing it.
     */
    fun updateMidLoginOnboardingSteps(steps: ArrayList<OnboardingStep>)

    /**
     * Enable and disable are separate calls that each take a Context, so a caller toggling the
     * button has to pick which one to invoke. It cannot pass a flag.
     */
    fun enablePositiveButton(context: Context)
    fun disablePositiveButton(context: Context)
    /**
     * Each consent and update instant has a getter and setter pair typed ZonedDateTime?, so a
     * stored value can be cleared by passing null. A getter can return null, and callers must
     * handle that.
     */
    fun getLastEulaConsentInstant(): ZonedDateTime?
    fun setLastEulaConsentInstant(value: ZonedDateTime?)
    fun getLastPrivacyPolicyConsentInstant(): ZonedDateTime?
    fun setLastPrivacyPolicyConsentInstant(value: ZonedDateTime?)
    /**
     * The two override instants use the same nullable getter and setter shape as the consent
     * instants above, so null is a legal value in both directions.
     */
    fun getLastEulaUpdateInstantOverride(): ZonedDateTime?
    fun setLastEulaUpdateInstantOverride(value: ZonedDateTime?)
    fun getLastPrivacyPolicyUpdateInstantOverride(): ZonedDateTime?
    fun setLastPrivacyPolicyUpdateInstantOverride(value: ZonedDateTime?)

    /**
     * Unlike the Intent getters below, this one needs a non-null Context and a UserContext.
     */
    fun getDetailedPushNotificationsSetupActivity(context: Context, userContext: UserContext): Intent

    /**
     * These Intent getters accept a null Context but still promise a non-null Intent.
     */
    fun getPushNotificationSetupActivityIntent(context: Context?): Intent
    fun getPreloginOnboardingActivityIntent(context: Context?): Intent
    fun getSecondaryLoginSetupActivityIntent(context: Context?): Intent
    fun getOrgTermsConditionsActivityIntent(context: Context?): Intent
    /**
     * This is a suspend function, so it can only be called from a coroutine or another suspend
     * function. Its result is nullable, so a caller must handle the case where no Intent is
     * returned before starting an activity.
     */
    suspend fun getDocumentUpdateIntentIfRequired(context: Context?): Intent?

    fun showOnboardingLoadingIndicator(context: Context)
    fun hideOnboardingLoadingIndicator(context: Context)

    /**
     * The two callbacks carry no data, so a listener learns only whether enabling succeeded.
     */
    interface IOnEnableBiometricsListener {
        fun onSucceeded()
        fun onFailed()
    }

    /**
     * Only currentStep, onboardingSteps, headerTitle, positiveButtonText, positiveButtonAction and
     * showProgressIndicator are required, and every other property has a default. onboardingSteps
     * is a var, so hasMidLoginStep and currentStepIndex are recomputed on each read. Reassigning
     * it also changes the results of equals and hashCode, so an instance must not be mutated while
     * it is a key in a hash-based collection. For example, with onboardingSteps = [WELCOME,
     * ORG_TERMS_CONDITIONS] and currentStep = ORG_TERMS_CONDITIONS, hasMidLoginStep is true and
     * currentStepIndex is 1.
     */
    class OnboardingDetails(
        val currentStep: OnboardingStep,
        var onboardingSteps: List<OnboardingStep>,
        val headerTitle: String,
        val headerTitleAccessibilityLabel: String? = null,
        val headerImageView: (@Composable (Boolean) -> Unit)? = null,
        @DrawableRes val headerImage: Int? = null,
        val clipHeaderToBottom: Boolean = false,
        val minimalHeader: Boolean = false,
        val bodyCaption: String? = null,
        val bodyCaptionAccessibilityLabel: String? = null,
        val bodyContent: String? = null,
        val bodyContentAccessibilityLabel: String? = null,
        @SuppressLint("ComposableNaming")
        val bodyContentView: (@Composable () -> Unit)? = null,
        val bodyLinkAction: (() -> Unit)? = null,
        @SuppressLint("ComposableNaming")
        val debugContent: (@Composable () -> Unit)? = null,
        val positiveButtonText: String,
        val negativeButtonText: String? = null,
        val isPositiveButtonDisabled: Boolean = false,
        val positiveButtonAction: () -> Unit,
        val negativeButtonAction: (() -> Unit)? = null,
        val backButtonAction: (() -> Unit)? = null,
        val cancelButtonAction: (() -> Unit)? = null,
        val systemBackButtonAction: (() -> Unit)? = null,
        @get:DrawableRes val positiveButtonIcon: Int? = null,
        val isPositiveButtonIconAfterText: Boolean = false,
        val positiveButtonControlTypeOverride: LegacyControlType? = null,
        val negativeButtonPriority: TernaryPriority = TernaryPriority.Tertiary,
        val negativeButtonTone: ButtonTone = ButtonTone.NEUTRAL,
        val showProgressIndicator: Boolean
    ) {

        /**
         * Whether flow has mid-login steps
         */
        val hasMidLoginStep: Boolean
            get() = setOf(
                OnboardingStep.TWO_FACTOR_ENROLLMENT,
                OnboardingStep.REQUIRED_PASSWORD_RESET,
                OnboardingStep.ORG_TERMS_CONDITIONS,
                OnboardingStep.SECONDARY_LOGIN_SETUP,
                OnboardingStep.HOME_PAGE_WELCOME,
                OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP
            ).intersect(onboardingSteps).isNotEmpty()

        /**
         * Position of the current step within the onboarding steps, or -1 if it is not among them
         */
        val currentStepIndex: Int
            get() = onboardingSteps.indexOf(currentStep)

        /**
         * Whether a back button action is set
         */
        val hasBackButtonAction: Boolean
            get() = backButtonAction != null

        /**
         * Whether a cancel button action is set
         */
        val hasCancelButtonAction: Boolean
            get() = cancelButtonAction != null

        // This compares every constructor property in declaration order. The action lambdas and
        // composable lambdas are compared with their own equals, which for lambdas means the same
        // instance. Two details built from separately created but identical lambdas are therefore
        // not equal.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OnboardingDetails) return false

            if (currentStep != other.currentStep) return false
            if (onboardingSteps != other.onboardingSteps) return false
            if (headerTitle != other.headerTitle) return false
            if (headerTitleAccessibilityLabel != other.headerTitleAccessibilityLabel) return false
            if (headerImageView != other.headerImageView) return false
            if (headerImage != other.headerImage) return false
            if (clipHeaderToBottom != other.clipHeaderToBottom) return false
            if (minimalHeader != other.minimalHeader) return false
            if (bodyCaption != other.bodyCaption) return false
            if (bodyCaptionAccessibilityLabel != other.bodyCaptionAccessibilityLabel) return false
            if (bodyContent != other.bodyContent) return false
            if (bodyContentAccessibilityLabel != other.bodyContentAccessibilityLabel) return false
            if (bodyContentView != other.bodyContentView) return false
            if (bodyLinkAction != other.bodyLinkAction) return false
            if (debugContent != other.debugContent) return false
            if (positiveButtonText != other.positiveButtonText) return false
            if (negativeButtonText != other.negativeButtonText) return false
            if (isPositiveButtonDisabled != other.isPositiveButtonDisabled) return false
            if (positiveButtonAction != other.positiveButtonAction) return false
            if (negativeButtonAction != other.negativeButtonAction) return false
            if (backButtonAction != other.backButtonAction) return false
            if (cancelButtonAction != other.cancelButtonAction) return false
            if (systemBackButtonAction != other.systemBackButtonAction) return false
            if (positiveButtonIcon != other.positiveButtonIcon) return false
            if (isPositiveButtonIconAfterText != other.isPositiveButtonIconAfterText) return false
            if (positiveButtonControlTypeOverride != other.positiveButtonControlTypeOverride) return false
            if (negativeButtonPriority != other.negativeButtonPriority) return false
            if (negativeButtonTone != other.negativeButtonTone) return false
            return showProgressIndicator == other.showProgressIndicator
        }

        // This folds every property compared in equals with the usual multiply-by-31 step and
        // counts a null nullable property as 0, so equal instances produce equal hashes. For
        // example, if two instances differ only in showProgressIndicator, the final step adds
        // Boolean hashes of 1231 versus 1237, so the results differ by 6.
        override fun hashCode(): Int {
            var result = currentStep.hashCode()
            result = 31 * result + onboardingSteps.hashCode()
            result = 31 * result + headerTitle.hashCode()
            result = 31 * result + (headerTitleAccessibilityLabel?.hashCode() ?: 0)
            result = 31 * result + (headerImageView?.hashCode() ?: 0)
            result = 31 * result + (headerImage?.hashCode() ?: 0)
            result = 31 * result + clipHeaderToBottom.hashCode()
            result = 31 * result + minimalHeader.hashCode()
            result = 31 * result + (bodyCaption?.hashCode() ?: 0)
            result = 31 * result + (bodyCaptionAccessibilityLabel?.hashCode()
                ?: 0)
            result = 31 * result + (bodyContent?.hashCode() ?: 0)
            result = 31 * result + (bodyContentAccessibilityLabel?.hashCode()
                ?: 0)
            result = 31 * result + (bodyContentView?.hashCode() ?: 0)
            result = 31 * result + (bodyLinkAction?.hashCode() ?: 0)
            result = 31 * result + (debugContent?.hashCode() ?: 0)
            result = 31 * result + positiveButtonText.hashCode()
            result = 31 * result + (negativeButtonText?.hashCode() ?: 0)
            result = 31 * result + isPositiveButtonDisabled.hashCode()
            result = 31 * result + positiveButtonAction.hashCode()
            result = 31 * result + (negativeButtonAction?.hashCode() ?: 0)
            result = 31 * result + (backButtonAction?.hashCode() ?: 0)
            result = 31 * result + (cancelButtonAction?.hashCode() ?: 0)
            result = 31 * result + (systemBackButtonAction?.hashCode() ?: 0)
            result = 31 * result + (positiveButtonIcon?.hashCode() ?: 0)
            result = 31 * result + isPositiveButtonIconAfterText.hashCode()
            result = 31 * result + (positiveButtonControlTypeOverride?.hashCode() ?: 0)
            result = 31 * result + negativeButtonPriority.hashCode()
            result = 31 * result + negativeButtonTone.hashCode()
            result = 31 * result + showProgressIndicator.hashCode()
            return result
        }

        // The output lists every constructor property by name in declaration order. Derived
        // properties such as currentStepIndex are not included.
        override fun toString(): String {
            return "OnboardingDetails(currentStep=$currentStep, onboardingSteps=$onboardingSteps, headerTitle=$headerTitle, headerTitleAccessibilityLabel=$headerTitleAccessibilityLabel, headerImageView=$headerImageView, headerImage=$headerImage, clipHeaderToBottom=$clipHeaderToBottom, minimalHeader=$minimalHeader, bodyCaption=$bodyCaption, bodyCaptionAccessibilityLabel=$bodyCaptionAccessibilityLabel, bodyContent=$bodyContent, bodyContentAccessibilityLabel=$bodyContentAccessibilityLabel, bodyContentView=$bodyContentView, bodyLinkAction=$bodyLinkAction, debugContent=$debugContent, positiveButtonText=$positiveButtonText, negativeButtonText=$negativeButtonText, isPositiveButtonDisabled=$isPositiveButtonDisabled, positiveButtonAction=$positiveButtonAction, negativeButtonAction=$negativeButtonAction, backButtonAction=$backButtonAction, cancelButtonAction=$cancelButtonAction, systemBackButtonAction=$systemBackButtonAction, positiveButtonIcon=$positiveButtonIcon, isPositiveButtonIconAfterText=$isPositiveButtonIconAfterText, positiveButtonControlTypeOverride=$positiveButtonControlTypeOverride, negativeButtonPriority=$negativeButtonPriority, negativeButtonTone=$negativeButtonTone, showProgressIndicator=$showProgressIndicator)"
        }
    }

    // Builds the screen for the given onboarding details; this default ignores interceptSystemBack
    @Composable
    fun OnboardingStepView(
        details: OnboardingDetails,
        windowInsets: WindowInsetsCompat?,
        interceptSystemBack: Boolean
    ) {
        // The interceptSystemBack flag is dropped here, so an implementation that needs it must
        // override this overload.
        OnboardingStepView(details, windowInsets)
    }

    // Builds the screen for the given onboarding details
    @Composable
    fun OnboardingStepView(
        details: OnboardingDetails,
        windowInsets: WindowInsetsCompat?,
    )

    /**
     * Overload taking no window insets.
     */
    @Composable
    fun OnboardingStepView(details: OnboardingDetails)

    /**
     * The required and optional two-factor views take identical parameters. The debug text and
     * debug action are nullable, so either can be absent.
     */
    @Composable
    fun TwoFactorEnrollmentRequiredView(
        linkAction: () -> Unit,
        positiveAction: () -> Unit,
        negativeAction: () -> Unit,
        debugText: String?,
        debugAction: (() -> Unit)?
    )

    /**
     * The parameters are the same as for TwoFactorEnrollmentRequiredView, so a caller can switch
     * between the two views without changing its arguments.
     */
    @Composable
    fun TwoFactorEnrollmentOptionalView(
        linkAction: () -> Unit,
        positiveAction: () -> Unit,
        negativeAction: () -> Unit,
        debugText: String?,
        debugAction: (() -> Unit)?
    )

    /**
     * The ordinal and compareTo values follow declaration order, so inserting or reordering
     * constants shifts them. hasMidLoginStep is true when onboardingSteps contains any of these
     * six: TWO_FACTOR_ENROLLMENT, REQUIRED_PASSWORD_RESET, ORG_TERMS_CONDITIONS,
     * SECONDARY_LOGIN_SETUP, HOME_PAGE_WELCOME or SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP.
     */
    enum class OnboardingStep {
        WELCOME,
        NOTIFICATIONS,
        LOCATION,
        APP_HIBERNATION,
        ORG_SELECTION,
        TWO_FACTOR_ENROLLMENT,
        REQUIRED_PASSWORD_RESET,
        ORG_TERMS_CONDITIONS,
        SECONDARY_LOGIN_SETUP,
        HOME_PAGE_WELCOME,
        SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP,
        HEALTH_CONNECT,
        BLE_PERMISSIONS,
        BLE_SCANNING,
        BLE_DEVICE_CONNECTED,
        DETAILED_PUSH_NOTIFICATION_INTRODUCTION,
        DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE;
    }

    /**
     * Accepting the org terms reports only success or failure, with no payload.
     */
    interface IOnAcceptOrgTermsConditionsListener {
        fun onSucceeded()
        fun onFailed()
    }

    /**
     * This is the only listener here whose success callback carries data, passed as a String.
     */
    interface IOnGetOrgTermsConditionsListener {
        fun onSucceeded(data: String)
        fun onFailed()
    }

    /**
     * Deactivation reports success or failure with no details about the outcome.
     */
    interface IOnDeactivateAccountListener {
        fun onSucceeded()
        fun onFailed()
    }
}
