/*
 * Builds the Compose card that shows one organization's sign-in choices. The card is driven
 * entirely by an OrganizationCardViewModel.State snapshot, and every tap is reported through the
 * matching Actions callback. OrganizationCard draws a white rounded card inside a vertical scroll.
 * In edit mode the card holds a remove-organization button; otherwise it shows a crossfading login
 * form chosen by loginMode, followed by back, change-mode, help and extra-feature rows. Each
 * private helper maps State fields onto one child composable and wraps the actions that need a
 * Context with the current LocalContext. The only local state is a delayed copy of the back
 * button's visibility; getChangeModeString builds the change-mode link text, and the previews
 * render sample states for each mode.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.ButtonOrientation
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Length in milliseconds of the login-form crossfade, and of the back button's size change in
 * every case except the delayed EpicID appearance. Changing it alters both.
 */
private const val AnimationDuration = 300

/**
 * The organization card showing the login options of an organization.
 *
 * @param state     the current state that controls the OrganizationCardViewModel data
 * @param actions   actions to trigger when buttons on this composable are selected
 */
@Composable
fun OrganizationCard(
    state: OrganizationCardViewModel.State,
    actions: OrganizationCardViewModel.Actions
) {
    // Read here so that the BackHandler callback, which needs a Context, gets the current one.
    val context = LocalContext.current
    // Every use below goes through a safe call, so when no software keyboard controller is
    // provided, hiding the keyboard is simply skipped.
    val keyboardController = LocalSoftwareKeyboardController.current

    // The back button applies only to LoginMode.EpicID and LoginMode.Local; every other mode
    // leaves this false.
    val showBackButton = state.loginMode is LoginMode.EpicID || state.loginMode is LoginMode.Local
    // Even in those two modes the back action is off when isMyChartCentral is true. Example: Local
    // with isMyChartCentral false gives true; the same mode with isMyChartCentral true gives
    // false, which also disables the BackHandler below.
    val showBackButtonTrigger = showBackButton && !state.isMyChartCentral
    // Holds the visibility the back button actually renders with. It starts equal to the trigger,
    // so a card first composed in a back-capable mode shows the button at once. Later changes
    // reach it only through the LaunchedEffect below, which may delay them.
    val showBackButtonState = remember { mutableStateOf(showBackButtonTrigger) }

    // Keyed on editMode, so it reruns whenever edit mode flips. Entering edit mode, or composing
    // while already in it, dismisses the keyboard; leaving edit mode does nothing.
    LaunchedEffect(state.editMode) {
        if (state.editMode) keyboardController?.hide()
    }

    // Keyed on the trigger, so a new value cancels a pending delay and restarts the effect.
    // Turning the button on in EpicID mode first waits 1000 ms, the same length as
    // BackButtonView's fade-in; turning it off, or on in Local mode, applies at once. Example: if
    // the trigger goes true and then false within half a second, the waiting coroutine is
    // cancelled and the state ends false without the button ever showing.
    LaunchedEffect(showBackButtonTrigger) {
        if (showBackButtonTrigger && state.loginMode is LoginMode.EpicID) {
            delay(1000L)
        }
        showBackButtonState.value = showBackButtonTrigger
    }

    // Uses the undelayed trigger, so system back works as soon as a back-capable mode is reached,
    // even during the 1000 ms before the button appears. While disabled, back presses fall through
    // to other back handling.
    BackHandler(enabled = showBackButtonTrigger) { actions.onBackPressed(context) }

    // The scroll state comes from State rather than being remembered here, so the back and
    // change-mode buttons can scroll this same container to the top.
    Column(
        modifier = Modifier
            .verticalScroll(state.scrollState),
        verticalArrangement = Arrangement.Top
    ) {
        // Padding comes before shadow and background, so the 4 dp shadow and the 18 dp rounded
        // white fill both sit inside the 4 dp side and top inset. The shadow precedes the
        // background with the same shape, so it is drawn beneath the fill.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(align = Alignment.Top)
                .padding(horizontal = 4.dp)
                .padding(top = 4.dp)
                .shadow(elevation = 4.dp, shape = RoundedCornerShape(18.dp))
                .background(color = Color.White, shape = RoundedCornerShape(18.dp)),
        ) {

            // traversalIndex values are sorted ascending for screen-reader focus: remove 1, extra
            // features 2, help 4, change mode 5, back 6, login form 7, banner 8, header 9. This
            // header therefore comes after the other indexed parts of the card.
            OrganizationCardHeaderView(
                state = state,
                modifier = Modifier.semantics { traversalIndex = 9f }
            )

            // Shown only when showEpicIDBanner is set; this check does not depend on edit mode, so
            // the banner can also appear above the remove button.
            if (state.showEpicIDBanner) {
                EpicIDLoginBannerView(
                    modifier = Modifier.semantics { traversalIndex = 8f },
                    actions = actions
                )
            }

            // Edit mode replaces the whole login area, including the back, change-mode, help and
            // extra-feature rows, with the single remove button.
            if (state.editMode) {
                RemoveOrganizationButtonView(
                    actions = actions,
                    state = state
                )
            } else {
                // The 8 dp spacing separates the login form from the back button. Both share this
                // column, so the back button's size animation pushes down everything below it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // contentKey decides when a crossfade happens: it runs only when the key
                    // changes. A switch between two modes with the same key reuses the current
                    // content, which recomposes with the new mode. The when is an expression and
                    // must be exhaustive, so every LoginMode maps to one of these four keys.
                    AnimatedContent(
                        modifier = Modifier.fillMaxWidth(),
                        targetState = state.loginMode,
                        transitionSpec = {
                            fadeIn(animationSpec = tween(AnimationDuration)) togetherWith
                                    fadeOut(animationSpec = tween(AnimationDuration))
                        },
                        contentKey = {
                            when (it) {
                                is LoginMode.UsernamePassword -> "UsernamePassword"
                                is LoginMode.Secondary -> "Secondary"
                                is LoginMode.EpicIDContainer -> "EpicID"
                                is LoginMode.HideAll -> "HideAll"
                            }
                        },
                        label = "editMode fade"
                    ) {
                        // Branches on the lambda parameter, the target mode for this content slot,
                        // not on state.loginMode, so during a fade the outgoing slot keeps drawing
                        // its own mode. HideAll draws nothing but still fades the previous form
                        // out.
                        when (it) {
                            is LoginMode.UsernamePassword -> UsernamePasswordContainerView(state, actions)
                            is LoginMode.EpicIDContainer -> EpicIDContainerView(state, actions)
                            is LoginMode.Secondary -> SecondaryLoginContainerView(state, actions)
                            is LoginMode.HideAll -> {  }
                        }
                    }

                    // Passes the possibly delayed visibility, not the raw trigger, so in EpicID
                    // mode the button appears only after the wait set up in OrganizationCard.
                    BackButtonView(state, actions, showBackButtonState.value)
                }

                // Placed outside the inner column, so the gap above it comes from its own 12 dp
                // top padding rather than the 8 dp spacing.
                ChangeModeButtonView(state, actions, state.canChangeModes)

                Spacer(modifier = Modifier.height(8.dp))

                // Help and sign-up buttons each appear only when their own State flag enables
                // them.
                HelpFeaturesView(state, actions)

                Spacer(modifier = Modifier.height(8.dp))

                // With an empty list, only the 8 dp spacer above is left at the bottom of the
                // card.
                if (state.loginFeatures.isNotEmpty()) {
                    ExtraFeaturesView(state)
                }
            }

        }

        // Takes up the remaining space, padded for the on-screen keyboard
        Spacer(modifier = Modifier.fillMaxSize().imePadding())
    }
}

