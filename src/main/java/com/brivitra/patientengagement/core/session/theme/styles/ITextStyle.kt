package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The look of text of one font ramp.
 */
interface ITextStyle {
    fun getFontRamp(): FontRamp

    fun getFontSize(): Float

    fun getFontWeight(): FontWeight

    /**
     * @param forceUseStyleColor true to use the style's own color instead of the current theme's
     */
    fun getColor(forceUseStyleColor: Boolean): Int
}
