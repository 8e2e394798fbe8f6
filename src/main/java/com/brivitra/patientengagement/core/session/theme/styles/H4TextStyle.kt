/*
 * H4-ramp style. Unlike H1 to H3 it defaults to semi-bold and shares body text's default color
 * string, though a current theme still replaces its color with the header color.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

internal class H4TextStyle : TextStyle() {
    init {
        setFontRamp(FontRamp.H4)
        setFontSize(18.0F)
        setFontWeight(FontWeight.SemiBold)
        // Black is used only when parseTextColor returns null.
        setFontColor(parseTextColor("#363636") ?: Color.BLACK)
    }

    override fun getColor(forceUseStyleColor: Boolean): Int {
        val currentTheme = if (!forceUseStyleColor) ContextProvider.getCurrentTheme() else null
        return if (currentTheme != null) {
            currentTheme.getBrandedColor(
                getApplicationAPI()?.appContext,
                IPETheme.BrandedColor.HEADER_TEXT_COLOR
            )
        } else {
            super.getColor(forceUseStyleColor)
        }
    }

    override fun styleKey(): String {
        return "FontH4"
    }
}
