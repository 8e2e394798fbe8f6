/*
 * Builds the onboarding navigation host, which has a welcome screen and optional EULA and
 * privacy-policy document screens. The view model supplies the two consent states and a
 * background-state flow. That flow is collected once here and passed down as a State. On the
 * welcome screen, checkbox rows either toggle consent directly or open a document screen, where
 * accepting sets consent and pops back. Completing the workflow calls onComplete on each document
 * that is present before calling the caller's callback. Forward navigation slides screens
 * leftward, and going back slides the top screen out to the right while the returning one appears
 * at full opacity.
 */
package com.brivitra.patientengagement.onboarding.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.util.applicationDisplayName
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel.BackgroundState
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel.DocumentConsent
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel.Workflow
import com.brivitra.patientengagement.onboarding.ui.checkbox.EulaCheckboxRow
import com.brivitra.patientengagement.onboarding.ui.checkbox.PrivacyPolicyCheckboxRow

/**
 * Nav host composable for onboarding welcome screens.
 */
@Composable
fun OnboardingWelcomeNavHost(
    workflow: Workflow,
    viewModel: OnboardingWelcomeViewModel = viewModel(
        factory = OnboardingWelcomeViewModel.factory,
        extras = OnboardingWelcomeViewModel.createExtras(workflow)
    ),
    eulaState: DocumentConsent? = viewModel.eulaState,
    privacyState: DocumentConsent? = viewModel.privacyState,
    onWorkflowComplete: () -> Unit
) {
    // rememberNavController keeps one controller and back stack across recompositions, and every
    // destination below shares it for its navigate and popBackStack calls.
    val navController = rememberNavController()
    // The State object is passed down rather than its value, so background changes are read where
    // .value is accessed inside the destinations.
    val welcomeBackgroundState = viewModel.backgroundState.collectAsState()

    NavHost(
        navController = navController,
        startDestination = OnboardingWelcomeScreenRoute,
        enterTransition = { enterSlideTransition() },
        exitTransition = { exitSlideTransition() },
        popEnterTransition = { popEnterFadeTransition() },
        popExitTransition = { popExitSlideTransition() }
    ) {
        registerNavDestinations(
            eulaState = eulaState,
            privacyState = privacyState,
            onWorkflowComplete = onWorkflowComplete,
            welcomeBackgroundState = welcomeBackgroundState,
            navController = navController
        )
    }
}

private fun NavGraphBuilder.registerNavDestinations(
    eulaState: DocumentConsent?,
    privacyState: DocumentConsent?,
    onWorkflowComplete: () -> Unit,
    welcomeBackgroundState: State<BackgroundState>,
    navController: NavHostController
) {
    composable<OnboardingWelcomeScreenRoute> {
        welcomeScreenContent(
            eulaState = eulaState,
            privacyState = privacyState,
            onWorkflowComplete = onWorkflowComplete,
            welcomeBackgroundState = welcomeBackgroundState,
            navController = navController
        )
    }

    // Each document destination is only registered when its consent state exists.
    if (eulaState != null) {
        composable<OnboardingWelcomeRoute.EulaScreen> {
            eulaScreenContent(eulaState, navController)
        }
    }

    if (privacyState != null) {
        composable<PrivacyPolicyScreen> {
            privacyPolicyScreenContent(privacyState, navController)
        }
    }
}

/**
 * The lambda receives the full width, so the entering screen starts one width to the right, off
 * screen, and slides into place.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.enterSlideTransition(): EnterTransition =
    slideInHorizontally {
        it
    }

/**
 * Negating the width sends the outgoing screen off to the left while the new one enters from the
 * right.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.exitSlideTransition(): ExitTransition =
    slideOutHorizontally {
        -it
    }

// Shows the returning screen at full opacity right away.
private fun AnimatedContentTransitionScope<NavBackStackEntry>.popEnterFadeTransition(): EnterTransition =
    fadeIn(initialAlpha = 1.0f)

/**
 * On back, the top screen slides out to the right, reversing its entry.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.popExitSlideTransition(): ExitTransition =
    slideOutHorizontally {
        it
    }

/**
 * The completion lambda finalises consent for whichever documents are present, EULA first and then
 * privacy, before handing control to the caller.
 */
