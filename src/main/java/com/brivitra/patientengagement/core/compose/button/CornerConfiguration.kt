/*
 * Pairs an optional corner mask with an optional radius; either may be null.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.unit.Dp

import com.brivitra.patientengagement.core.model.MaskedCorners

data class CornerConfiguration (
    val mask: MaskedCorners? = null,
    val radius: Dp? = null
)
