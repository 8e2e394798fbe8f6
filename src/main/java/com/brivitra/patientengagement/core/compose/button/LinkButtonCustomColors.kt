/*
 * Optional text and icon colors for a link button; both default to null.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.graphics.Color

internal data class LinkButtonCustomColors(
    val text: Color? = null,
    val icon: Color? = null,
)
