package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Colour arithmetic behind [ColorUtil].
 */
internal object ColorUtilLegacy {

    /** [overlayColor] laid over [backgroundColor] with opacity [p] (0..1). */
    fun blendColors(@ColorInt overlayColor: Int, @ColorInt backgroundColor: Int, p: Float): Int =
        androidx.core.graphics.ColorUtils.blendARGB(backgroundColor, overlayColor, p.coerceIn(0f, 1f))

    fun resolveColor(context: Context, @ColorRes color: Int): Int = ContextCompat.getColor(context, color)

    /** True when text on [color] should be light: its relative luminance is below one half. */
    fun isDarkColor(context: Context, @ColorInt color: Int): Boolean =
        androidx.core.graphics.ColorUtils.calculateLuminance(color) < 0.5

    /** [color] with its HSV value (brightness) multiplied by [factor]. */
    fun adjustColorBrightness(@ColorInt color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = (hsv[2] * factor).coerceIn(0f, 1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }

    /** Parses "rgba(r, g, b, a)" (a from 0 to 1) or "rgb(r, g, b)"; null when it is neither. */
    fun parseRgbaColor(rgbaString: String?): Int? {
        val match = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*([\d.]+)\s*)?\)""", RegexOption.IGNORE_CASE)
            .matchEntire(rgbaString?.trim() ?: return null) ?: return null
        val (r, g, b) = match.destructured
        val alpha = match.groupValues[4].takeIf { it.isNotEmpty() }?.toFloatOrNull() ?: 1f
        return Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255))
    }

    /** [color] with its HSL lightness multiplied by [factor]. */
    fun adjustColorTone(@ColorInt color: Int, factor: Float): Int {
        val hsl = FloatArray(3)
        androidx.core.graphics.ColorUtils.colorToHSL(color, hsl)
        hsl[2] = (hsl[2] * factor).coerceIn(0f, 1f)
        return androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.graphics.ColorUtils.HSLToColor(hsl), Color.alpha(color))
    }
}
