/*
 * Optional fill, text and icon colors for a standard button; each defaults to null.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.graphics.Color

internal data class StandardButtonCustomColors(
    val fill: Color? = null,
    val text: Color? = null,
    val icon: Color? = null
)
