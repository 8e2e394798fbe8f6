package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.cardview.widget.CardView

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * Custom CardView to be used throughout the app, styled by the current theme.
 */

open class MyChartCardView : CardView {
    private var cornerRadius = 0f
    private var borderPaint = Paint()
    var interactable: Boolean = false
        set(value) {
            field = value
            // Setting this restyles the whole card, which also replaces any colour set through
            // setBorderColor.
            applyCardStyle()
        }

    private val clipPath = Path()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // readAttributes may already have styled the card through the interactable setter. This
        // call covers a null attrs.
        readAttributes(attrs)
        applyCardStyle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs)
        applyCardStyle()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(
                attrs,
                R.styleable.MyChartCardView,
            )?.apply {
                // Fetch interactable attr (from XML)
                interactable = getBoolean(R.styleable.MyChartCardView_isInteractable, false)
                recycle() // Always call recycle() when done with the TypedArray
            }
        }
    }

    private fun applyCardStyle() {
        applyStyleToCard(this, selectCardStyle(interactable))
    }

    /**
     * Updates the border with the specified parameters.
     * The card will not be redrawn.
     * @param borderColor the color of the border to be applied.
     * @param cornerRadius the radius of the corners of the border to be applied, in pixels.
     * @param borderWidth the size of the border to be applied, in pixels.
     */
    private fun updateBorderPaint(
        borderColor: Int,
        cornerRadius: Float,
        borderWidth: Float,
    ) {
        // Only stores values. The new border appears on the next draw.
        this.cornerRadius = cornerRadius
        this.borderPaint =
            Paint().apply {
                color = borderColor
                style = Paint.Style.STROKE
                strokeWidth = borderWidth
            }
    }

    /**
     * Re-applies the theme to the border for this card, if it has one.  In this library, all borders
     * come from the theme, so any changes to the theme's border style will not be reflected until
     * this is invoked.
     */
    fun refreshBorderStyle() {
        applyBorderStyle(this, selectCardStyle(interactable), null)
    }

    /**
     * Overridden to apply custom foreground drawing, in this case, drawing a border.
     * @param canvas the canvas that foreground content is drawn on.
     */
    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)

        // Eight values give an x and a y radius for each of the four corners.
        val roundedCorners =
            floatArrayOf(
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
            )

        // Reset so the path holds one rounded rectangle per draw instead of piling up shapes
        // across draws.
        clipPath.reset()

        clipPath.addRoundRect(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            roundedCorners,
            Path.Direction.CW,
        )

        // The border comes from the stroke paint set in updateBorderPaint, not from CardView's own
        // drawing.
        canvas.drawPath(clipPath, borderPaint)
    }

    /**
     * Overrides the border color defined by the theme attribute with the input color. If that is
     * not desired, use [refreshBorderStyle] to return the border to the style defined by the theme.
     */
    fun setBorderColor(
        borderColor: Int
    ) {
        // The override lasts until refreshBorderStyle is called or interactable changes.
        applyBorderStyle(this, selectCardStyle(interactable), borderColor)
    }

    companion object {
        private fun applyStyleToCard(card: MyChartCardView, cardStyle: ICardStyle) {
            // Apply corner radius
            card.radius = UiUtil.dpToPx(card.context, cardStyle.getBorderRadius())
            // Theme corner radius and elevation are in dp and are converted to pixels for the
            // view.
            card.elevation = UiUtil.dpToPx(card.context, cardStyle.getShadowElevation())

            // Apply shadow color
            val shadowColor = cardStyle.getDropShadowColor()
            // A shadow colour is set only when the theme gives one. Otherwise the view's current
            // shadow colours stay.
            if (shadowColor != null) {
                card.setOutlineAmbientShadowColor(shadowColor)
                card.setOutlineSpotShadowColor(shadowColor)
            }

            // No override is passed here, so restyling drops any colour from setBorderColor.
            applyBorderStyle(card, cardStyle, null)
            // Apply background color
            card.setCardBackgroundColor(cardStyle.getFillColor())
        }

        private fun applyBorderStyle(card: MyChartCardView, cardStyle: ICardStyle, overrideBorderColor: Int?) {
            // Precedence runs from the explicit override, to the theme's border colour, to
            // transparent, which draws no visible border.
            val borderColor = overrideBorderColor ?: cardStyle.getBorderColor() ?: Color.TRANSPARENT
            card.updateBorderPaint(
                borderColor,
                UiUtil.dpToPx(card.context, cardStyle.getBorderRadius()),
                UiUtil.dpToPx(card.context, cardStyle.getBorderWidth())
            )
        }

        fun selectCardStyle(isInteractable: Boolean): ICardStyle {
            // Throws when no theme is set, so building a card needs a theme from PEThemeProvider
            // first. The text view falls back to a default instead.
            val theme = PEThemeProvider.getTheme()!!
            return when {
                isInteractable -> theme.getInteractiveCardStyle()
                else -> theme.getCardStyle()
            }
        }
    }
}
