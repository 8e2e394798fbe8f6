package com.brivitra.patientengagement.core.compose.capturedworkflow

/**
 * The progress dots shown at the top of a captured workflow.
 *
 * @property selectedIndex Zero-based index of the current step's dot
 * @property dotCount How many dots to show; one or none shows no dots
 */
data class ProgressDotDetails(
    val selectedIndex: Int,
    val dotCount: Int,
)
