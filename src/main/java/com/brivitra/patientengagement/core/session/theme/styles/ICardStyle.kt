/*
 * Defines how a card is drawn: its fill, optional border and shadow, corner radius and elevation.
 */
package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The look of a card.
 */
interface ICardStyle {
    fun getFillColor(): Int

    fun getBorderColor(): Int?

    fun getBorderWidth(): Float

    fun getBorderRadius(): Float

    fun getDropShadowColor(): Int?

    fun getShadowElevation(): Float
}