/**
 * Passes the banner model, logo source and brand name to the header. hideBanner follows editMode,
 * so the header's banner is requested hidden whenever the card is in edit mode.
 */
@Composable
private fun OrganizationCardHeaderView(
    state: OrganizationCardViewModel.State,
    modifier: Modifier = Modifier
) {
    OrganizationCardHeader(
        modifier = modifier,
        model = state.bannerInfo,
        source = state.orgLogoImageSource,
        myChartBrandName = state.myChartBrandName,
        hideBanner = state.editMode
    )
}

/**
 * Maps State onto EpicIDContainer for modes in the EpicIDContainer group. Actions that need a
 * Context are wrapped in lambdas that capture the LocalContext read here. transitionModeForAXFocus
 * falls back to loginMode when null, so the container always receives a mode.
 * usernameServiceLoading drives the submitting state, and isSelectedOrganizationCard turns on the
 * shimmer only for the selected card.
 */
@Composable
private fun EpicIDContainerView(state: OrganizationCardViewModel.State, actions: OrganizationCardViewModel.Actions) {
    val context = LocalContext.current
    EpicIDContainer(
        usernameLabel = state.usernameLabel,
        username = state.username,
        setUsername = actions.setUsername,
        passwordLabel = state.passwordLabel,
        password = state.password,
        setPassword = actions.setPassword,
        isPasskeyLoginAvailable = state.showSecondaryPasskeyButton,
        loginMode = state.loginMode,
        onContinueSelected = actions.onContinueSelected,
        onEditSelected = actions.onEditUsernameSelected,
        onLoginSelected = { actions.onCredentialLoginSelected(context) },
        onPasskeySelected = { actions.onPasskeySelected() },
        organizationName = state.orgName,
        isSubmitting = state.usernameServiceLoading,
        transitionModeForAXFocus = state.transitionModeForAXFocus ?: state.loginMode,
        triggerUsernameFocusOnAppear = state.triggerUsernameFocusOnAppear,
        showForgotUsername = state.canLaunchForgotUsernameWorkflow,
        showForgotPassword = state.canLaunchForgotPasswordWorkflow,
        showExtraSupport = state.hasSupportOptions,
        isMyChartCentral = state.isMyChartCentral,
        isShimmerEnabled = state.isSelectedOrganizationCard,
        onForgotEpicIDPasswordSelected = actions.onForgotEpicIDPasswordSelected,
        onForgotUsernameSelected = actions.onForgotUsernameSelected,
        onForgotPasswordSelected = actions.onForgotPasswordSelected,
        onForgotLoginInformationSelected = actions.onForgotLoginInformationSelected,
        showForgotLoginInformation = state.showForgotLoginInformation,
        onForgotLoginInformationDismissed = actions.onForgotLoginInformationDismissed,
        onExtraSupportSelected = actions.onNeedHelpSelected,
        isPasskeyVerifying = state.verifyingPasskey,
        scrollState = state.scrollState,
        localPasskeyModel = state.localPasskeyModel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .semantics { traversalIndex = 7f }
    )
}

