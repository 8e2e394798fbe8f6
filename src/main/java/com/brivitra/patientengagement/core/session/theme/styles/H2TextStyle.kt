/*
 * H2-ramp style; its init values are defaults that applyThemeStyle may replace when the settings
 * hold a "FontH2" entry.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

internal class H2TextStyle : TextStyle() {
    init {
        setFontRamp(FontRamp.H2)
        setFontSize(22.78F)
        setFontWeight(FontWeight.Regular)
        setFontColor(parseTextColor("#000000") ?: Color.BLACK)
    }

    /**
     * Example: with forceUseStyleColor false and a theme present, the theme's header color is
     * returned; with a null theme, or with true, the parsed or themed font color is returned.
     */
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
        return "FontH2"
    }
}
