/*
 * Holds a button's text, icon, priority, sizing, corner, color, loading and enabled settings as
 * one immutable value, so copy() can change a single field and keep the rest.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

import com.brivitra.patientengagement.core.model.MaskedCorners

/**
 * Optional fields default to null, and horizontal alignment defaults to centered; icon placement,
 * tint, orientation, fill behavior, loading and enabled have no defaults, so every caller must
 * pass them.
 */
data class CoreButtonViewModel(
    val text: String? = null,
    val contentDescription: String? = null,
    val testTag: String? = null,
    val icon: CoreButtonImageSpec? = null,
    val ternaryPriority: TernaryPriority? = null,
    val binaryPriority: BinaryPriority? = null,
    val textSize: TextUnit? = null,
    val iconSize: Dp? = null,
    val imageButtonIconPadding: Dp? = null,
    val iconPlacement: ButtonIconPlacement,
    val shouldTintIcon: Boolean,
    val orientation: ButtonOrientation,
    val hAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    val fillBehavior: ButtonFillBehavior,
    val maskedCorners: MaskedCorners? = null,
    val cornerRadius: Dp? = null,
    val isLoading: Boolean,
    val isEnabled: Boolean,
    val customFillColor: Color? = null,
    val customTextColor: Color? = null,
    val customIconColor: Color? = null
)
