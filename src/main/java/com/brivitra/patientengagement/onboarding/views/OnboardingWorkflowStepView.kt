/*
 * Turns OnboardingDetails into one onboarding step screen by filling CapturedWorkflowDetails and
 * passing it to CapturedWorkflowView. The header, body and button slots are lambdas that choose
 * between custom views from the details and default views. The home page welcome step gets its own
 * button layout. Each button layout keeps loading and enabled flags in remembered Compose state.
 * Broadcast receivers registered in a DisposableEffect update those flags, and the disposable
 * objects the effects return unregister the same receivers when the view leaves composition.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.IntentFilter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.ButtonIconPlacement
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ClipHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingEnablePositiveButtonReceiver
import com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorReceiver

/**
 * Shows a single onboarding workflow step using Compose.
 */
@Composable
fun OnboardingWorkflowStepView(
    details: OnboardingDetails,
    insetsData: WindowInsetsCompat? = null,
    interceptSystemBack: Boolean = true
) {
    // The title and its accessibility label become the workflow's activity title.
    val headerTitle = details.headerTitle
    val headerTitleAccessibilityLabel = details.headerTitleAccessibilityLabel
    
    // With minimalHeader the header slot is null. Otherwise the Boolean that CapturedWorkflowView
    // passes to the lambda is forwarded unchanged as isPageGroupController.
    val headerContent: (@Composable (Boolean) -> Unit)? = if (details.minimalHeader) {
        null
    } else {
        { isVisible ->
            onboardingStepHeaderContent(details, isVisible)
        }
    }
    
    // Null unless showProgressIndicator is set; see createProgressDotDetails.
    val progressDetails = createProgressDotDetails(details)
    
    // The cancel and back buttons show only when their has-action flags are set. The system back
    // action is passed separately, and interceptSystemBack defaults to true.
    CapturedWorkflowView(
        details = CapturedWorkflowDetails(
            activityTitle = headerTitle,
            activityTitleAccessibilityLabel = headerTitleAccessibilityLabel,
            headerImageContent = headerContent,
            bodyContent = { onboardingStepTopContent(details) },
            buttonContent = { onboardingStepBottomContent(details) },
            progressDots = progressDetails,
            showCancelButton = details.hasCancelButtonAction,
            onCancelButtonPressed = details.cancelButtonAction,
            showBackButton = details.hasBackButtonAction,
            onBackButtonPressed = details.backButtonAction,
            onSystemBackButtonPressed = details.systemBackButtonAction
        ),
        windowInsets = insetsData,
        interceptSystemBack = interceptSystemBack
    )
}

/**
 * Creates the header content for the onboarding step.
 */
@Composable
private fun onboardingStepHeaderContent(
    details: OnboardingDetails,
    isPageGroupController: Boolean
) {
    // headerImage is checked before headerImageView, so a set image id wins over a custom view.
    val headerImageId = details.headerImage
    val headerImageView = details.headerImageView
    val shouldClipHeaderImage = details.clipHeaderToBottom
    
    // If neither an image id nor a header view is set, the header slot draws nothing.
    when {
        headerImageId != null -> {
            // Only the clipped variant gets the isPageGroupController flag; the basic image view
            // ignores it.
            if (!shouldClipHeaderImage) {
                BasicHeaderImageView(headerImageId)
            } else {
                ClipHeaderImageView(headerImageId, isPageGroupController)
            }
        }
        headerImageView != null -> {
            headerImageView(isPageGroupController)
        }
    }
}

/**
 * Creates the top content for the onboarding step.
 */
@Composable
private fun onboardingStepTopContent(details: OnboardingDetails) {
    // Debug content, when present, is drawn above the body.
    details.debugContent?.invoke()
    
    // A custom body replaces the default body text
    if (details.bodyContentView != null) {
        // A custom body view also drops the default body's two-factor link, because that link is
        // only added through GetBodyContent.
        details.bodyContentView?.invoke()
    } else {
        GetBodyContent(details)
    }
}

/**
 * Creates the bottom content for the onboarding step.
 */
@Composable
private fun onboardingStepBottomContent(details: OnboardingDetails) {
    GetButtonContent(details)
}

/**
 * Creates the button content based on the step type.
 */
@Composable
private fun GetButtonContent(details: OnboardingDetails) {
    // Only HOME_PAGE_WELCOME uses the home page layout; every other step uses
    // OnboardingButtonsView.
    if (details.currentStep == OnboardingStep.HOME_PAGE_WELCOME) {
        HomePageOnboardingButtonsView(details)
    } else {
        OnboardingButtonsView(details)
    }
}

