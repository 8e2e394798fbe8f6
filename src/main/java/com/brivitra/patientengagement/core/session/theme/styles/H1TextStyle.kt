/*
 * H1-ramp style with the same default size as Display but regular weight. StyleProvider looks it
 * up under "FontH1" and may override size, weight and color after init.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme

internal class H1TextStyle : TextStyle() {
    init {
        setFontRamp(FontRamp.H1)
        setFontSize(25.63F)
        setFontWeight(FontWeight.Regular)
        setFontColor(parseTextColor("#000000") ?: Color.BLACK)
    }

    /**
     * A current theme's header color wins even over a FontColor applied from theme settings;
     * passing true returns the stored color instead.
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
        return "FontH1"
    }
}
