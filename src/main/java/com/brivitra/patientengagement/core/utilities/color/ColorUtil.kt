package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.graphics.toColorInt
import com.brivitra.patientengagement.core.compat.getColorCompat

/**
 * Apart from the palette backgrounds and the resource lookups, each member forwards to
 * ColorUtilLegacy unchanged.
 */
object ColorUtil {
    @JvmStatic
    fun blendColors(overlayColor: Int, backgroundColor: Int, p: Float) =
        ColorUtilLegacy.blendColors(overlayColor, backgroundColor, p)

    /**
     * A null context yields Color.BLACK instead of throwing.
     */
    @JvmStatic
    fun getColorSafe(context: Context?, @ColorRes id: Int): Int =
        context?.getColor(id) ?: Color.BLACK

    /**
     * A null context or any failure in the lookup gives null.
     */
    @JvmStatic
    fun getColorOrNull(context: Context?, @ColorInt id: Int): Int? =
        kotlin.runCatching { context?.resources?.getColorCompat(id) }.getOrNull()

    /**
     * Resolves a color to its actual color value
     * @param context The context containing the theme
     * @param color The color resource ID to resolve
     * @return The resolved color value
     */
    @JvmStatic
    fun resolveColor(context: Context, @ColorRes color: Int): Int =
        ColorUtilLegacy.resolveColor(context, color)

    /**
     * Returns a background color for a [PrairiePalette] color
     * @param color The base color to get a background for
     * @return The background color
     */
    @JvmStatic
    fun getPaletteBackgroundColor(color: PrairiePalette): Int = when (color) {
        // These are fixed light backgrounds that ignore the current theme. The when is exhaustive
        // over PrairiePalette, so a new palette entry will not compile until it gets a branch
        // here.
        PrairiePalette.Cherry -> "#fae4e8".toColorInt()
        PrairiePalette.Flamingo -> "#fcf2f9".toColorInt()
        PrairiePalette.Sunflower -> "#fff8df".toColorInt()
        PrairiePalette.Pumpkin -> "#fef2f9".toColorInt()
        PrairiePalette.Emerald -> "#daefda".toColorInt()
        PrairiePalette.Lake -> "#dee9f7".toColorInt()
        PrairiePalette.Royale -> "#ede7fb".toColorInt()
    }

    /**
     * Checks if a color is considered dark
     * @param context The context for accessing theme colors
     * @param color The color to check
     * @return True if the color is dark, false otherwise
     */
    @JvmStatic
    fun isDarkColor(context: Context, @ColorInt color: Int): Boolean =
        ColorUtilLegacy.isDarkColor(context, color)

    /** White on a dark [backgroundColor], black on a light one. */
    @JvmStatic
    fun getContrastColor(context: Context, @ColorInt backgroundColor: Int): Int =
        if (isDarkColor(context, backgroundColor)) Color.WHITE else Color.BLACK

    /**
     * Adjusts a color's brightness
     * @param color The color to adjust
     * @param factor The adjustment factor
     * @return The adjusted color
     */
    @JvmStatic
    fun adjustColorBrightness(@ColorInt color: Int, factor: Float): Int =
        ColorUtilLegacy.adjustColorBrightness(color, factor)

    /**
     * Parses a color string in the format rgba(r,g,b,a) into an Android color int
     * @param rgbaString The color string to parse (e.g. "rgba(216,0,91,1)")
     * @return The parsed color int, or null if parsing failed
     */
    @JvmStatic
    fun parseRgbaColor(rgbaString: String?): Int? =
        ColorUtilLegacy.parseRgbaColor(rgbaString)

    /**
     * Adjusts a color's tone for use in containers
     * @param color The color to adjust
     * @param factor The adjustment factor
     * @return The adjusted color
     */
    @JvmStatic
    fun adjustColorTone(@ColorInt color: Int, factor: Float): Int =
        ColorUtilLegacy.adjustColorTone(color, factor)

    /**
     * Color palettes used within Prairie
     */
    enum class PrairiePalette { Cherry, Flamingo, Sunflower, Pumpkin, Emerald, Lake, Royale }
}
