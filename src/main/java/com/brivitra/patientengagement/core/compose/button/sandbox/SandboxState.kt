/*
 * Holds every button sandbox setting as one immutable value with defaults. A change means making a
 * modified copy, and two states with equal settings compare equal.
 */
package com.brivitra.patientengagement.core.compose.button.sandbox

import androidx.compose.ui.graphics.Color

internal data class SandboxState(
    val title: String = "A Sample Button",
    val showIcon: Boolean = true,
    val isLoading: Boolean = false,
    val isDisabled: Boolean = false,
    val useCustomColors: Boolean = false,
    val customFill: Color = Color.Unspecified,
    val customText: Color = Color(0xFF1976D2),
    val customIcon: Color = Color(0xFF26A58A),
    val fontIndex: Float = 3f,
    val minBtnHeight: Float = 0f,
    val iconPadding: Float = 0f,
    val iconRotation: Float = 0f,
    val rtl: Boolean = false
)