/**
 * Creates the onboarding buttons view for most steps.
 */
@Composable
private fun OnboardingButtonsView(details: OnboardingDetails) {
    // One loading flag is shared by the positive and negative buttons, so both show loading
    // together.
    val isVideoLoading = remember { mutableStateOf(false) }
    
    // Set up receivers
    val loadingIndicatorReceiver = lazy {
        OnboardingLoadingIndicatorReceiver(isVideoLoading)
    }
    val loadingIndicatorFilter = lazy {
        OnboardingLoadingIndicatorReceiver.createIntentFilter()
    }
    // Starts as the inverse of isPositiveButtonDisabled. For example, true gives a disabled button
    // until the receiver changes the state. Because remember has no key, later changes to details
    // do not reset it.
    val isPositiveButtonEnabled = remember {
        mutableStateOf(!details.isPositiveButtonDisabled)
    }
    val enablePositiveButtonReceiver = lazy {
        OnboardingEnablePositiveButtonReceiver(isPositiveButtonEnabled)
    }
    val enablePositiveButtonFilter = lazy {
        OnboardingEnablePositiveButtonReceiver.createIntentFilter()
    }

    val context = LocalContext.current
    // The constant key makes the effect run once on entering composition and dispose once on
    // leaving.
    DisposableEffect(true) {
        // Register receivers
        BroadcastManager.registerReceiver(
            context,
            loadingIndicatorReceiver.value,
            loadingIndicatorFilter.value
        )
        // The second receiver drives isPositiveButtonEnabled, which only the positive button
        // reads.
        BroadcastManager.registerReceiver(
            context,
            enablePositiveButtonReceiver.value,
            enablePositiveButtonFilter.value
        )
        
        // Returning the already-evaluated receiver instances means unregistration targets exactly
        // the objects registered above.
        ButtonReceiversDisposable(context, loadingIndicatorReceiver.value, enablePositiveButtonReceiver.value)
    }
    
    // Create button specs
    CoreButtonSet(direction = CoreButtonSetLayoutDirection.Vertical) {
        // Positive button (main action)
        StandardButton(
            text = details.positiveButtonText,
            testTag = "onboardingStep_positiveAction",
            onPress = details.positiveButtonAction,
            icon = details.positiveButtonIcon?.let {
                // An icon spec is built only when positiveButtonIcon is non-null; otherwise no
                // icon is passed.
                CoreButtonImageSpec.drawable(it)
            },
            priority = TernaryPriority.Primary,
            iconPlacement = if (details.isPositiveButtonIconAfterText) {
                // isPositiveButtonIconAfterText set gives End; unset gives Start.
                ButtonIconPlacement.End
            } else {
                ButtonIconPlacement.Start
            },
            isLoading = isVideoLoading.value,
            isEnabled = isPositiveButtonEnabled.value
        )
        
        // Negative button (cancel/skip)
        if (details.negativeButtonAction != null) {
            // This button appears only when negativeButtonAction is non-null. A null text becomes
            // an empty string. It has no enabled flag of its own.
            StandardButton(
                text = details.negativeButtonText ?: "",
                testTag = "onboardingStep_negativeAction",
                onPress = details.negativeButtonAction,
                priority = details.negativeButtonPriority,
                isLoading = isVideoLoading.value
            )
        }
    }
}

/**
 * Creates the onboarding buttons view for the home page welcome step.
 */
@Composable
private fun HomePageOnboardingButtonsView(details: OnboardingDetails) {
    // Set to true when the watch video button is pressed and cleared by the receiver. While it is
    // true, the Next button is disabled and the watch video button shows as busy.
    val isWatchVideoLoading = remember { mutableStateOf(false) }
    val context = LocalContext.current
    
    // Clears the loading state once the video has finished loading
    DisposableEffect(Unit) {
        // Receiver and filter are built inside the effect, so registration and later
        // unregistration use the same instance.
        val receiver = WatchVideoLoadingDoneReceiver(isWatchVideoLoading)
        val filter = IntentFilter("com.brivitra.patientengagement.homepage.onboarding.WATCH_VIDEO_LOADING_DONE")
        BroadcastManager.registerReceiver(context, receiver, filter)
        
        // The returned object unregisters this receiver when the effect is disposed.
        WatchVideoReceiverDisposable(context, receiver)
    }
    
    // Horizontal padding of 16 dp and vertical padding of 8 dp wrap the whole button area.
    Column(
        modifier = Modifier.padding(horizontal = 16.dp).padding(vertical = 8.dp)
    ) {
        // Watch video button at top
        details.bodyLinkAction?.let { watchVideoAction ->
            WatchVideoButton(
                isBusy = isWatchVideoLoading.value,
                onButtonClickListener = {
                    isWatchVideoLoading.value = true
                    watchVideoAction()
                }
            )
            // The spacer exists only alongside the watch video button, which needs a non-null
            // bodyLinkAction.
            Spacer(Modifier.padding(vertical = 4.dp))
        }
        
        // Main action buttons
        CoreButtonSet {
            // Back button (negative action)
            if (details.negativeButtonAction != null && details.hasBackButtonAction) {
                // Back appears only when there is both a negative action and hasBackButtonAction;
                // either missing hides it.
                BackButton(details.negativeButtonText, details.negativeButtonAction)
            }
            
            // Next button (positive action)
            NextButton(
                details.positiveButtonText,
                details.positiveButtonAction,
                !isWatchVideoLoading.value
            )
        }
    }
}

