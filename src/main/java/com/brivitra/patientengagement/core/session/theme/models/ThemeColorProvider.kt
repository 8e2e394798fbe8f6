package com.brivitra.patientengagement.core.session.theme.models

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat

import java.io.Serializable

class ThemeColorProvider(themeSettings: ThemeSettings) : IBrandedColorProvider, Serializable {
    private val themeColors: ThemeColors? = themeSettings.colors

    /**
     * This function may return null.
     */
    override fun getColor(color: IPETheme.BrandedColor): Int? {
        // Returns null when the theme has no colors, the MyChartRef component API is absent, or no
        // web CSS color key names a defined color.
        val themeColors = themeColors ?: return null
        val webCSSColorKeys = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
        )?.getWebCSSColorKeys(color) ?: return null

        // Color keys are tried in order, and the first one this theme defines wins.
        val colorVal = webCSSColorKeys.firstNotNullOfOrNull { item ->
            themeColors.getColorValue(item)
        } ?: return null

        // Stored values are hex in RRGGBBAA order, with alpha last.
        return ColorUtils.parseColor(colorVal, HexColorFormat.RRGGBBAA)
    }
}
