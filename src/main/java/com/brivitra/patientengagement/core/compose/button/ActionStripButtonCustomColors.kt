/*
 * Pairs an optional text color with an optional icon color; either may be null.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.graphics.Color

data class ActionStripButtonCustomColors(
    val text: Color?,
    val icon: Color?,
)
