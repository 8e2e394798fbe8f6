package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Typeface

/**
 * The font weights a theme's text styles use; [value] is the theme setting's value.
 */
enum class FontWeight(val value: String, private val weight: Int) {
    Regular("Regular", 400),
    SemiBold("SemiBold", 600);

    fun getTypeface(): Typeface = Typeface.create(Typeface.DEFAULT, weight, false)

    fun toCompose(): androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight(weight)
}
