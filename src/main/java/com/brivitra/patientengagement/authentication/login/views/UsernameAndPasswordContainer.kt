/*
 * Renders a username and password login form with a forgot-login link, a branded login button and
 * an optional local passkey button. It also shows a forgot-login-information screen whenever the
 * caller sets that flag. The caller owns all state: each keystroke goes out through setUsername or
 * setPassword and returns as username or password, and those values also decide whether the login
 * button is enabled. The login button and the keyboard Done action both call onLoginSelected, then
 * block further submissions for 500 ms through one local flag that a coroutine resets. When the
 * mode is UsernamePassword and accessibility is on, focus moves to the username field.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import android.text.InputType
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.MyChartSecureTextField
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.StandardButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Preview with sample credentials and blank labels, so both field labels fall back to their string
 * resources and the forgot link and passkey button both appear.
 */
@Preview
@Composable
fun PreviewUsernameAndPasswordContainer() {
    ProvidePreviewTheme {
        // showForgotLoginInformation is false here, so only the form is composed and the overlay
        // screen is not.
        UsernameAndPasswordContainer(
            usernameLabel = "",
            username = "sampleuser",
            setUsername = { _, _ -> },
            passwordLabel = "",
            password = "passw0rd",
            setPassword = { _ -> },
            orgName = "",
            onLoginSelected = {},
            mode = LoginMode.UsernamePassword,
            showForgotUsername = true,
            showForgotPassword = true,
            showExtraSupport = false,
            onForgotUsernameSelected = {},
            onForgotPasswordSelected = {},
            showForgotLoginInformation = false,
            onForgotLoginInformationSelected = {},
            onForgotLoginInformationDismissed = {},
            onExtraSupportSelected = {},
            localPasskeyModel = OrganizationCardViewModel.LocalPasskeyModel(
                loginUrl = "",
                showButton = true,
                onClick = { }
            ),
            modifier = Modifier
        )
    }
}

/**
 * Stateless form: the text fields are seeded from username and password, and every edit is
 * reported back, so the caller must feed the new values in again for the button state to change.
 */