/**
 * The same kind of mapping for the UsernamePassword group, with 24 dp side padding instead of 12
 * dp. It passes no passkey, shimmer or focus-mode inputs, and the mode it passes is loginMode
 * itself.
 */
@Composable
private fun UsernamePasswordContainerView(state: OrganizationCardViewModel.State, actions: OrganizationCardViewModel.Actions) {
    val context = LocalContext.current
    UsernameAndPasswordContainer(
        usernameLabel = state.usernameLabel,
        username = state.username,
        setUsername = actions.setUsername,
        passwordLabel = state.passwordLabel,
        password = state.password,
        setPassword = actions.setPassword,
        orgName = state.orgName,
        onLoginSelected = { actions.onCredentialLoginSelected(context) },
        mode = state.loginMode,
        showForgotUsername = state.canLaunchForgotUsernameWorkflow,
        showForgotPassword = state.canLaunchForgotPasswordWorkflow,
        showExtraSupport = state.hasSupportOptions,
        onForgotUsernameSelected = actions.onForgotUsernameSelected,
        onForgotPasswordSelected = actions.onForgotPasswordSelected,
        showForgotLoginInformation = state.showForgotLoginInformation,
        onForgotLoginInformationSelected = actions.onForgotLoginInformationSelected,
        onForgotLoginInformationDismissed = actions.onForgotLoginInformationDismissed,
        onExtraSupportSelected = actions.onNeedHelpSelected,
        localPasskeyModel = state.localPasskeyModel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .semantics { traversalIndex = 7f }
    )
}

/**
 * Mapping for the Secondary group. The passkey button needs both showPrimaryPasskeyButton and a
 * non-blank myChartCentralUsername; example: the flag true with a username of spaces gives false.
 * The edit callback ignores its argument and always calls onEditPasskeyIdentifierSelected with the
 * context. mode is transitionModeForAXFocus as is. disableAllButtons turns off every button
 * through buttonsEnabled, and passkeyEnabled follows isSelectedOrganizationCard.
 */
