/*
 * Holds three composable lambdas, each of which draws one EpicIDContainer with fixed arguments and
 * no-op callbacks, so a login mode can be shown without a live view model. The lambdas share no
 * state. Each call to rememberScrollState is tied to the spot in the composition where that lambda
 * runs, so every use of a lambda scrolls on its own. Each lambda also builds a new
 * LocalPasskeyModel with an empty callback on every recomposition. All three use a 16.dp padding
 * modifier, and they differ only in the login stage, the email value and the LocalPasskeyModel
 * flag.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel

// Sample EpicIDContainer content, one per login mode.
internal object ComposableSingletons {
    /**
     * Starts EpicIDContainer at LoginMode.OneField with a full email address, an empty password
     * and LocalPasskeyModel("", false). Because each handler is an empty lambda, typing, help,
     * cancel and create-account taps change nothing, so the fields keep the values passed here.
     * canUsePasswordFallback is false and termsVisibility is true. Since the value is a val of
     * function type, every caller reuses the same lambda instance.
     */
    internal val oneFieldContent: @Composable () -> Unit = {
        val scrollState = rememberScrollState()
        val passkeyModel = OrganizationCardViewModel.LocalPasskeyModel("", false) {}
        val modifier = Modifier.padding(16.dp)
        EpicIDContainer(
            imageUri = "",
            emailAddress = "AlexSample@sampleorg.example",
            onEmailAddressChange = { _, _ -> },
            password = "",
            passkey = "sampleorg",
            onPasswordChange = { },
            enabled = true,
            initialStage = LoginMode.OneField,
            onForgotPassword = { },
            onHelp = { },
            onCreateAccount = { },
            onCancelAuthentication = { },
            organizationName = "Example Health Center",
            valuePropVisibility = false,
            iconUri = null,
            useEncryptedPasswordEntry = false,
            canCreateAccounts = true,
            enableCreateAccountClick = true,
            orgRequiresAppLogin = true,
            canUsePasswordFallback = false,
            termsVisibility = true,
            onTermsClick = {},
            onPrivacyClick = {},
            onSupportClick = {},
            showRosettaChip = false,
            onAboutClick = {},
            onPasswordForgot = {},
            sipFallback = {},
            isNoLoginPermittedOnThisDevice = false,
            scrollState = scrollState,
            authenticationModel = passkeyModel,
            modifier = modifier
        )
    }

    /**
     * Passes the same arguments as oneFieldContent except that initialStage is LoginMode.EpicID.
     * Any difference between the two renderings therefore comes only from how EpicIDContainer
     * handles that stage. A change made to one of these two lambdas must be copied to the other to
     * keep them matched.
     */
    internal val epicIdContent: @Composable () -> Unit = {
        val scrollState = rememberScrollState()
        val passkeyModel = OrganizationCardViewModel.LocalPasskeyModel("", false) {}
        val modifier = Modifier.padding(16.dp)
        EpicIDContainer(
            imageUri = "",
            emailAddress = "AlexSample@sampleorg.example",
            onEmailAddressChange = { _, _ -> },
            password = "",
            passkey = "sampleorg",
            onPasswordChange = { },
            enabled = true,
            initialStage = LoginMode.EpicID,
            onForgotPassword = { },
            onHelp = { },
            onCreateAccount = { },
            onCancelAuthentication = { },
            organizationName = "Example Health Center",
            valuePropVisibility = false,
            iconUri = null,
            useEncryptedPasswordEntry = false,
            canCreateAccounts = true,
            enableCreateAccountClick = true,
            orgRequiresAppLogin = true,
            canUsePasswordFallback = false,
            termsVisibility = true,
            onTermsClick = {},
            onPrivacyClick = {},
            onSupportClick = {},
            showRosettaChip = false,
            onAboutClick = {},
            onPasswordForgot = {},
            sipFallback = {},
            isNoLoginPermittedOnThisDevice = false,
            scrollState = scrollState,
            authenticationModel = passkeyModel,
            modifier = modifier
        )
    }

    /**
     * Differs from the other two lambdas in three arguments. emailAddress is a bare user name with
     * no "@" domain, LocalPasskeyModel gets true instead of false, and initialStage is
     * LoginMode.Local. Every other argument, including the empty imageUri, the null iconUri and
     * the false canUsePasswordFallback, matches the other two.
     */
    internal val localContent: @Composable () -> Unit = {
        val scrollState = rememberScrollState()
        val passkeyModel = OrganizationCardViewModel.LocalPasskeyModel("", true) {}
        val modifier = Modifier.padding(16.dp)
        EpicIDContainer(
            imageUri = "",
            emailAddress = "AlexSample",
            onEmailAddressChange = { _, _ -> },
            password = "",
            passkey = "sampleorg",
            onPasswordChange = { },
            enabled = true,
            initialStage = LoginMode.Local,
            onForgotPassword = { },
            onHelp = { },
            onCreateAccount = { },
            onCancelAuthentication = { },
            organizationName = "Example Health Center",
            valuePropVisibility = false,
            iconUri = null,
            useEncryptedPasswordEntry = false,
            canCreateAccounts = true,
            enableCreateAccountClick = true,
            orgRequiresAppLogin = true,
            canUsePasswordFallback = false,
            termsVisibility = true,
            onTermsClick = {},
            onPrivacyClick = {},
            onSupportClick = {},
            showRosettaChip = false,
            onAboutClick = {},
            onPasswordForgot = {},
            sipFallback = {},
            isNoLoginPermittedOnThisDevice = false,
            scrollState = scrollState,
            authenticationModel = passkeyModel,
            modifier = modifier
        )
    }
}