@Composable
internal fun UsernameAndPasswordContainer(
    usernameLabel: String,
    username: String,
    setUsername: (String, LoginMode) -> Unit,
    passwordLabel: String,
    password: String,
    setPassword: (String) -> Unit,
    orgName: String,
    onLoginSelected: () -> Unit,
    mode: LoginMode,
    showForgotUsername: Boolean,
    showForgotPassword: Boolean,
    showExtraSupport: Boolean,
    onForgotUsernameSelected: (Context) -> Unit,
    onForgotPasswordSelected: (Context) -> Unit,
    showForgotLoginInformation: Boolean,
    onForgotLoginInformationSelected: (Context) -> Unit,
    onForgotLoginInformationDismissed: () -> Unit,
    onExtraSupportSelected: () -> Unit,
    localPasskeyModel: OrganizationCardViewModel.LocalPasskeyModel,
    modifier: Modifier
) {
    // Remembered so the same requester survives recomposition; it is attached to the username
    // field below and used by the focus effect.
    val usernameFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    val petheme = LocalPETheme.current

    // ifBlank replaces empty or whitespace-only labels, so a caller passing " " still gets the
    // default resource text.
    val usernameLabelFinal = usernameLabel.ifBlank { stringResource(R.string.wp_login_username) }
    val passwordLabelFinal = passwordLabel.ifBlank { stringResource(R.string.wp_login_password) }
    // Scope is bound to this composition, so lockout coroutines are cancelled if the form leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // Shared by the Done action and the login button, so a submission from either one blocks the
    // other for the same window.
    var buttonTempDisabled by remember { mutableStateOf(false) }

    // Keyed on mode, so it runs when the form first appears and again only when mode changes, not
    // on every recomposition.
    LaunchedEffect(mode) {
        // Focus is only requested for accessibility users, so sighted users do not get a keyboard
        // popping up uninvited.
        if (mode == LoginMode.UsernamePassword && AccessibilityUtil.isAccessibilityEnabled(context)) {
            usernameFocusRequester.requestFocus()
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The visible label is removed from semantics and focus so screen readers do not announce
        // it separately; the field below carries the same text as its content description.
        MyChartText(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .focusable(false)
                .clearAndSetSemantics { },
            text = usernameLabelFinal,
            fontRamp = FontRamp.Subtle
        )
        // Each change is reported with LoginMode.UsernamePassword, whatever the current mode is,
        // and the Next IME action moves focus on to the password field.
        MyChartTextField(
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(usernameFocusRequester)
                .semantics { contentDescription = usernameLabelFinal },
            hint = usernameLabelFinal,
            onTextChangedCallback = {
                setUsername(it, LoginMode.UsernamePassword)
            },
            startingValue = username,
            singleLine = true,
            transformationMethod = EndCursorTransformationMethod(),
            autofillHints = listOf("username"),
            imeAction = ImeAction.Next,
            onEditorAction = {
                focusManager.moveFocus(FocusDirection.Next)
            }
        )

        Spacer(Modifier.height(12.dp))

        // Treated like the username label: shown visually, hidden from accessibility, with the
        // secure field supplying its own hint.
        MyChartText(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .focusable(false)
                .clearAndSetSemantics { },
            text = passwordLabelFinal,
            fontRamp = FontRamp.Subtle
        )
        // Pressing Done on the keyboard submits under the same 500 ms lockout that gates the login
        // button. Empty fields are left to onLoginSelected, which names the missing one.
        MyChartSecureTextField(
            hintText = passwordLabelFinal,
            onTextChangedCallback = setPassword,
            startingValue = password,
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            autofillHints = listOf("password"),
            imeAction = ImeAction.Done,
            onEnterKeyExpected = {
                if (!buttonTempDisabled) {
                    // onLoginSelected runs first, and the lockout is started only after it.
                    onLoginSelected()
                    scope.launch {
                        buttonTempDisabled = true
                        // For example, Done at 0 ms submits, Done at 300 ms is dropped without
                        // being queued, and Done at 600 ms submits again.
                        delay(500)
                        buttonTempDisabled = false
                    }
                }
            }
        )

        // One link covers both recovery options and appears if either one is allowed; tapping it
        // only reports the request, and the caller must set showForgotLoginInformation to show the
        // screen.
        if (showForgotUsername || showForgotPassword) {
            Spacer(Modifier.height(8.dp))
            ForgotLoginInformationButton {
                onForgotLoginInformationSelected(context)
            }
        }

        Spacer(Modifier.height(32.dp))

        // Enabled only when both fields are non-empty and no lockout is running: username "a" with
        // an empty password stays disabled. The fill and text colors come from the branded theme
        // for this context.
        StandardButton(
            modifier = Modifier.padding(horizontal = 12.dp),
            text = stringResource(R.string.wp_login_login_button),
            isEnabled = username.isNotEmpty() && password.isNotEmpty() && !buttonTempDisabled,
            priority = TernaryPriority.Primary,
            customColors = StandardButtonCustomColors(
                fill = Color(
                    petheme.getBrandedColor(
                        context, IPETheme.BrandedColor.LOGIN_BUTTON_COLOR
                    )
                ),
                text = Color(
                    petheme.getBrandedColor(
                        context, IPETheme.BrandedColor.LOGIN_BUTTON_TEXT_COLOR
                    )
                )
            ),
            fillBehavior = ButtonFillBehavior.Fill,
            testTag = "usernamePassword_login",
            onPress = {
                onLoginSelected()
                // Briefly disable the button to avoid repeated submissions
                scope.launch {
                    // Setting the flag also greys out this button through isEnabled until the
                    // delay ends.
                    buttonTempDisabled = true
                    delay(500)
                    buttonTempDisabled = false
                }
            }
        )

        // Shown only when the passkey model asks for it, and placed below the login button with
        // the same horizontal inset.
        if (localPasskeyModel.showButton) {
            LocalPasskeyLoginButton(
                Modifier
                    .padding(horizontal = 12.dp)
                    .padding(top = 8.dp),
                localPasskeyModel
            )
        }
    }

    // Composed after the Column rather than inside it, so it is not laid out as part of the form.
    // It receives the raw labels, not the fallbacks, and has Epic ID help turned off.
    if (showForgotLoginInformation) {
        ForgotLoginInformationScreen(
            usernameLabel = usernameLabel,
            passwordLabel = passwordLabel,
            orgName = orgName,
            showUsernameRecovery = showForgotUsername,
            showPasswordRecovery = showForgotPassword,
            showNeedMoreHelp = showExtraSupport,
            showEpicIdHelp = false,
            isEpicIdOnly = false,
            onForgotEpicID = { },
            onForgotUsernameSelected = onForgotUsernameSelected,
            onForgotPasswordSelected = onForgotPasswordSelected,
            onExtraSupportSelected = onExtraSupportSelected,
            theme = petheme,
            onDismiss = onForgotLoginInformationDismissed
        )
    }
}
