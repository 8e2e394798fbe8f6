/*
 * H3-ramp style, sized between H2 and H4, keyed "FontH3" for theme-setting lookup.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

internal class H3TextStyle : TextStyle() {
    init {
        // applyThemeStyle changes only size, weight and color, so it never alters this ramp.
        setFontRamp(FontRamp.H3)
        setFontSize(20.25F)
        setFontWeight(FontWeight.Regular)
        setFontColor(parseTextColor("#000000") ?: Color.BLACK)
    }

    override fun getColor(forceUseStyleColor: Boolean): Int {
        val currentTheme = if (!forceUseStyleColor) ContextProvider.getCurrentTheme() else null
        // The theme is looked up on each call, so the result follows whichever theme is current at
        // that moment.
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
        return "FontH3"
    }
}
