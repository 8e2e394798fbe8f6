package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable

/**
 * A model containing the details for how to present a Compose captured workflow.
 */
data class CapturedWorkflowDetails(
    /**
     * The title to display at the top of the captured workflow screen.
     */
    val activityTitle: String,

    /**
     * The optional [String] to be used as the content description for [activityTitle] for accessibility.
     */
    val activityTitleAccessibilityLabel: String? = null,

    /**
     * The optional [Composable] to display if the captured workflow has an icon at the top of the screen.
     */
    val headerImageContent: (@Composable (Boolean) -> Unit)?,

    /**
     * The [Composable] that will contain the body content of the captured workflow.
     */
    val bodyContent: @Composable () -> Unit,

    /**
     * The [Composable] that will contain one or more buttons to be displayed at the bottom of the captured workflow.
     */
    val buttonContent: @Composable () -> Unit,

    /**
     * The optional [ProgressDotDetails] instance used to display a progress dot indicator at the top of the
     * captured workflow.
     */
    val progressDots: ProgressDotDetails?,

    /**
     * Whether to show the cancel button in the nav bar.
     */
    val showCancelButton: Boolean = false,

    /**
     * The callable to run when the user presses the cancel button in the nav bar.
     */
    val onCancelButtonPressed: (() -> Unit)? = null,

    /**
     * Whether to show the back button in the nav bar.
     */
    val showBackButton: Boolean = false,

    /**
     * The callable to run when the user presses the back button in the nav bar.
     */
    val onBackButtonPressed: (() -> Unit)? = null,

    /**
     * The callable to run when the user presses the system back button.
     */
    val onSystemBackButtonPressed: (() -> Unit)? = null,

    /**
     * Whether to apply the horizontal and vertical padding to the content within [bodyContent].
     */
    val applyBodyPadding: Boolean = true,

    /**
     * Whether to apply the horizontal and vertical padding to the content within [buttonContent].
     */
    val applyButtonPadding: Boolean = true,
)
