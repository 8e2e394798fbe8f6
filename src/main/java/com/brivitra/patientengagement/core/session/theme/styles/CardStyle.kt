package com.brivitra.patientengagement.core.session.theme.styles

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.brivitra.patientengagement.core.session.theme.models.ThemeStyle
import java.io.Serializable

/**
 * Represents the visual properties of a card element, such as fill color and corner radius.
 *
 * Implements [ICardStyle] and [Serializable].
 *
 * @property applyThemeStyle Applies attributes from a [ThemeStyle] object to customize card properties.
 */
open class CardStyle : ICardStyle, Serializable {

    /**
     * The color used to fill the interior of the card.
     */
    private var fillColor: Int

    /**
     * The color used to draw the border of the card, or `null` if no border is specified.
     */
    private var borderColor: Int? = null

    /**
     * The width of the border in DP, or `null` to apply the default width (1).
     */
    private var borderWidth: Float? = null

    /**
     * The radius used to round the corners of the card.
     */
    private var borderRadius: Float = 8f

    /**
     * The color used for drawing a drop shadow behind the card, or `null` for no shadow.
     */
    private var dropShadowColor: Int?

    init {
        // Both defaults go through parseCardColor, and the platform constants are used only if
        // parsing returns null. A fresh card has a shadow color and so elevation 2.
        fillColor = parseCardColor("#ffffff") ?: android.graphics.Color.WHITE
        dropShadowColor = parseCardColor("#000000") ?: android.graphics.Color.BLACK
    }

    /**
     * Returns the fill color of the card.
     *
     * @return The fill color as an ARGB Integer.
     */
    override fun getFillColor(): Int {
        return fillColor
    }

    /**
     * Returns the shadow color of the card, or `null` if no shadow is specified.
     *
     * @return The shadow color as an ARGB Integer, or `null`.
     */
    override fun getDropShadowColor(): Int? {
        return dropShadowColor
    }

    /**
     * Returns the border color of the card, or `null` if no border is specified.
     *
     * @return The border color as an ARGB Integer, or `null`.
     */
    override fun getBorderColor(): Int? {
        return borderColor
    }

    /**
     * Returns the elevation (shadow size) of the card based on whether a shadow color is set.
     *
     * @return The shadow elevation in DP.
     */
    override fun getShadowElevation(): Float {
        // Elevation depends only on whether a shadow color is set: 2 with one, 0 without.
        return if (dropShadowColor != null) {
            2f
        } else {
            0f
        }
    }

    /**
     * Returns the width of the border.
     *
     * Provides 1 if no border width is specified.
     *
     * @return The border width in DP.
     */
    override fun getBorderWidth(): Float {
        return borderWidth ?: 1f
    }

    /**
     * Returns the corner radius of the card.
     *
     * @return The border radius in DP.
     */
    override fun getBorderRadius(): Float {
        return borderRadius
    }

    /**
     * Applies properties from a [ThemeStyle] to configure this card.
     *
     * Updates fill color, border color, border width, border radius, and drop shadow color from attributes.
     *
     * @param style The theme style containing card properties; uses defaults if null.
     */
    fun applyThemeStyle(style: ThemeStyle?) {
        // A null style keeps every default, including the black drop shadow.
        if (style == null) return

        // BorderRadius and BorderWidth keep their current values when missing or not a float, e.g.
        // "abc".
        val cornerRadius = style.getAttributeValue("BorderRadius")
        if (cornerRadius != null) {
            val parsedValue = cornerRadius.toFloatOrNull()
            if (parsedValue != null) {
                borderRadius = parsedValue
            }
        }

        val fillColor = style.getAttributeValue("FillColor")
        if (fillColor != null) {
            val parsedValue = parseCardColor(fillColor)
            if (parsedValue != null) {
                this.fillColor = parsedValue
            }
        }

        val borderWidth = style.getAttributeValue("BorderWidth")
        if (borderWidth != null) {
            val parsedValue = borderWidth.toFloatOrNull()
            if (parsedValue != null) {
                this.borderWidth = parsedValue
            }
        }

        // Unlike fill color, the border color is always reassigned. A missing or unparseable
        // BorderColor clears any border.
        val borderColor = style.getAttributeValue("BorderColor")
        this.borderColor = if (borderColor != null) {
            parseCardColor(borderColor)
        } else {
            null
        }

        // A style without a parseable DropShadowColor removes the default shadow, which drops
        // elevation to 0.
        this.dropShadowColor = style.getAttributeValue("DropShadowColor")?.let { parseCardColor(it) }
        if (dropShadowColor != null) {
            // Alpha is forced to 1, so 0x40000000 becomes 0xFF000000. Only elevation, not color
            // transparency, controls how visible the shadow is.
            dropShadowColor = Color(dropShadowColor!!).copy(alpha = 1F).toArgb()
        }
    }
}
