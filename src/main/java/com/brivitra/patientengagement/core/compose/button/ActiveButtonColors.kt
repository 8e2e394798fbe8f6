/*
 * Groups non-null fill, text and icon colors with a border color that may be null.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.graphics.Color

data class ActiveButtonColors(
    val fill: Color,
    val text: Color,
    val icon: Color,
    val border: Color?,
)
