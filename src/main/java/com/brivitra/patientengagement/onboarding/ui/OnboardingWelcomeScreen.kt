/*
 * Lays out the onboarding welcome screen: a background, the app logo, caller-supplied content and
 * an access button stacked in a centered column. Spacing and maximum heights are derived from the
 * available size and orientation. System back is consumed with no action. The access button is
 * enabled only when workflowCompleteAccessEnabled is true, and pressing it calls
 * onWorkflowComplete. The file also declares the serializable navigation route for this screen.
 */
package com.brivitra.patientengagement.onboarding.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.util.applicationDisplayName
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private val ContentPadding: Dp = 16.dp
private val SmallSpacing: Dp = 8.dp
private val ScreenHorizontalPadding: Dp = 24.dp
private val LargeSpacing: Dp = 32.dp
private val ButtonSpacing: Dp = 8.dp
private val MaxContentWidth: Dp = 416.dp
private val MaxBackgroundWidth: Dp = 416.dp

@Composable
internal fun OnboardingWelcomeScreen(
    backgroundDisplayMode: OnboardingWelcomeViewModel.BackgroundDisplayMode,
    workflowCompleteAccessEnabled: Boolean,
    onWorkflowComplete: () -> Unit,
    content: @Composable () -> Unit
) {
    // An empty handler that is always enabled intercepts the system back gesture, so pressing back
    // on this screen does nothing.
    BackHandler(enabled = true) {}
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Landscape when the available width exceeds the available height
        val isLandscape = remember(maxWidth, maxHeight) { maxWidth > maxHeight }
        // Landscape uses the tighter 8dp gap between column children, because vertical room is
        // scarcer; portrait uses 16dp.
        val columnSpacing = remember(isLandscape) {
            if (isLandscape) {
                SmallSpacing
            } else {
                ContentPadding
            }
        }
        // Used only for the top spacer: 8dp in landscape and 32dp in portrait.
        val buttonSpacing = remember(isLandscape) {
            if (isLandscape) {
                ButtonSpacing
            } else {
                LargeSpacing
            }
        }
        // Caps the logo height at a share of the available height. For example, a 800dp-tall
        // portrait screen allows 140.8dp, and a 400dp-tall landscape screen allows 88dp.
        val logoSpacerHeight = remember(maxHeight, isLandscape) {
            maxHeight * if (isLandscape) {
                0.22f
            } else {
                0.176f
            }
        }
        // Caps the content height at a share of the available height. For example, a 800dp-tall
        // portrait screen allows 400dp, and a 400dp-tall landscape screen allows 180dp.
        val contentSpacerHeight = remember(maxHeight, isLandscape) {
            maxHeight * if (isLandscape) {
                0.45f
            } else {
                0.5f
            }
        }

        // Placed first inside BoxWithConstraints, so the column that follows is drawn on top of
        // the background.
        OnboardingWelcomeBackground(backgroundDisplayMode)
        Column(
            verticalArrangement = Arrangement.spacedBy(columnSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = with(SystemBarsUtils) { Modifier.addEdgeToEdgePadding() }
                .padding(horizontal = ScreenHorizontalPadding)
                .fillMaxSize()
        ) {
            // The column's spacedBy gap is added after this spacer, so the logo starts at
            // buttonSpacing plus columnSpacing from the top.
            Spacer(modifier = Modifier.height(buttonSpacing))
            OnboardingApplicationLogo(Modifier.heightIn(min = 0.dp, max = logoSpacerHeight))
            // The width is fixed at 416dp. weight(1f, fill = false) lets the content shrink to
            // leave room for the button without being stretched past its own height, and heightIn
            // applies the contentSpacerHeight cap.
            OnboardingWelcomeContentContainer(
                modifier = Modifier
                    .width(MaxContentWidth)
                    .heightIn(min = 0.dp, max = contentSpacerHeight)
                    .weight(1f, fill = false),
                content = content
            )
            // Fixes the button area to the same 416dp width as the content container and centers
            // it horizontally.
            Box(
                modifier = Modifier
                    .width(MaxBackgroundWidth)
                    .align(Alignment.CenterHorizontally)
            ) {
                StandardButton(
                    text = stringResource(
                        R.string.wp_onboarding_access_button,
                        applicationDisplayName
                    ),
                    testTag = "welcomeScreen_accessApp",
                    priority = TernaryPriority.Primary,
                    fillBehavior = ButtonFillBehavior.Fill,
                    isEnabled = workflowCompleteAccessEnabled,
                    onPress = onWorkflowComplete
                )
            }
        }
    }
}

/**
 * Navigation route for the welcome screen.
 */
@Serializable
@SerialName("com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeRoute.OnboardingWelcomeScreen")
data object OnboardingWelcomeScreenRoute
