@file:JvmName("ColorUtilKt")

package com.brivitra.patientengagement.core.utilities.color

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Returns a new Color resulting from blending [this] color with Color.White using the specified [factor].
 *
 * @param factor The blend factor.
 * @return The blended color.
 */
fun Color.blendWithWhite(factor: Float) = Color(androidx.core.graphics.ColorUtils.blendARGB(this.toArgb(), Color.White.toArgb(), factor))

/**
 * Returns a new Color resulting from blending [this] color with Color.Black using the specified [factor].
 *
 * @param factor The blend factor.
 * @return The blended color.
 */
fun Color.blendWithBlack(factor: Float) = Color(androidx.core.graphics.ColorUtils.blendARGB(this.toArgb(), Color.Black.toArgb(), factor))
