/*
 * Supplies the colors a Material radio button draws with, picking one of three fixed colors from
 * the button's enabled and selected state and returning it as a Compose State.
 */
package epic.mychart.android.library.accountsettings.accountsettings.defaultperson

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

internal class DefaultRadioButtonColors(
    private val selectedColor: Color,
    private val unselectedColor: Color,
    private val disabledColor: Color
) : RadioButtonColors {
    @Composable
    override fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
        // Disabled is checked first, so it wins over selection: enabled=false with selected=true
        // still yields disabledColor.
        val targetValue = when {
            !enabled -> disabledColor
            selected -> selectedColor
            else -> unselectedColor
        }
        // Only animate color changes while enabled; a disabled button switches immediately.
        return if (enabled) {
            // Fades from the previous color to the new target over 200 ms.
            animateColorAsState(targetValue, tween(durationMillis = 200))
        } else {
            // Returns a State holding the latest target with no transition.
            rememberUpdatedState(targetValue)
        }
    }
}