@Composable
private fun SecondaryLoginContainerView(state: OrganizationCardViewModel.State, actions: OrganizationCardViewModel.Actions) {
    val context = LocalContext.current
    SecondaryLoginContainer(
        showBiometric = state.hasBiometricsSetUp,
        showPasscode = state.hasPasscodeSetUp,
        showPasskey = state.showPrimaryPasskeyButton && state.myChartCentralUsername.isNotBlank(),
        onBiometricLoginSelected = actions.onBiometricLoginSelected,
        onEditSelected = { _ -> actions.onEditPasskeyIdentifierSelected(context) },
        onPasscodeLoginSelected = { actions.onPasscodeSelected(context) },
        onPasskeyLoginSelected = { actions.onPasskeySelected() },
        username = state.myChartCentralUsername,
        loginMethods = state.loginMethods,
        mode = state.transitionModeForAXFocus,
        showPasskeyEdit = state.verifyingPasskey,
        passkeyEnabled = state.isSelectedOrganizationCard,
        buttonsEnabled = !state.disableAllButtons,
        modifier = Modifier
            .padding(top = 4.dp)
            .semantics { traversalIndex = 7f }
    )
}

/**
 * showBackButton is the delayed flag from OrganizationCard and is not recomputed here. The EpicID
 * checks below still read state.loginMode directly.
 */
@Composable
private fun BackButtonView(
    state: OrganizationCardViewModel.State,
    actions: OrganizationCardViewModel.Actions,
    showBackButton: Boolean
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // The size change takes 1000 ms when the button is appearing in EpicID mode, the same length
    // as the fade-in, and AnimationDuration otherwise. Example: hiding it in EpicID mode uses 300
    // ms.
    Column(
        modifier = Modifier
            .animateContentSize(
                animationSpec = tween(
                    durationMillis = if (showBackButton && state.loginMode is LoginMode.EpicID) 1000 else AnimationDuration
                )
            )
            .semantics { traversalIndex = 6f }
    ) {
        // Appearing fades in over 1000 ms; disappearing uses a 0 ms fade, so the button vanishes
        // at once while animateContentSize above shrinks the space it leaves.
        AnimatedVisibility(
            visible = showBackButton,
            enter = fadeIn(animationSpec = tween(durationMillis = 1000)),
            exit = fadeOut(animationSpec = tween(durationMillis = 0))
        ) {
            // The 8 dp top gap applies only in EpicID mode, and disableAllButtons disables this
            // button like the other card buttons.
            StandardButton(
                text = stringResource(R.string.wp_core_mychartweb_back),
                testTag = "orgCard_back",
                modifier = Modifier
                    .padding(top = if (state.loginMode is LoginMode.EpicID) 8.dp else 0.dp)
                    .padding(horizontal = 32.dp),
                fillBehavior = ButtonFillBehavior.Fill,
                priority = TernaryPriority.Secondary,
                isEnabled = !state.disableAllButtons
            ) {
                // When AccessibilityUtil reports accessibility enabled, the scroll to the top is
                // launched in a coroutine and not awaited. onBackPressed therefore runs right away
                // while the scroll may still be pending, and the keyboard is hidden after the
                // action.
                if (AccessibilityUtil.isAccessibilityEnabled(context)) {
                    coroutineScope.launch {
                        state.scrollState.scrollTo(0)
                    }
                }
                actions.onBackPressed(context)
                keyboardController?.hide()
            }
        }
    }
}

/**
 * AnimatedVisibility uses its default enter and exit transitions. The link text is built only when
 * canChangeModes is true; while the link is hidden or fading out the text is an empty string, so
 * getChangeModeString is not called for a card that cannot change modes.
 */
@Composable
private fun ChangeModeButtonView(
    state: OrganizationCardViewModel.State,
    actions: OrganizationCardViewModel.Actions,
    canChangeModes: Boolean
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    AnimatedVisibility(
        visible = canChangeModes,
        modifier = Modifier.semantics { traversalIndex = 5f }
    ) {
        LinkButton(
            text = if (canChangeModes) getChangeModeString(
                context = context,
                loginMode = state.loginMode,
                usernameLabel = state.usernameLabel,
                passwordLabel = state.passwordLabel,
                isLiveOnMyChartCentral = state.isLiveOnMyChartCentral,
                orgName = state.orgName
            ) else "",
            testTag = "orgCard_changeMode",
            modifier = Modifier
                .padding(top = 12.dp)
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            isEnabled = !state.disableAllButtons
        ) {
            // Same accessibility scroll as the back button, launched without waiting, after which
            // handleChangeMode runs with the current context.
            if (AccessibilityUtil.isAccessibilityEnabled(context)) {
                coroutineScope.launch {
                    state.scrollState.scrollTo(0)
                }
            }
            actions.handleChangeMode(context)
        }
    }
}