/**
 * Creates the Watch Video button.
 */
@Composable
private fun WatchVideoButton(
    isBusy: Boolean = false,
    onButtonClickListener: (() -> Unit)? = null
) {
    // Fills the available width and shows loading while isBusy is true; the label comes from a
    // string resource.
    StandardButton(
        text = stringResource(R.string.wp_core_onboarding_how_to_video),
        testTag = "onboardingStep_watchVideo",
        onPress = onButtonClickListener,
        priority = TernaryPriority.Secondary,
        fillBehavior = ButtonFillBehavior.Fill,
        isLoading = isBusy
    )
}

/**
 * Creates the Back button for the home page welcome step.
 */
@Composable
private fun BackButton(text: String?, onButtonClickListener: (() -> Unit)?) {
    // traversalIndex 2 versus Next's 1 makes accessibility traversal visit Next before Back, even
    // though Back is placed first.
    StandardButton(
        text = text ?: "",
        testTag = "onboardingStep_back",
        onPress = onButtonClickListener,
        priority = TernaryPriority.Secondary,
        modifier = Modifier.semantics { traversalIndex = 2f }
    )
}

/**
 * Creates the Next button for the home page welcome step.
 */
@Composable
private fun NextButton(text: String?, onButtonClickListener: (() -> Unit)?, isEnabled: Boolean = true) {
    // The lowest traversal index of the pair makes this the first button read by accessibility
    // services.
    StandardButton(
        text = text ?: "",
        testTag = "onboardingStep_next",
        onPress = onButtonClickListener,
        priority = TernaryPriority.Primary,
        modifier = Modifier.semantics { traversalIndex = 1f },
        isEnabled = isEnabled
    )
}
/**
 * Adds the "learn more" link for the two-factor enrollment step.
 */
@Composable
private fun twoFactorLearnMoreContent(details: OnboardingDetails) {
    // The link is drawn only on TWO_FACTOR_ENROLLMENT. It reuses bodyLinkAction, the same action
    // the home page step uses for its watch video button.
    if (details.currentStep == OnboardingStep.TWO_FACTOR_ENROLLMENT) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 4 dp padding spacer separates the link from the body text above it.
            Spacer(Modifier.padding(4.dp))
            LinkButton(
                text = stringResource(R.string.wp_onboarding_two_factor_enrollment_onboarding_link),
                testTag = "onboardingStep_twoFactorLearnMore",
                onPress = details.bodyLinkAction
            )
        }
    }
}

/**
 * Composable wrapper for getting the current step's body content.
 */
@Composable
private fun GetBodyContent(details: OnboardingDetails) {
    // Null body text and a null content label fall back to empty strings. additionalContent is
    // always supplied but renders nothing outside the two-factor step.
    BasicBodyView(
        heading = details.bodyCaption,
        headingDescription = details.bodyCaptionAccessibilityLabel,
        contentDescription = details.bodyContentAccessibilityLabel ?: "",
        content = details.bodyContent ?: "",
        additionalContent = { twoFactorLearnMoreContent(details) }
    )
}

/**
 * Creates the progress indicator details.
 */
private fun createProgressDotDetails(details: OnboardingDetails): ProgressDotDetails? {
    // For example, with five onboardingSteps and currentStepIndex 2, the result is dotCount 5 and
    // selectedIndex 2.
    return if (details.showProgressIndicator) {
        ProgressDotDetails(
            selectedIndex = details.currentStepIndex,
            dotCount = details.onboardingSteps.size
        )
    } else {
        // Without showProgressIndicator, CapturedWorkflowView receives null progress details.
        null
    }
}
