/*
 * Renders the secondary login options as one vertical column: an optional passkey widget, optional
 * biometric and passcode buttons, then one button per organization login method. Every button goes
 * through a shared private wrapper, so they all share one look. The container gives a single
 * remembered FocusRequester to the first option shown, in the order passkey, biometric, passcode,
 * first login method. It requests focus whenever mode becomes Secondary. Login-method icons come
 * from a helper that prefers a non-blank image URL and otherwise falls back to a tinted
 * question-mark drawable.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.R as CoreR
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.StandardButtonCustomColors
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.images.IImageDataSource

/**
 * Preview with every built-in option shown; loginMethods is empty, so no method buttons appear and
 * the passkey widget receives focus.
 */
@Composable
fun PreviewSecondaryLoginContainer(){
    ProvidePreviewTheme{
        SecondaryLoginContainer(
            showBiometric = true,
            showPasscode = true,
            showPasskey = true,
            onBiometricLoginSelected = {},
            onPasscodeLoginSelected = {},
            onPasskeyLoginSelected = {},
            onEditSelected = {},
            username = "myUser",
            showPasskeyEdit = true,
            loginMethods = emptyList(),
            mode = LoginMode.Secondary,
            buttonsEnabled = true,
            passkeyEnabled = true
        )
    }

}

/**
 * Same as the first preview but with showPasskey false, so the focus requester moves to the
 * biometric button.
 */
@Composable
fun PreviewSecondaryLoginContainer_NoPasskey(){
    ProvidePreviewTheme{
        SecondaryLoginContainer(
            showBiometric = true,
            showPasscode = true,
            showPasskey = false,
            onBiometricLoginSelected = {},
            onPasscodeLoginSelected = {},
            onPasskeyLoginSelected = {},
            onEditSelected = {},
            username = "myUser",
            showPasskeyEdit = true,
            loginMethods = emptyList(),
            mode = LoginMode.Secondary,
            buttonsEnabled = true,
            passkeyEnabled = true
        )
    }

}

/**
 * Fixes priority, a 32dp icon and fill behavior, so callers vary only text, icon, enabled state,
 * modifier, test tag, tinting and colors.
 */
@Composable
private fun SecondaryLoginButton(
    text: String,
    iconSpec: CoreButtonImageSpec,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
    shouldTintIcon: Boolean = true,
    customColors: StandardButtonCustomColors? = null
) {
    StandardButton(
        text = text,
        testTag = testTag,
        modifier = modifier,
        icon = iconSpec,
        priority = TernaryPriority.Primary,
        iconSize = 32.dp,
        shouldTintIcon = shouldTintIcon,
        fillBehavior = ButtonFillBehavior.Fill,
        isEnabled = enabled,
        customColors = customColors,
        onPress = onClick
    )
}


