/*
 * Display-ramp text style whose init values are defaults that applyThemeStyle may later replace
 * under the key "FontDisplay". Its color is the current theme's header color unless the caller
 * forces the style color or no theme is set.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

internal class DisplayTextStyle : TextStyle() {
    init {
        setFontRamp(FontRamp.Display)
        setFontSize(25.63F)
        setFontWeight(FontWeight.SemiBold)
        setFontColor(parseTextColor("#000000") ?: Color.BLACK)
    }

    override fun getColor(forceUseStyleColor: Boolean): Int {
        // Passing true skips the theme lookup entirely, so the stored font color is used.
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
        return "FontDisplay"
    }
}
