/*
 * Supplies fixed theme values so previews can render without a live theme. Branded colors come
 * from a table of ARGB literals, and text styles are built per call from the font ramp. Each
 * style's color, size and weight feed consumers such as MyChartTextSegment, which turns the size
 * into sp and maps the weight to Compose.
 */
package com.brivitra.patientengagement.core.compose

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.FontWeight
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle

/** A data container for the values analogous to [IPETheme] */
object PreviewTheme : IPETheme {
    override fun getBackgroundImageUrl(): String = ""

    /**
     * The context is ignored, so previews may pass null. The when has no else branch, so adding a
     * BrandedColor entry forces a matching case here before the code compiles.
     */
    override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int {
        val colorInt = when (color) {
            // Each literal has FF as its top byte, which makes it an opaque ARGB color; most of
            // these literals exceed Int.MAX_VALUE, so Kotlin types the whole table as Long.
            IPETheme.BrandedColor.UNKNOWN -> 0xFF000000
            IPETheme.BrandedColor.PERSON_COLOR_1 -> 0xFF258CDB
            IPETheme.BrandedColor.PERSON_COLOR_2 -> 0xFF2C9B39
            IPETheme.BrandedColor.PERSON_COLOR_3 -> 0xFFD057C6
            IPETheme.BrandedColor.PERSON_COLOR_4 -> 0xFFA46FD9
            IPETheme.BrandedColor.PERSON_COLOR_5 -> 0xFF009793
            IPETheme.BrandedColor.PERSON_COLOR_6 -> 0xFFAB8030
            IPETheme.BrandedColor.PERSON_COLOR_7 -> 0xFFD76720
            // Requesting any person text color throws NotImplementedError, so a preview that reads
            // one of them crashes.
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_1,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_2,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_3,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_4,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_5,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_6,
            IPETheme.BrandedColor.PERSON_TEXT_COLOR_7,
            -> throw NotImplementedError()
            IPETheme.BrandedColor.BACKGROUND_COLOR -> 0xFFEDF3F9
            IPETheme.BrandedColor.BAR_BUTTON_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.BAR_TINT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.BAR_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.HEADER_TEXT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.INCONCLUSIVE_BUTTON_COLOR -> 0xFFA67CDE
            IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR -> 0xFFE0F1FF
            IPETheme.BrandedColor.LINK_COLOR -> 0xFF00A1DB
            IPETheme.BrandedColor.LOGIN_BUTTON_COLOR -> 0xFF09AA71
            IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR -> 0xFFFFE8E8
            IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR -> 0xFFD75E56
            IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR -> 0xFFD80000
            IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR -> 0xFF0091EA
            IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR -> 0xFFCCFFD8
            IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR -> 0xFF09AA71
            IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR -> 0xFFFFFFFF
            IPETheme.BrandedColor.POSITIVE_TEXT_COLOR -> 0xFF0F784A
            IPETheme.BrandedColor.SIGNUP_BUTTON_COLOR -> 0xFFEEEEEE
            IPETheme.BrandedColor.SIGNUP_BUTTON_TEXT_COLOR -> 0xFF000000
            IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.TINT_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.UNREAD_INDICATOR_COLOR -> 0xFF246FB5
            IPETheme.BrandedColor.UNREAD_INDICATOR_DOT_COLOR -> 0xFF41A0FF
            IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR -> 0xFFFFFFD0
            IPETheme.BrandedColor.POSITIVE_SEMANTIC_COLOR -> 0xFF09AA71
            IPETheme.BrandedColor.NEGATIVE_SEMANTIC_COLOR -> 0xFFD75E56
        }
        // Color(Long) reads the value as ARGB, and toArgb packs it back into the signed Int the
        // interface returns; for example, 0xFFFFFFFF becomes -1.
        return Color(colorInt.toLong()).toArgb()
    }

    override fun getTextStyle(fontRamp: FontRamp): ITextStyle {
        // A fresh anonymous style is made on each call and captures fontRamp, so its answers
        // depend only on the ramp passed in.
        return object : ITextStyle {
            override fun getFontRamp() = fontRamp

            /**
             * forceUseStyleColor is ignored; Link matches the LINK_COLOR branded value, and every
             * other ramp is black.
             */
            override fun getColor(forceUseStyleColor: Boolean): Int {
                return when (fontRamp) {
                    FontRamp.Link -> Color(0xFF00A1DB)
                    else -> Color(0xFF000000)
                }.toArgb()
            }

            /**
             * These are plain numbers that callers scale with .sp; H4, Body and Link share 17.
             * Because there is no else branch, a new FontRamp must be sized here too.
             */
            override fun getFontSize(): Float = when (fontRamp) {
                FontRamp.Display -> 34f
                FontRamp.H1 -> 28f
                FontRamp.H2 -> 22f
                FontRamp.H3 -> 20f
                FontRamp.H4 -> 17f
                FontRamp.Body -> 17f
                FontRamp.Subtle -> 15f
                FontRamp.Link -> 17f
            }

            /**
             * Display through H3 are SemiBold and everything else is Regular, so any new ramp
             * falls to Regular through the else branch.
             */
            override fun getFontWeight(): FontWeight = when (fontRamp) {
                FontRamp.Display,
                FontRamp.H1,
                FontRamp.H2,
                FontRamp.H3,
                -> FontWeight.SemiBold
                else -> FontWeight.Regular
            }
        }
    }

    /**
     * Always returns false, whatever the context.
     */
    override fun shouldTurnOffToDoTheme(context: Context?): Boolean = false
}