@Composable
fun SecondaryLoginContainer(
    showBiometric: Boolean,
    showPasscode: Boolean,
    showPasskey: Boolean,
    onBiometricLoginSelected: () -> Unit,
    onEditSelected: (username: String) -> Unit,
    onPasscodeLoginSelected: () -> Unit,
    onPasskeyLoginSelected: () -> Unit,
    username: String,
    loginMethods: List<OrganizationCardViewModel.LoginMethodModel>,
    mode: LoginMode?,
    showPasskeyEdit: Boolean,
    buttonsEnabled: Boolean,
    passkeyEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Read during composition because login-method click lambdas run later, outside composition,
    // and model.onSelected needs a Context.
    val context = LocalContext.current
    // Remembered so the same requester survives recomposition; the flags below attach it to at
    // most one element.
    val focusRequester: FocusRequester = remember { FocusRequester() }
    // Each flag requires every earlier option to be hidden, so at most one is true. For example,
    // with passkey and biometric hidden and passcode shown, only shouldFocusPasscode is true.
    val shouldFocusBiometric = !showPasskey && showBiometric
    val shouldFocusPasscode = !showPasskey && !showBiometric && showPasscode
    // Also requires a non-empty list, because only index 0 can take the requester.
    val shouldFocusLoginMethods = !showPasskey && !showBiometric && !showPasscode && loginMethods.isNotEmpty()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Hide keyboard at first display
    LaunchedEffect(Unit) {
        // The controller can be null, hence the safe call; the Unit key makes this run once when
        // the container enters composition.
        keyboardController?.hide()
    }

    // Focus on the secondary buttons
    LaunchedEffect(mode) {
        // The guard matches the cases in which some shown element carries the requester, so focus
        // is requested only when it has a target. A null or non-Secondary mode never requests
        // focus, and the effect re-runs on each mode change.
        if (mode == LoginMode.Secondary && (showPasskey || showPasscode || showBiometric || loginMethods.isNotEmpty())) {
            focusRequester.requestFocus()
        }
    }


    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showPasskey) {
            // The passkey widget takes the requester unconditionally, since it comes first in the
            // focus order whenever it is shown. Note that loading receives passkeyEnabled and
            // isVerifying receives showPasskeyEdit.
            PasskeyWidget(
                username = username,
                isVerifying = showPasskeyEdit,
                onEditSelected = { onEditSelected(username) },
                onPasskeyLoginSelected = onPasskeyLoginSelected,
                loading = passkeyEnabled,
                modifier = Modifier.focusRequester(focusRequester)
            )

            // Extra spacing appears only after the passkey widget; the buttons rely on their own
            // vertical padding.
            Spacer(modifier = Modifier.height(12.dp))
        }

        if (showBiometric) {
            SecondaryLoginButton(
                text = stringResource(R.string.wp_login_login_with_biometrics),
                iconSpec = CoreButtonImageSpec.drawable(
                    resourceId = R.drawable.wp_icon_biometric
                ),
                onClick = onBiometricLoginSelected,
                modifier = Modifier
                    .padding(horizontal = 32.dp, vertical = 4.dp)
                    .then(
                        if (shouldFocusBiometric) {
                            // Attached only when biometric is the first option shown; otherwise an
                            // empty Modifier leaves the chain unchanged.
                            Modifier.focusRequester(focusRequester)
                        } else Modifier
                    ),
                testTag = "secondaryLogin_biometric",
                enabled = buttonsEnabled,
                )
        }

        if (showPasscode) {
            SecondaryLoginButton(
                text = stringResource(R.string.wp_login_login_with_passcode),
                iconSpec = CoreButtonImageSpec.drawable(
                    resourceId = R.drawable.wp_icon_keypad
                ),
                modifier = Modifier
                    .padding(horizontal = 32.dp, vertical = 4.dp)
                    .then(
                        if (shouldFocusPasscode) {
                            // Passcode takes focus only when both passkey and biometric are
                            // hidden.
                            Modifier.focusRequester(focusRequester)
                        } else Modifier
                    ),
                onClick = onPasscodeLoginSelected,
                testTag = "secondaryLogin_passcode",
                enabled = buttonsEnabled,
                )
        }

        // The index drives both the test tag and the focus choice; for example, the third method
        // gets "secondaryLogin_method_2".
        loginMethods.forEachIndexed { index, model ->
            val (iconSpec, shouldTint) = loginMethodIcon(model.imageSource)
            val testTag = "secondaryLogin_method_$index"
            // Each method supplies its own fill and text colors, overriding the standard button
            // colors.
            val customColors = StandardButtonCustomColors(fill = model.buttonColor, text = model.textColor)
            SecondaryLoginButton(
                text = model.name,
                iconSpec = iconSpec,
                modifier = Modifier
                    .padding(horizontal = 32.dp, vertical = 4.dp)
                    .then(
                        if (shouldFocusLoginMethods && index == 0) {
                            // Only the first method can take focus, and only when no built-in
                            // option is shown.
                            Modifier.focusRequester(focusRequester)
                        } else Modifier
                    ),
                onClick = { model.onSelected(context) },
                testTag = testTag,
                shouldTintIcon = shouldTint,
                customColors = customColors,
                enabled = buttonsEnabled,
            )
        }
    }
}


@Composable
private fun loginMethodIcon(source: IImageDataSource): Pair<CoreButtonImageSpec, Boolean> {
    // A blank URL counts as missing, so a value such as "  " falls back to the drawable, the same
    // as null.
    val imageURIString = source.imageURL?.takeIf { it.isNotBlank() }

    return if (imageURIString != null) {
        // Loads the image from the URL with no tint, so its colors are kept; the spinner color is
        // left Unspecified.
        Pair(
            CoreButtonImageSpec.dataSource(
                resource = imageURIString,
                spinnerColor = Color.Unspecified
            ),
            false
        )
    } else {
        // The fallback is a core drawable, returned with tinting enabled.
        Pair(
            CoreButtonImageSpec.drawable(
                resourceId = CoreR.drawable.wp_circle_with_question_mark
            ),
            true
        )
    }
}
