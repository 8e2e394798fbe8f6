/*
 * Builds a password change form inside a ComposeView, holding the old, new and confirm password
 * text in saveable Compose state. Each edit goes to the caller's callback as well as into that
 * state. All three values are wiped when the content leaves composition.
 * setupPasswordChangeCompose owns the state and the change wrappers and hands plain values down to
 * the stateless PasswordChangeForm. That form draws a subtitle, an optional old password field,
 * the new and confirm fields, and a submit button that is enabled only when the required fields
 * are non-empty.
 */
@file:JvmName("PasswordChangeCompose")

package epic.mychart.android.library.accountsettings

import android.text.InputType
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.text
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

import epic.mychart.android.library.R

/**
 * Callers receive the raw text on every keystroke, after the local state has already been updated.
 * onSubmit is passed through unchanged to both the keyboard Done action and the button.
 */
internal fun setupPasswordChangeCompose(
    composeView: ComposeView,
    showOldPassword: Boolean,
    subtitle: String,
    theme: IPETheme?,
    onOldPasswordChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    composeView.setContent {
        // rememberSaveable lets the entered text survive recreation of the composition. Each
        // remember call builds its own independent empty state.
        val oldPasswordState = rememberSaveable { createOldPasswordState() }
        val newPasswordState = rememberSaveable { createNewPasswordState() }
        val confirmPasswordState = rememberSaveable { createConfirmPasswordState() }

        // Clear the entered passwords when the content leaves composition
        DisposableEffect(Unit) {
            // The returned result's dispose sets all three states to the empty string when the
            // content leaves composition. Keying on Unit means this runs once per entry into
            // composition, not on every recomposition.
            createPasswordDisposableEffect(
                oldPasswordState,
                newPasswordState,
                confirmPasswordState,
                this
            )
        }

        // Reading the values here makes this composition recompose whenever a state changes, so
        // the form always receives the current text.
        val oldPassword = getOldPassword(oldPasswordState)
        val newPassword = getNewPassword(newPasswordState)
        val confirmPassword = getConfirmPassword(confirmPasswordState)

        // Keyed on the state and the caller's callback, so the same lambda is reused across
        // recompositions unless the caller passes a new callback. The local state is written
        // before the callback, so the form shows the new text regardless of what the caller does.
        val handleOldPasswordChange = remember(oldPasswordState, onOldPasswordChange) {
            { value: String ->
                assignOldPassword(oldPasswordState, value)
                onOldPasswordChange(value)
            }
        }
        val handleNewPasswordChange = remember(newPasswordState, onNewPasswordChange) {
            { value: String ->
                assignNewPassword(newPasswordState, value)
                onNewPasswordChange(value)
            }
        }
        val handleConfirmPasswordChange = remember(confirmPasswordState, onConfirmPasswordChange) {
            { value: String ->
                assignConfirmPassword(confirmPasswordState, value)
                onConfirmPasswordChange(value)
            }
        }

        // The form keeps no state of its own; everything it shows comes from these arguments.
        PasswordChangeForm(
            showOldPassword = showOldPassword,
            oldPassword = oldPassword,
            newPassword = newPassword,
            confirmPassword = confirmPassword,
            onOldPasswordChange = handleOldPasswordChange,
            onNewPasswordChange = handleNewPasswordChange,
            onConfirmPasswordChange = handleConfirmPasswordChange,
            onSubmit = onSubmit,
            subtitle = subtitle,
            theme = theme
        )
    }
}

/**
 * Each call returns a new state starting empty, so the three fields never share a value.
 */
private fun createOldPasswordState() = mutableStateOf("")
private fun createNewPasswordState() = mutableStateOf("")
private fun createConfirmPasswordState() = mutableStateOf("")

/**
 * Dispose result that blanks all three password states through the same setters other code in the
 * module can use.
 */
private class PasswordStateDisposableEffect(
    private val oldPasswordState: MutableState<String>,
    private val newPasswordState: MutableState<String>,
    private val confirmPasswordState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        setOldPassword(oldPasswordState, "")
        setNewPassword(newPasswordState, "")
        setConfirmPassword(confirmPasswordState, "")
    }
}

private fun createPasswordDisposableEffect(
    oldPasswordState: MutableState<String>,
    newPasswordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = PasswordStateDisposableEffect(
    oldPasswordState,
    newPasswordState,
    confirmPasswordState
)

private fun getOldPassword(state: MutableState<String>) = state.value

private fun getNewPassword(state: MutableState<String>) = state.value

private fun getConfirmPassword(state: MutableState<String>) = state.value

private fun assignOldPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun assignNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun assignConfirmPassword(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * These setters route through the private assign functions, so every write to a password state
 * takes the same path.
 */
internal fun setOldPassword(state: MutableState<String>, value: String) {
    assignOldPassword(state, value)
}

internal fun setNewPassword(state: MutableState<String>, value: String) {
    assignNewPassword(state, value)
}

internal fun setConfirmPassword(state: MutableState<String>, value: String) {
    assignConfirmPassword(state, value)
}

@Composable
internal fun PasswordChangeForm(
    showOldPassword: Boolean,
    oldPassword: String,
    newPassword: String,
    confirmPassword: String,
    onOldPasswordChange: (String) -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    subtitle: String,
    theme: IPETheme?,
    modifier: Modifier = Modifier
) {
    // Each label serves as both the hint and the accessibility description of its field.
    val oldPasswordLabel = stringResource(id = R.string.wp_settings_old_password_section)
    val newPasswordLabel = stringResource(id = R.string.wp_settings_new_password_section)
    val confirmPasswordLabel =
        stringResource(id = R.string.wp_settings_confirm_password_section)
    val submitLabel =
        stringResource(id = R.string.wp_settings_password_change_submit_button)

    Column(
        modifier = modifier
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        text(
            htmlText = subtitle,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            material3FontRamp = FontRamp.Body
        )

        // When hidden, the old password state stays empty and the submit button's enabled check
        // ignores it.
        if (showOldPassword) {
            MyChartSecureTextField(
                hintText = oldPasswordLabel,
                contentDescription = oldPasswordLabel,
                startingValue = oldPassword,
                onTextChangedCallback = onOldPasswordChange,
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                autofillHints = listOf("password"),
                imeAction = ImeAction.Next,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
        }

        // ImeAction.Next on the first fields lets the keyboard advance to the following field.
        MyChartSecureTextField(
            hintText = newPasswordLabel,
            contentDescription = newPasswordLabel,
            startingValue = newPassword,
            onTextChangedCallback = onNewPasswordChange,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            autofillHints = listOf("password"),
            imeAction = ImeAction.Next,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(16.dp))

        // Done on the last field calls onSubmit through onEnterKeyExpected, the same action as the
        // button.
        MyChartSecureTextField(
            hintText = confirmPasswordLabel,
            contentDescription = confirmPasswordLabel,
            startingValue = confirmPassword,
            onTextChangedCallback = onConfirmPasswordChange,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            autofillHints = listOf("password"),
            imeAction = ImeAction.Done,
            modifier = Modifier.fillMaxWidth(),
            onEnterKeyExpected = onSubmit
        )

        Spacer(modifier = Modifier.height(24.dp))

        // For example, with showOldPassword false, new "abc" and confirm "xyz", the button is
        // enabled, since only emptiness is checked. With showOldPassword true and an empty old
        // password, it stays disabled.
        StandardButton(
            text = submitLabel,
            onPress = onSubmit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            testTag = "passwordChange_submit",
            isEnabled = newPassword.isNotEmpty() && confirmPassword.isNotEmpty() &&
                (!showOldPassword || oldPassword.isNotEmpty())
        )
    }
}
