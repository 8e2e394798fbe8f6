package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import java.io.Serializable

/**
 * Represents the visual properties of text such as font ramp, size, weight, and color.
 *
 * Implements [ITextStyle] and [Serializable].
 *
 * @property applyThemeStyle Applies attributes from a [ThemeStyle] object to customize text properties.
 * @property styleKey Defines the key used to identify a specific style in configurations.
 * @property fontRamp The font ramp that defines the text size in a typographic scale.
 * @property fontSize The explicit size of the font in DP.
 * @property fontWeight The weight of the font, indicating how bold or thin it appears.
 * @property fontColor The color of the font.
 */
open class TextStyle : ITextStyle, Serializable {

    /**
     * The font ramp that defines the general scale or size of the text in the typographic hierarchy.
     */
    private var fontRamp: FontRamp = FontRamp.Body

    /**
     * The font size in DP, explicitly specified for this text style.
     */
    private var fontSize: Float = 17f

    /**
     * The font weight, indicating how bold or thin the text appears.
     */
    private var fontWeight: FontWeight = FontWeight.Regular

    /**
     * The color of the text.
     */
    private var fontColor: Int = Color.BLACK

    /**
     * Provider for branded colors to be applied to this text style.
     */
    private var brandedColorProvider: IBrandedColorProvider? = null

    /**
     * Retrieves the font ramp associated with this text style.
     *
     * @return The font ramp that defines the typographic scale of the text style.
     */
    override fun getFontRamp(): FontRamp {
        return fontRamp
    }

    /**
     * Retrieves the font size in DP associated with this text style.
     *
     * If a specific font size is defined, it returns that value; otherwise, it returns the default.
     *
     * @return The font size in DP.
     */
    override fun getFontSize(): Float {
        // Plain TextStyle reports 17. The ramp subclasses step by 1.125 from Body's 16: 18, 20.25,
        // 22.78, 25.63, with Subtle at 14.22 = 16 / 1.125.
        return fontSize
    }

    /**
     * Retrieves the font weight associated with this text style.
     *
     * @return The font weight indicating the thickness of the text.
     */
    override fun getFontWeight(): FontWeight {
        return fontWeight
    }

    /**
     * Retrieves the font color associated with this text style.
     *
     * @return The color as an ARGB Integer.
     */
    override fun getColor(forceUseStyleColor: Boolean): Int {
        // The base class ignores forceUseStyleColor. Subclasses use it to skip the theme's branded
        // color.
        return fontColor
    }

    /**
     * Applies styles from a [ThemeStyle] to the text, updating the font size, weight, and color.
     *
     * If values for `FontSize`, `FontWeight`, or `FontColor` are present in the `themeStyle`, they will be parsed and applied.
     * An unrecognized `FontWeight` falls back to [FontWeight.Regular]; other missing or unparseable values are left unchanged.
     *
     * @param style The [ThemeStyle] containing the properties to apply to this text.
     */
    fun applyThemeStyle(style: ThemeStyle?) {
        // Attributes apply independently. A present but unmatched FontWeight resets even a
        // SemiBold default, such as H4's, to Regular, while an unparseable size like "large" keeps
        // the current size.
        if (style == null) return

        // Apply FontSize
        style.getAttributeValue("FontSize")?.let { fontSizeStr ->
            fontSizeStr.toFloatOrNull()?.let { fontSize = it }
        }

        // Apply FontWeight
        style.getAttributeValue("FontWeight")?.let { useFontWeightValue ->
            fontWeight = FontWeight.entries.find { it.value == useFontWeightValue } ?: FontWeight.Regular
        }

        // Apply FontColor
        style.getAttributeValue("FontColor")?.let { colorString ->
            parseTextColor(colorString)?.let { fontColor = it }
        }
    }

    /**
     * Returns a key string associated with this text style for identifying it within a configuration.
     *
     * @return The style key as a String.
     */
    open fun styleKey(): String {
        // The base key equals DisplayTextStyle's. Subclasses override it so each ramp reads its
        // own ThemeSettings entry.
        return "FontDisplay"
    }

    /**
     * These setters are internal, so outside this module a style changes only through
     * applyThemeStyle.
     */
    internal fun setFontColor(fontColor: Int) {
        this.fontColor = fontColor
    }

    internal fun setFontRamp(fontRamp: FontRamp) {
        this.fontRamp = fontRamp
    }

    internal fun setFontSize(fontSize: Float) {
        this.fontSize = fontSize
    }

    internal fun setFontWeight(fontWeight: FontWeight) {
        this.fontWeight = fontWeight
    }

    /**
     * Base getColor never reads the provider. LinkTextStyle consults it first.
     */
    internal fun getBrandedColorProvider(): IBrandedColorProvider? {
        return brandedColorProvider
    }

    internal fun setBrandedColorProvider(brandedColorProvider: IBrandedColorProvider?) {
        this.brandedColorProvider = brandedColorProvider
    }
}
