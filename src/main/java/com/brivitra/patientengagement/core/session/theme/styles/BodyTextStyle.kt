/*
 * Supplies body-ramp defaults; with no getColor override it always returns its stored font color,
 * whatever the flag.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Color

internal class BodyTextStyle : TextStyle() {
    init {
        setFontRamp(FontRamp.Body)
        setFontSize(16.0F)
        setFontWeight(FontWeight.Regular)
        setFontColor(parseTextColor("#363636") ?: Color.BLACK)
    }

    override fun styleKey(): String {
        return "FontBody"
    }
}
