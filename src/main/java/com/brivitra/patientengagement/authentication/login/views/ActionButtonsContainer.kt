package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.button.ButtonOrientation
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.button.ProvidePETheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.EqualWidthRow

/**
 * This composable provides a container to display the "Need Help?" and "Sign Up" buttons
 *
 * @property showNeedHelp shows the "Need Help?" button if true
 * @property showSignUp shows the "Sign Up" button if true
 * @property onSignUpSelected action performed when the "Sign Up" button is selected
 * @property onNeedHelpSelected action performed when the "Need Help?" button is selected
 * @property enabled disables clickability to the "Sign Up" button and "Need Help?" buttons if false
 * @property theme the theme to use when drawing the composable
 */
@Composable
fun ActionButtonsContainer(
    showNeedHelp: Boolean,
    showSignUp: Boolean,
    onSignUpSelected: () -> Unit,
    onNeedHelpSelected: () -> Unit,
    enabled: Boolean,
    theme: IPETheme? = null,
    modifier: Modifier
) {
    // When both flags are false the row has no children. Either button can be omitted
    // independently of the other.
    ProvidePETheme(theme ?: LocalPETheme.current) {
    EqualWidthRow(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp),
    ) {
        // Need help button

        if (showNeedHelp) {
            // The button is drawn even when enabled is false. Only the click is ignored, so the
            // layout stays the same whether or not input is allowed.
            StandardButton(
                onPress = { if (enabled) onNeedHelpSelected() },
                modifier = Modifier,
                text = LocalContext.current.getString(R.string.wp_login_need_help_button),
                priority = TernaryPriority.Tertiary,
                orientation = ButtonOrientation.Vertical,
                icon = CoreButtonImageSpec.drawable(R.drawable.wp_circle_with_question_mark)
            )
        }

        // Sign up button
        if (showSignUp) {
            // Only this button gets 4dp horizontal padding; the "Need Help?" button uses a bare
            // Modifier.
            StandardButton(
                onPress = { if (enabled) onSignUpSelected() },
                modifier = Modifier.padding(horizontal = 4.dp),
                text = LocalContext.current.getString(R.string.wp_login_sign_up),
                priority = TernaryPriority.Tertiary,
                orientation = ButtonOrientation.Vertical,
                icon = CoreButtonImageSpec.drawable(R.drawable.wp_person_with_plus)
            )
        }
    }
    }
}

/**
 * theme is omitted, so the preview renders with the null default.
 */
@Preview
@Composable
internal fun PreviewActionButtonsContainer() {
    ActionButtonsContainer(
        showSignUp = true,
        showNeedHelp = true,
        onSignUpSelected = {},
        onNeedHelpSelected = {},
        enabled = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    )
}
