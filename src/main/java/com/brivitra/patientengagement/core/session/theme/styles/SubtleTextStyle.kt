/*
 * Subtle-ramp defaults, the smallest size here; with no getColor override it returns its stored
 * color.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color

internal class SubtleTextStyle : TextStyle() {
    init {
        setFontRamp(FontRamp.Subtle)
        setFontSize(14.22F)
        setFontWeight(FontWeight.Regular)
        setFontColor(parseTextColor("#646464") ?: Color.BLACK)
    }

    override fun styleKey(): String {
        return "FontSubtle"
    }
}
