/*
 * Defines two login buttons built on the shared core button components, each paired with a preview
 * rendered inside the preview theme. Both take a caller-supplied modifier and pass clicks straight
 * to the core button's onPress, so neither holds any state of its own.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.LinkButton
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority

/**
 * Renders as a text link. UI tests find it by its test tag, so changing the tag breaks those
 * lookups.
 */
@Composable
internal fun ForgotLoginInformationButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    LinkButton(
        text = stringResource(id = R.string.wp_login_forgot_login_info),
        testTag = "sharedLogin_forgotLoginInfo",
        modifier = modifier,
        onPress = onClick
    )
}

@Preview
@Composable
private fun ForgotLoginInformationButtonPreview() {
    ProvidePreviewTheme {
        ForgotLoginInformationButton(onClick = {})
    }
}

/**
 * Always draws the button, because only onClick is read from the model; the caller must check
 * showButton and loginUrl before composing this.
 */
@Composable
internal fun LocalPasskeyLoginButton(modifier: Modifier = Modifier, localPasskeyModel: OrganizationCardViewModel.LocalPasskeyModel) {
    StandardButton(
        text = stringResource(id = R.string.wp_login_log_in_with_passkey),
        testTag = "sharedLogin_passkeyLogin",
        modifier = modifier,
        icon = CoreButtonImageSpec.drawable(R.drawable.wp_person_with_key),
        priority = TernaryPriority.Secondary,
        fillBehavior = ButtonFillBehavior.Fill,
        onPress = localPasskeyModel.onClick
    )
}

@Preview
@Composable
private fun LocalPasskeyLoginButtonPreview() {
    // An empty loginUrl is harmless here because the button never reads it.
    ProvidePreviewTheme {
        // These callbacks are preview placeholders.
        LocalPasskeyLoginButton(localPasskeyModel = OrganizationCardViewModel.LocalPasskeyModel(
            loginUrl = "",
            showButton = true,
            onClick = {}
        ))
    }
}
