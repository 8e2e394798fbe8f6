package com.brivitra.patientengagement.core.compose.button

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * Token layer for [CoreButton].
 *
 * The resolution of each button style lives in a dedicated `*Tokens` factory
 * (e.g., [standardButtonTokens], [imageButtonTokens], [actionStripButtonTokens]) that takes
 * [IPETheme], [CoreButtonViewModel] and a `Context`, reads the necessary theme colors, and returns a
 * [CoreButtonTokens].
 *
 * Each factory is split into a non-Composable `fooTokens(context, theme, model)` variant
 * and a Composable `fooButtonTokens(theme, model)` wrapper that reads the `Context` from
 * `LocalContext.current` and delegates.
 */

/**
 * Sizing and colors for a [CoreButton].
 */
internal data class CoreButtonTokens(
    val colors: Colors,
    val measurements: Measurements
) {
    /**
     * Fill, text, icon, and border colors for all button states.
     *
     * Pressed states fall back to their corresponding default state; [disabledFill] and [disabledText]
     * are required. [disabledIcon] and [spinner] default to [disabledText].
     */
    data class Colors(
        val fill: Color,
        val text: Color,
        val icon: Color,
        val border: Color? = null,
        val pressedFill: Color = fill,
        val pressedText: Color = text,
        val pressedIcon: Color = icon,
        val pressedBorder: Color? = border,
        val disabledFill: Color,
        val disabledText: Color,
        val disabledIcon: Color = disabledText,
        val disabledBorder: Color? = null,
        val spinner: Color = disabledText
    ) {
        /**
         * Resolves the effective colors for the given interaction state.
         *
         * - `enabled = false, pressed = _` → disabled colors
         * - `enabled = true,  pressed = true`  → pressed colors
         * - `enabled = true,  pressed = false` → default colors
         */
        fun resolve(isEnabled: Boolean, isPressed: Boolean): ActiveButtonColors = when {
            // Disabled is checked first, so pressing a disabled button still shows the disabled
            // colors. disabledBorder is null unless given, so disabled buttons draw no border by
            // default.
            !isEnabled -> ActiveButtonColors(disabledFill, disabledText, disabledIcon, disabledBorder)
            // Pressed values fall back to the resting ones unless the factory sets them, so an
            // unset pressed state shows no change.
            isPressed -> ActiveButtonColors(pressedFill, pressedText, pressedIcon, pressedBorder)
            else -> ActiveButtonColors(fill, text, icon, border)
        }
    }

    /** Spatial and shape values in dp. */
    data class Measurements(
        val paddingH: Dp,
        val paddingV: Dp,
        val iconSize: Dp,
        val spacing: Dp,
        val cornerRadius: Dp = 0.dp,
        val borderWidth: Dp = 0.dp,
        val pressedBorderWidth: Dp = 0.dp
    ) {
        /**
         * Declared in the body rather than the constructor, so copy() cannot change it, equals()
         * and hashCode() ignore it, and every Measurements reports 2.
         */
        val lineCount: Int = 2

        /**
         * Hairline outline width, always `1dp`. Distinct from [borderWidth], which is the variant-specific resting border.
         */
        val outlineWidth: Dp = 1.dp
    }
}
