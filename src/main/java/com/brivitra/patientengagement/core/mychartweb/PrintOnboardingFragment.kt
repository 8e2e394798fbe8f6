/*
 * Shows a one-time, full-bleed print onboarding screen with an image, a title, a description and
 * one confirm button, inside a ComposableHostComponentFragment with its top bar and user display
 * turned off. When the content is first composed, a LaunchedEffect marks print onboarding complete
 * through PrintUtil. Merely showing the screen therefore counts as completion, whether or not the
 * user presses anything. Confirming and cancelling both ask the component host to close this
 * component by its id.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.utilities.PrintUtil

/**
 * One-time onboarding screen for web printing.
 */
class PrintOnboardingFragment : ComposableHostComponentFragment() {
    /**
     * These three overrides hide the host's top bar and user display and let the content draw edge
     * to edge.
     */
    override val shouldShowTopBar: Boolean
        get() = false

    override val shouldShowUser: Boolean
        get() = false

    override val isFullBleed: Boolean
        get() = true

    @Composable
    override fun getTitle(): String {
        // The title is empty because the top bar that would show it is hidden.
        return ""
    }

    @Composable
    override fun ComposableContent(
        topBarHeight: Float
    ) {
        // Keying on Unit runs the effect once each time the screen enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            PrintUtil.markPrintOnboardingComplete()
        }

        // The Box fills the screen so the workflow view can lay out full-bleed, using the window
        // insets passed to it. If getComponentHost() returns null, both confirm and cancel do
        // nothing.
        Box(modifier = Modifier.fillMaxSize()) {
            // Confirm and close both call closeComponent(id), so dismissing the screen has the
            // same outcome as confirming it.
            CapturedWorkflowView(
                details = CapturedWorkflowDetails(
                    activityTitle = "",
                    headerImageContent = { _ ->
                        BasicHeaderImageView(R.drawable.wp_print_onboarding_image_android)
                    },
                    bodyContent = {
                        BasicBodyView(
                            stringResource(R.string.wp_print_onboarding_title),
                            content = stringResource(
                                R.string.wp_print_onboarding_description,
                                stringResource(R.string.wp_menu_print_option)
                            )
                        )
                    },
                    buttonContent = {
                        StandardButton(
                            text = stringResource(R.string.wp_print_onboarding_confirm_text),
                            fillBehavior = ButtonFillBehavior.Fill,
                            onPress = { getComponentHost()?.closeComponent(id) },
                            testTag = "printOnboarding_confirm"
                        )
                    },
                    progressDots = null,
                    showCancelButton = true,
                    onCancelButtonPressed = { getComponentHost()?.closeComponent(id) }
                ),
                windowInsets = insetsState.value,
            )
        }
    }

    /**
     * newInstance takes no arguments, so the fragment needs no bundle or state to be created.
     */
    companion object {
        /**
         * Creates a new instance of PrintOnboardingFragment
         *
         * @return a new PrintOnboardingFragment instance
         */
        fun newInstance(): PrintOnboardingFragment {
            return PrintOnboardingFragment()
        }
    }
}