/**
 * The banner's one action calls launchMyChartCentralSignUp with the current context. The caller's
 * modifier, which carries its traversalIndex, is kept, and full width and 12 dp side padding are
 * added after it.
 */
@Composable
private fun EpicIDLoginBannerView(
    actions: OrganizationCardViewModel.Actions,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    EpicIDLoginBanner(
        onSelected = { actions.launchMyChartCentralSignUp(context) },
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
    )
}

/**
 * Passes orgName along with the context, so the handler receives the name of this card's
 * organization.
 */
@Composable
private fun RemoveOrganizationButtonView(
    actions: OrganizationCardViewModel.Actions,
    state: OrganizationCardViewModel.State
) {
    val context = LocalContext.current
    StandardButton(
        text = stringResource(R.string.wp_login_remove_org_button),
        testTag = "orgCard_removeOrg",
        modifier = Modifier
            .padding(horizontal = 24.dp, vertical = 8.dp)
            .semantics { traversalIndex = 1f },
        icon = CoreButtonImageSpec.drawable(
            resourceId = R.drawable.wp_icon_cancel
        ),
        priority = TernaryPriority.Secondary,
        fillBehavior = ButtonFillBehavior.Fill
    ) {
        actions.onRemoveOrgSelected(context, state.orgName)
    }
}

/**
 * A horizontal set of up to two vertical icon buttons: need help when hasSupportOptions is set and
 * sign up when canLaunchSignUp is set. disableAllButtons disables both. Example: hasSupportOptions
 * true with canLaunchSignUp false, as in most previews below, shows only need help.
 */
@Composable
private fun HelpFeaturesView(
    state: OrganizationCardViewModel.State,
    actions: OrganizationCardViewModel.Actions
) {
    val context = LocalContext.current
    CoreButtonSet(
        modifier = Modifier
            .padding(horizontal = 40.dp)
            .padding(top = 8.dp)
            .semantics { traversalIndex = 4f },
        direction = CoreButtonSetLayoutDirection.Horizontal
    ) {
        if (state.hasSupportOptions) {
            StandardButton(
                testTag = "orgCard_needHelp",
                text = stringResource(R.string.wp_login_need_help_button),
                icon = CoreButtonImageSpec.drawable(resourceId = R.drawable.wp_circle_with_question_mark),
                priority = TernaryPriority.Tertiary,
                orientation = ButtonOrientation.Vertical,
                iconSize = 32.dp,
                isEnabled = !state.disableAllButtons
            ) {
                actions.onNeedHelpSelected()
            }
        }

        if (state.canLaunchSignUp) {
            StandardButton(
                testTag = "orgCard_signUp",
                text = stringResource(R.string.wp_login_sign_up),
                icon = CoreButtonImageSpec.drawable(resourceId = R.drawable.wp_person_with_plus),
                priority = TernaryPriority.Tertiary,
                orientation = ButtonOrientation.Vertical,
                iconSize = 32.dp,
                isEnabled = !state.disableAllButtons
            ) {
                actions.launchSignUp(context)
            }
        }
    }
}

/**
 * fillMaxWidth followed by wrapContentWidth lets the container measure at its own width and
 * centers it across the card. disableAllButtons disables its features through isEnabled.
 */
@Composable
private fun ExtraFeaturesView(state: OrganizationCardViewModel.State) {
    ExtraFeaturesContainer(
        loginFeatures = state.loginFeatures,
        isEnabled = !state.disableAllButtons,
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth()
            .semantics { traversalIndex = 2f }
    )
}

