package com.brivitra.patientengagement.core.session.theme.override

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

/**
 * A default implementation of [RadioButtonColors] for use in modifying the radio button colors with custom
 * styled IPE branded [selectedColor], [unselectedColor], and [disabledColor]
 */
internal class DefaultRadioButtonColors(
    private val selectedColor: Color,
    private val unselectedColor: Color,
    private val disabledColor: Color
) : RadioButtonColors {

    /**
     * Represents the color used for the radio button, depending on [enabled] and [selected].
     *
     * @param enabled whether the [RadioButton] is enabled or not
     * @param selected whether the [RadioButton] is selected or not
     */
    @Composable
    override fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
        // Disabled is checked first, so a selected but disabled button shows disabledColor, not
        // selectedColor.
        val target = if (!enabled) {
            disabledColor
        } else if (!selected) {
            unselectedColor
        } else {
            selectedColor
        }

        // Animate color changes only while the radio button is enabled
        return if (enabled) {
            // Selection changes while enabled fade over 200 ms.
            val duration = 200
            animateColorAsState(target, tween(durationMillis = duration))
        } else {
            // Disabled colors apply at once. When enabled flips, the other branch's remembered
            // state is dropped, so that change snaps instead of fading.
            rememberUpdatedState(target)
        }
    }
}
