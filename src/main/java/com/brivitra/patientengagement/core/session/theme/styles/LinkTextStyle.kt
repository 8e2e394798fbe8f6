/*
 * Link-ramp text style that resolves its color in three tiers: the branded color provider given at
 * construction, then the current theme's link color, then its stored font color.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider

internal class LinkTextStyle(colorProvider: IBrandedColorProvider?) : TextStyle() {
    init {
        setFontRamp(FontRamp.Link)
        setFontSize(16.0F)
        setFontWeight(FontWeight.Regular)
        setFontColor(parseTextColor("#246fb5") ?: Color.BLACK)
        setBrandedColorProvider(colorProvider)
    }

    /**
     * The provider is consulted even when forceUseStyleColor is true, so a provider link color
     * always wins. A null provider or a null color falls through.
     */
    override fun getColor(forceUseStyleColor: Boolean): Int {
        // When using color provider, query the branded color from provider
        getBrandedColorProvider()?.let { colorProvider ->
            colorProvider.getColor(IPETheme.BrandedColor.LINK_COLOR)?.let { color ->
                return color.toInt()
            }
        }

        // Otherwise, query the branded color from Theme
        val currentTheme = if (!forceUseStyleColor) ContextProvider.getCurrentTheme() else null
        // Example: with no provider color, flag false and a theme present, the theme's link color
        // is returned; with no theme, the stored color is returned.
        return if (currentTheme != null) {
            currentTheme.getBrandedColor(
                getApplicationAPI()?.appContext,
                IPETheme.BrandedColor.LINK_COLOR
            )
        } else {
            super.getColor(forceUseStyleColor)
        }
    }

    override fun styleKey(): String {
        return "FontLink"
    }
}