/**
 * EpicID mode with isMyChartCentral true, so showBackButtonTrigger is false and neither the back
 * button nor the BackHandler is active. canLaunchSignUp is true, so both help-row buttons show.
 * All actions are no-ops.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithEpicIDLogin() {
    ProvidePreviewTheme {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                orgName = "Sample Organization",
                editMode = false,
                canLaunchSignUp = true,
                canLaunchForgotUsernameWorkflow = true,
                canLaunchForgotPasswordWorkflow = true,
                showForgotLoginInformation = false,
                hasSupportOptions = true,
                loginFeatures = emptyList(),
                bannerInfo = null,
                orgLogoImageSource = null,
                isMyChartCentral = true,
                isSelectedOrganizationCard = true,
                triggerUsernameFocusOnAppear = true,
                usernameLabel = "Account ID",
                username = "",
                passwordLabel = "Password",
                password = "",
                showPrimaryPasskeyButton = false,
                loginMode = LoginMode.EpicID,
                transitionModeForAXFocus = LoginMode.EpicID,
                hasBiometricsSetUp = false,
                hasPasscodeSetUp = false,
                myChartCentralUsername = "someone@example.com",
                loginMethods = emptyList(),
                verifyingPasskey = false,
                usernameServiceLoading = false,
                scrollState = rememberScrollState(),
            ),
            actions = OrganizationCardViewModel.Actions(
                onForgotEpicIDPasswordSelected = { },
                onForgotPasswordSelected = { },
                onForgotUsernameSelected = { },
                onForgotLoginInformationSelected = {},
                onForgotLoginInformationDismissed = {},
                onRemoveOrgSelected = { _, _ -> },
                onNeedHelpSelected = { },
                onBackPressed = { },
                handleChangeMode = { },
                onPasskeySelected = { },
                setUsername = { _, _ -> },
                setPassword = { },
                onBiometricLoginSelected = { },
                onCredentialLoginSelected = { },
                onPasscodeSelected = { },
                onEditPasskeyIdentifierSelected = {},
                onContinueSelected = {},
                launchSignUp = { },
                onEditUsernameSelected = { },
                launchMyChartCentralSignUp = { },
            )
        )
    }
}

/**
 * UsernamePassword mode with transitionModeForAXFocus null; this path never reads that field,
 * since UsernamePasswordContainerView does not pass it. canLaunchSignUp is false, so only need
 * help shows.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithUsernamePasswordLogin() {
    ProvidePreviewTheme {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                orgName = "Sample Organization",
                editMode = false,
                canLaunchSignUp = false,
                canLaunchForgotUsernameWorkflow = true,
                canLaunchForgotPasswordWorkflow = true,
                showForgotLoginInformation = false,
                hasSupportOptions = true,
                loginFeatures = emptyList(),
                bannerInfo = null,
                orgLogoImageSource = null,
                isMyChartCentral = true,
                isSelectedOrganizationCard = true,
                triggerUsernameFocusOnAppear = true,
                usernameLabel = "Account ID",
                username = "",
                passwordLabel = "Password",
                password = "",
                showPrimaryPasskeyButton = false,
                loginMode = LoginMode.UsernamePassword,
                transitionModeForAXFocus = null,
                hasBiometricsSetUp = false,
                hasPasscodeSetUp = false,
                myChartCentralUsername = "someone@example.com",
                loginMethods = emptyList(),
                verifyingPasskey = false,
                usernameServiceLoading = false,
                scrollState = rememberScrollState(),
            ),
            actions = OrganizationCardViewModel.Actions(
                onForgotEpicIDPasswordSelected = { },
                onForgotPasswordSelected = { },
                onForgotUsernameSelected = { },
                onForgotLoginInformationSelected = { },
                onForgotLoginInformationDismissed = { },
                onRemoveOrgSelected = { _, _ -> },
                onNeedHelpSelected = { },
                onBackPressed = { },
                handleChangeMode = { },
                onPasskeySelected = { },
                setUsername = { _, _ -> },
                setPassword = { },
                onBiometricLoginSelected = { },
                onCredentialLoginSelected = { },
                onPasscodeSelected = { },
                onEditPasskeyIdentifierSelected = {},
                onContinueSelected = {},
                launchSignUp = { },
                onEditUsernameSelected = { },
                launchMyChartCentralSignUp = { },
            )
        )
    }
}

/**
 * Secondary mode with biometrics, passcode and showPrimaryPasskeyButton all off, so
 * SecondaryLoginContainer gets all three show flags false despite the non-blank username, and
 * loginMethods is empty.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithSecondaryLogin() {
    ProvidePreviewTheme {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                orgName = "Sample Organization",
                editMode = false,
                canLaunchSignUp = false,
                canLaunchForgotUsernameWorkflow = true,
                canLaunchForgotPasswordWorkflow = true,
                showForgotLoginInformation = false,
                hasSupportOptions = true,
                loginFeatures = emptyList(),
                bannerInfo = null,
                orgLogoImageSource = null,
                isMyChartCentral = true,
                isSelectedOrganizationCard = true,
                triggerUsernameFocusOnAppear = true,
                usernameLabel = "Account ID",
                username = "",
                passwordLabel = "Password",
                password = "",
                showPrimaryPasskeyButton = false,
                loginMode = LoginMode.Secondary,
                transitionModeForAXFocus = LoginMode.Secondary,
                hasBiometricsSetUp = false,
                hasPasscodeSetUp = false,
                myChartCentralUsername = "someone@example.com",
                loginMethods = emptyList(),
                verifyingPasskey = false,
                usernameServiceLoading = false,
                scrollState = rememberScrollState(),
            ),
            actions = OrganizationCardViewModel.Actions(
                onForgotEpicIDPasswordSelected = { },
                onForgotPasswordSelected = { },
                onForgotUsernameSelected = { },
                onForgotLoginInformationSelected = { },
                onForgotLoginInformationDismissed = { },
                onRemoveOrgSelected = { _, _ -> },
                onNeedHelpSelected = { },
                onBackPressed = { },
                handleChangeMode = { },
                onPasskeySelected = { },
                setUsername = { _, _ -> },
                setPassword = { },
                onBiometricLoginSelected = { },
                onCredentialLoginSelected = { },
                onPasscodeSelected = { },
                onEditPasskeyIdentifierSelected = { },
                onContinueSelected = { },
                launchSignUp = { },
                onEditUsernameSelected = { },
                launchMyChartCentralSignUp = { },
            )
        )
    }
}

/**
 * Local mode with isMyChartCentral true, so, as in the EpicID preview, the back button stays
 * hidden. If the change-mode link shows, getChangeModeString returns the Local text.
 * transitionModeForAXFocus is EpicID here while loginMode is Local.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithLocalLogin() {
    ProvidePreviewTheme {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                orgName = "Sample Organization",
                editMode = false,
                canLaunchSignUp = false,
                canLaunchForgotUsernameWorkflow = true,
                canLaunchForgotPasswordWorkflow = true,
                showForgotLoginInformation = false,
                hasSupportOptions = true,
                loginFeatures = emptyList(),
                bannerInfo = null,
                orgLogoImageSource = null,
                isMyChartCentral = true,
                isSelectedOrganizationCard = true,
                triggerUsernameFocusOnAppear = true,
                usernameLabel = "Account ID",
                username = "",
                passwordLabel = "Password",
                password = "",
                showPrimaryPasskeyButton = false,
                loginMode = LoginMode.Local,
                transitionModeForAXFocus = LoginMode.EpicID,
                hasBiometricsSetUp = false,
                hasPasscodeSetUp = false,
                myChartCentralUsername = "someone@example.com",
                loginMethods = emptyList(),
                verifyingPasskey = false,
                usernameServiceLoading = false,
                scrollState = rememberScrollState(),
            ),
            actions = OrganizationCardViewModel.Actions(
                onForgotEpicIDPasswordSelected = { },
                onForgotPasswordSelected = { },
                onForgotUsernameSelected = { },
                onForgotLoginInformationSelected = { },
                onForgotLoginInformationDismissed = { },
                onRemoveOrgSelected = { _, _ -> },
                onNeedHelpSelected = { },
                onBackPressed = { },
                handleChangeMode = { },
                onPasskeySelected = { },
                setUsername = { _, _ -> },
                setPassword = { },
                onBiometricLoginSelected = { },
                onCredentialLoginSelected = { },
                onPasscodeSelected = { },
                onEditPasskeyIdentifierSelected = { },
                onContinueSelected = { },
                launchSignUp = { },
                onEditUsernameSelected = { },
                launchMyChartCentralSignUp = { },
            )
        )
    }
}

/**
 * editMode is true, so the card shows the header with its banner requested hidden, the optional
 * banner and the remove button. The keyboard-hiding effect also runs on first composition.
 * triggerUsernameFocusOnAppear is false here, unlike the other previews.
 */
