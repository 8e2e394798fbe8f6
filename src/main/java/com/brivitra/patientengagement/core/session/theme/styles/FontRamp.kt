package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider

/**
 * Represents a typographic scale for font styles, ranging from large headings to small text.
 *
 * Provides default [ITextStyle] instances corresponding to each font ramp.
 *
 * @property attrValue Internal attribute value for this font ramp.
 */
enum class FontRamp(val attrValue: Int) {
    /**
     * The display font ramp for large titles.
     */
    Display(0),

    /**
     * The h1 font ramp for largest headings.
     */
    H1(1),

    /**
     * The h2 font ramp for large headings.
     */
    H2(2),

    /**
     * The h3 font ramp for medium-sized headings.
     */
    H3(3),

    /**
     * The h4 font ramp for smaller headings.
     */
    H4(4),

    /**
     * The body font ramp for main content.
     */
    Body(5),

    /**
     * The subtle font ramp for less prominent text.
     */
    Subtle(6),

    /**
     * The link font ramp for link text.
     */
    Link(7);

    /**
     * Retrieves the default [ITextStyle] associated with this font ramp.
     *
     * @return A default [ITextStyle] for the specified font ramp.
     */
    fun getDefaultStyle(colorProvider: IBrandedColorProvider?): ITextStyle {
        // Each call builds a new instance, so callers may mutate the result without affecting
        // other styles. Only Link uses colorProvider.
        return when (this) {
            Display -> DisplayTextStyle()
            H1 -> H1TextStyle()
            H2 -> H2TextStyle()
            H3 -> H3TextStyle()
            H4 -> H4TextStyle()
            Body -> BodyTextStyle()
            Subtle -> SubtleTextStyle()
            Link -> LinkTextStyle(colorProvider)
        }
    }

    internal companion object {
        /**
         * Converts an integer attribute value to its corresponding [FontRamp].
         *
         * @param attrValue The attribute value to convert.
         * @return The matching [FontRamp], or [Body] if no match is found.
         */
        fun fromAttrValue(attrValue: Int): FontRamp {
            // This matches attrValue, not ordinal. They coincide for now, but reordering entries
            // would keep lookups correct.
            for (fontRamp in entries) {
                if (fontRamp.attrValue == attrValue) {
                    return fontRamp
                }
            }
            // An unknown value such as 42 or -1 falls back to Body instead of failing.
            return Body
        }
    }
}
