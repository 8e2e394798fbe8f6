package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle

/**
 * Custom text view to be used throughout the app, styled by the theme's style for its font ramp.
 */
open class MyChartTextView : AppCompatTextView {
    // Default to body ramp
    var fontRamp: FontRamp = FontRamp.Body
        set(value) {
            field = value
            // Changing the ramp restyles at once, overwriting any colour, size or typeface set
            // directly on the view.
            applyTextStyle()
        }

    constructor(context: Context) : super(context) {
        applyTextStyle()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // readAttributes may already have styled the view through the fontRamp setter. This call
        // covers a null attrs.
        readAttributes(attrs)
        applyTextStyle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(attrs)
        applyTextStyle()
    }

    private fun applyTextStyle() {
        applyStyleToView(this, findTextStyle(fontRamp))
    }

    private fun readAttributes(attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(
                attrs,
                R.styleable.MyChartTextView,
            )?.apply {
                // Fetch ramp attr (from XML)
                val rampId = getInt(
                    R.styleable.MyChartTextView_fontRamp,
                    FontRamp.Body.attrValue
                )
                // Assigning through the setter styles the view here as well as in the constructor.
                fontRamp = FontRamp.fromAttrValue(rampId)
                recycle() // Always call recycle() when done with the TypedArray
            }
        }
    }

    companion object {
        private fun applyStyleToView(textView: TextView, textStyle: ITextStyle) {
            // Size is set in sp below, so the text follows the user's font scale.
            textView.setTextColor(textStyle.getColor(false))
            // Apply text size
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.getFontSize())

            // Apply font weight & style
            textView.typeface = textStyle.getFontWeight().getTypeface()
        }

        /**
         * Finds the current style for the specified font ramp.
         */
        @JvmStatic
        fun findTextStyle(fontRamp: FontRamp): ITextStyle {
            // With no theme, the ramp's default style is used, so this never fails for lack of a
            // theme.
            return PEThemeProvider.getTheme()?.getTextStyle(fontRamp)
                ?: fontRamp.getDefaultStyle(null)
        }
    }
}