@Preview
@Composable
fun PreviewOrganizationCardWithRemoveOrg() {
    ProvidePreviewTheme {
        OrganizationCard(
            state = OrganizationCardViewModel.State(
                orgName = "Sample Organization",
                editMode = true,
                canLaunchSignUp = false,
                canLaunchForgotUsernameWorkflow = true,
                canLaunchForgotPasswordWorkflow = true,
                showForgotLoginInformation = false,
                hasSupportOptions = true,
                loginFeatures = emptyList(),
                bannerInfo = null,
                orgLogoImageSource = null,
                isMyChartCentral = true,
                isSelectedOrganizationCard = true,
                triggerUsernameFocusOnAppear = false,
                usernameLabel = "Account ID",
                username = "",
                passwordLabel = "Password",
                password = "",
                showPrimaryPasskeyButton = false,
                loginMode = LoginMode.UsernamePassword,
                transitionModeForAXFocus = LoginMode.UsernamePassword,
                hasBiometricsSetUp = false,
                hasPasscodeSetUp = false,
                myChartCentralUsername = "someone@example.com",
                loginMethods = emptyList(),
                verifyingPasskey = false,
                usernameServiceLoading = false,
                scrollState = rememberScrollState(),
            ),
            actions = OrganizationCardViewModel.Actions(
                onForgotEpicIDPasswordSelected = { },
                onForgotPasswordSelected = { },
                onForgotUsernameSelected = { },
                onForgotLoginInformationSelected = { },
                onForgotLoginInformationDismissed = { },
                onRemoveOrgSelected = { _, _ -> },
                onNeedHelpSelected = { },
                onBackPressed = { },
                handleChangeMode = { },
                onPasskeySelected = { },
                setUsername = { _, _ -> },
                setPassword = { },
                onBiometricLoginSelected = { },
                onCredentialLoginSelected = { },
                onPasscodeSelected = { },
                onEditPasskeyIdentifierSelected = { },
                onContinueSelected = { },
                launchSignUp = { },
                onEditUsernameSelected = { },
                launchMyChartCentralSignUp = { },
            )
        )
    }
}

