/*
 * Checks the color helpers: hex parsing in either alpha order, rgba() string parsing, contrast
 * adjustment against a background, blending of two colors, and brightness and tone scaling. The
 * expected values are plain ARGB ints, so each case can be traced channel by channel.
 */
package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.ColorUtils.calculateContrast
import androidx.core.graphics.ColorUtils.calculateLuminance
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.graphics.Color as ComposeColor

/** Hex and rgba parsing, contrast adjustment and blending. */
@RunWith(RobolectricTestRunner::class)
class ColorRulesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun parseColor_movesTrailingAlphaOfServerHexToTheFront() {
        assertEquals(0x44112233, ColorUtils.parseColor("#11223344", HexColorFormat.RRGGBBAA))
        // Six digits without '#' parse as an opaque color.
        assertEquals(0xFF112233.toInt(), ColorUtils.parseColor("112233", HexColorFormat.RRGGBBAA))
        assertEquals(0x44112233, ColorUtils.parseColor("#44112233", HexColorFormat.AARRGGBB))
        // Blank text or text that is not hex gives null instead of an exception.
        assertNull(ColorUtils.parseColor(" ", HexColorFormat.RRGGBBAA))
        assertNull(ColorUtils.parseColor("#zz2233", HexColorFormat.AARRGGBB))
    }

    @Test
    fun adjustForContrast_darkensOnLightAndLightensOnDark_untilTheRatioIsMet() {
        val onWhite = ColorUtils.adjustForContrast(context, 0xFF999999.toInt(), Color.WHITE, false)
        // The result must reach a contrast ratio of at least 4.5. Grey 0x999999 on white falls
        // short, so it is darkened.
        assertTrue(calculateContrast(onWhite, Color.WHITE) >= 4.5)
        assertTrue(calculateLuminance(onWhite) < calculateLuminance(0xFF999999.toInt()))

        // On black the color moves the other way and grows lighter until it reaches the ratio.
        val onBlack = ColorUtils.adjustForContrast(context, 0xFF444444.toInt(), Color.BLACK, false)
        assertTrue(calculateContrast(onBlack, Color.BLACK) >= 4.5)
        assertTrue(calculateLuminance(onBlack) > calculateLuminance(0xFF444444.toInt()))

        // a ratio that darkening cannot reach stops at black
        assertEquals(Color.BLACK, ColorUtils.adjustForContrast(context, 0xFF444444.toInt(), Color.BLACK, true))
        // a ratio already met leaves the color as it is
        assertEquals(0xFF999999.toInt(), ColorUtils.adjustForContrast(context, 0xFF999999.toInt(), Color.BLACK, false))
    }

    @Test
    fun blendColors_laysTheOverlayOverTheBackground() {
        assertEquals(Color.BLUE, ColorUtil.blendColors(Color.RED, Color.BLUE, 0f))
        assertEquals(Color.RED, ColorUtil.blendColors(Color.RED, Color.BLUE, 1f))
        // The first color is weighted by the ratio and the second by the rest. Red 255 × 0.25 =
        // 63.75 becomes 0x3F, and blue 255 × 0.75 = 191.25 becomes 0xBF.
        assertEquals(0xFF3F00BF.toInt(), ColorUtil.blendColors(Color.RED, Color.BLUE, 0.25f))
        assertEquals(ComposeColor.White, ComposeColor.Red.blendWithWhite(1f))
        assertEquals(ComposeColor.Red, ComposeColor.Red.blendWithBlack(0f))
        // Half white over black gives 127.5 per channel, which is kept as 0x7F.
        assertEquals(ComposeColor(0xFF7F7F7F), ComposeColor.Black.blendWithWhite(0.5f))
    }

    @Test
    fun darkColors_getWhiteText_lightColors_blackText() {
        // Navy counts as dark, so its contrast color is white. Yellow is light and gets black.
        assertTrue(ColorUtil.isDarkColor(context, 0xFF000080.toInt()))
        assertEquals(Color.WHITE, ColorUtil.getContrastColor(context, 0xFF000080.toInt()))
        assertEquals(Color.BLACK, ColorUtil.getContrastColor(context, Color.YELLOW))
    }

    @Test
    fun brightnessAndTone_scaleValueAndLightness_keepingAlpha() {
        val color = 0x80804020.toInt()
        // Halving brightness halves the HSV value of 0x80804020 and keeps its alpha of 0x80.
        val darker = ColorUtil.adjustColorBrightness(color, 0.5f)
        val hsv = FloatArray(3).also { Color.colorToHSV(color, it) }
        val darkerHsv = FloatArray(3).also { Color.colorToHSV(darker, it) }
        assertEquals(hsv[2] * 0.5f, darkerHsv[2], 0.01f)
        assertEquals(0x80, Color.alpha(darker))

        // A tone factor of 1.5 multiplies the HSL lightness by 1.5, while the hue stays within 2
        // degrees and the alpha is kept.
        val toned = ColorUtil.adjustColorTone(color, 1.5f)
        val hsl = FloatArray(3).also { androidx.core.graphics.ColorUtils.colorToHSL(color, it) }
        val tonedHsl = FloatArray(3).also { androidx.core.graphics.ColorUtils.colorToHSL(toned, it) }
        assertEquals(hsl[2] * 1.5f, tonedHsl[2], 0.01f)
        assertEquals(hsl[0], tonedHsl[0], 2f)
        assertEquals(0x80, Color.alpha(toned))
    }

    @Test
    fun parseRgbaColor_readsRgbaStrings_andRejectsOthers() {
        // Channels are read as integers from 0 to 255 and alpha as a fraction: 216, 0 and 91 give
        // D8, 00 and 5B, and alpha 1 gives FF.
        assertEquals(0xFFD8005B.toInt(), ColorUtil.parseRgbaColor("rgba(216,0,91,1)"))
        // Spaces after the commas are accepted, and alpha 0.5 becomes 0x7F.
        assertEquals(0x7F0000FF, ColorUtil.parseRgbaColor("rgba(0, 0, 255, 0.5)"))
        assertNull(ColorUtil.parseRgbaColor("#D8005B"))
        assertNull(ColorUtil.parseRgbaColor(null))
    }
}