@Composable
private fun welcomeScreenContent(
    eulaState: DocumentConsent?,
    privacyState: DocumentConsent?,
    onWorkflowComplete: () -> Unit,
    welcomeBackgroundState: State<BackgroundState>,
    navController: NavHostController
) {
    val backgroundDisplayMode = welcomeBackgroundState.value.backgroundDisplayMode
    val isContinueEnabled = welcomeBackgroundState.value.isContinueEnabled
    OnboardingWelcomeScreen(
        backgroundDisplayMode = backgroundDisplayMode,
        workflowCompleteAccessEnabled = isContinueEnabled,
        onWorkflowComplete = {
            eulaState?.onComplete?.invoke()
            privacyState?.onComplete?.invoke()
            onWorkflowComplete()
        },
        content = {
            backgroundContent(
                welcomeBackgroundState = welcomeBackgroundState,
                eulaState = eulaState,
                navController = navController,
                privacyState = privacyState
            )
        }
    )
}

@Composable
private fun eulaScreenContent(
    eulaState: DocumentConsent,
    navController: NavHostController
) {
    // Accepting marks the EULA as consented and returns to the welcome screen, whose checkbox row
    // reflects the change through its collected state. Returning without accepting leaves consent
    // as it was.
    ActionableDocumentScreen(
        uri = eulaState.documentUri,
        actionRes = R.string.wp_onboarding_accept_button,
        onAction = {
            eulaState.setHasUserConsent(true)
            navController.popBackStack()
        },
        onReturn = { navController.popBackStack() }
    )
}

@Composable
private fun privacyPolicyScreenContent(
    privacyState: DocumentConsent,
    navController: NavHostController
) {
    val context = LocalContext.current
    privacyState.state.collectAsState()
    // This follows the EULA screen's pattern, but the button carries the acknowledge label instead
    // of accept.
    ActionableDocumentScreen(
        uri = privacyState.documentUri,
        actionRes = R.string.wp_onboarding_acknowledge_button_text,
        onAction = {
            privacyState.setHasUserConsent(true)
            navController.popBackStack()
        },
        onReturn = { navController.popBackStack() }
    )
}

@Composable
private fun backgroundContent(
    welcomeBackgroundState: State<BackgroundState>,
    eulaState: DocumentConsent?,
    navController: NavHostController,
    privacyState: DocumentConsent?
) {
    // The banner text depends on which consent states exist. With both present it uses the
    // combined text, with one present it uses that document's text, and with neither it gets null,
    // so nothing is drawn.
    if (welcomeBackgroundState.value.showUpdatedText) {
        val updatedTextRes = when {
            eulaState != null && privacyState != null -> R.string.wp_eula_privacy_policy_updated_text
            eulaState != null -> R.string.wp_eula_updated_text
            privacyState != null -> R.string.wp_privacy_policy_updated_text
            else -> null
        }

        updatedTextRes?.let {
            // The string resource takes the application's display name as its format argument.
            val formattedUpdatedText = stringResource(it, applicationDisplayName)
            MyChartText(
                formattedUpdatedText,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .padding(bottom = 8.dp),
                fontRamp = FontRamp.H4,
                textAlign = TextAlign.Center
            )
        }
    }

    eulaState?.let { eulaState ->
        val eulaConsent by eulaState.state.collectAsState()
        // Tapping the checkbox toggles consent through setHasUserConsent, and the trailing lambda
        // opens the full EULA document.
        EulaCheckboxRow(
            eulaConsent.hasUserConsent,
            eulaState::setHasUserConsent
        ) { navigateToEula(navController = navController) }
    }

    privacyState?.let { privacyState ->
        val privacyConsent by privacyState.state.collectAsState()
        PrivacyPolicyCheckboxRow(
            privacyConsent.hasUserConsent,
            privacyState::setHasUserConsent
        ) { navigateToPrivacyPolicy(navController = navController) }
    }
}

private fun navigateToEula(navController: NavHostController) {
    // The EULA destination is registered only when eulaState is non-null. That condition holds
    // here, because this is reached only from the EULA checkbox row.
    navController.navigate(OnboardingWelcomeRoute.EulaScreen)
}

private fun navigateToPrivacyPolicy(navController: NavHostController) {
    navController.navigate(PrivacyPolicyScreen)
}