/**
 * Builds the change-mode link text for the current mode. Modes are matched with equality.
 * UsernamePassword and OneField share one text; any mode not listed, such as HideAll, yields an
 * empty string.
 */
private fun getChangeModeString(
    context: Context,
    loginMode: LoginMode,
    usernameLabel: String,
    passwordLabel: String,
    isLiveOnMyChartCentral: Boolean,
    orgName: String
) : String {
    // username and password here are the field labels, not entered credentials. A blank label is
    // replaced by the generic resource, but the blank checks below still test the original labels
    // to choose between default and override resources.
    val username = if (usernameLabel.isBlank()) context.getString(R.string.wp_login_username)
        else usernameLabel
    val password = if (passwordLabel.isBlank()) context.getString(R.string.wp_login_password)
        else passwordLabel

    return if (loginMode == LoginMode.UsernamePassword) {
        context.getString(R.string.wp_login_use_other_options)
    } else if (loginMode == LoginMode.OneField) {
        context.getString(R.string.wp_login_use_other_options)
    } else if (loginMode == LoginMode.EpicID) {
        // Example: orgName "Sample Organization" with a blank label gives the default resource
        // filled with that name. With label "Account ID", the override resource receives "Sample
        // Organization" and "Account ID".
        if (usernameLabel.isBlank())
            context.getString(R.string.wp_login_use_username_default, orgName)
        else
            context.getString(R.string.wp_login_use_username_override, orgName, username)
    } else if (loginMode == LoginMode.Local) {
        // Local mode has one fixed string with no arguments.
        context.getString(R.string.wp_login_use_epic_id)
    } else if (loginMode == LoginMode.Secondary) {
        // isLiveOnMyChartCentral splits the Secondary mode: when it is true only the username
        // label matters, and when it is false both labels are considered.
        if (isLiveOnMyChartCentral) {
            if (usernameLabel.isBlank())
                context.getString(R.string.wp_login_use_username_or_epic_id_default)
            else context.getString(R.string.wp_login_use_username_or_epic_id_override, username)
        }
        else {
            // The default is used only when both labels are blank; if either is set, the override
            // gets both, with the blank one replaced. Example: usernameLabel "Account ID" with
            // passwordLabel "" passes "Account ID" and the wp_login_password text.
            if (usernameLabel.isBlank() && passwordLabel.isBlank())
                context.getString(R.string.wp_login_use_username_or_password_default)
            else
                context.getString(R.string.wp_login_use_username_or_password_override, username, password)
        }
    } else {
        ""
    }
}
