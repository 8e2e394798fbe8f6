package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import com.brivitra.patientengagement.core.R

class ColorUtils {
    companion object {
        /**
         * Adjusts [currentColor] until its contrast ratio with [contrastingColor] reaches [ratio],
         * lightening it toward white or darkening it toward black.
         */
        @JvmStatic
        fun adjustForContrast(context: Context, currentColor: Int, contrastingColor: Int, forceDarken: Boolean, ratio: Double = 4.5): Int {
            val value = 0.005f
            // Each step moves saturation by this value and lightness by twice it in the opposite
            // direction. Lightness therefore covers its full 0 to 1 range in about 100 steps.
            var adjustFactor = -value
            var fallbackColor = context.resources.getColor(R.color.wp_White, null);
            // A positive step darkens: saturation rises 0.005 and lightness falls 0.01 per pass,
            // and the stop color becomes wp_Black. Otherwise the color lightens toward wp_White.
            if (androidx.core.graphics.ColorUtils.calculateLuminance(currentColor) < androidx.core.graphics.ColorUtils.calculateLuminance(contrastingColor) ||
                forceDarken) {
                adjustFactor = value
                fallbackColor = context.resources.getColor(R.color.wp_Black, null);
            }

            // Compute color contrast ratios along the gradient until the minimum contrast ratio is met or fallbackColor is reached
            var currentColor = currentColor
            // The loop ends only on reaching the ratio or matching fallbackColor, ignoring alpha.
            while (androidx.core.graphics.ColorUtils.calculateContrast(currentColor, contrastingColor) < ratio &&
                currentColor != androidx.core.graphics.ColorUtils.setAlphaComponent(fallbackColor, Color.alpha(currentColor))) {
                currentColor = adjustHslColor(currentColor, adjustFactor,
                    adjustFactor * -2)
            }

            return currentColor
        }

        fun parseColor(color: String, format: HexColorFormat): Int? {
            if(color.isBlank()) return null

            // Any parse failure returns null instead of throwing.
            return try {
                when (format) {
                    HexColorFormat.RRGGBBAA -> {
                        // Move the trailing alpha channel to the front
                        var hex = color.removePrefix("#")
                        if (hex.length == 8) {
                            // "#11223344" becomes "44112233". Hex of any other length is passed
                            // through as given.
                            hex = hex.substring(6, 8) + hex.substring(0, 6)
                        }
                        Color.parseColor("#" + hex)
                    }

                    HexColorFormat.AARRGGBB -> Color.parseColor(color)
                }
            } catch (ex: Exception) { null }
        }


        /**
         * Shifts the saturation and lightness of [color], keeping its alpha.
         */
        fun adjustHslColor(color: Int, saturationChange: Float, lightnessChange: Float): Int {
            val hsl = floatArrayOf(0f, 0f, 0f)
            androidx.core.graphics.ColorUtils.colorToHSL(color, hsl)
            hsl[1] = (hsl[1] + saturationChange).coerceIn(0f, 1f)
            hsl[2] = (hsl[2] + lightnessChange).coerceIn(0f, 1f)
            return androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.graphics.ColorUtils.HSLToColor(hsl), Color.alpha(color))
        }
    }
}
