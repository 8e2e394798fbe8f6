/*
 * Optional fill and icon colors for an image button; both default to null.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.graphics.Color

internal data class ImageButtonCustomColors(
    val fill: Color? = null,
    val icon: Color? = null
)
