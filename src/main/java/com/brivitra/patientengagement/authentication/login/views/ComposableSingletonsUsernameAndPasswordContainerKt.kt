/*
 * Keeps one composable lambda that draws UsernameAndPasswordContainer with sample values, several
 * empty strings, an organization name and nine callbacks that do nothing. When shouldExecute
 * allows, the lambda opens a trace section if tracing is on and reads or creates each callback in
 * a fixed slot order. It then builds a LocalPasskeyModel around the last callback and passes
 * everything to UsernameAndPasswordContainer with a 16 dp padding modifier. Otherwise it skips the
 * group.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel

internal object `ComposableSingletons$UsernameAndPasswordContainerKt` {
    /**
     * shouldExecute's first argument is false only when changed and 3 equals 2, the one case in
     * which the body may be skipped.
     */
    internal var `lambda$-549475988`: (Composer, Int) -> Any? = composableLambdaInstance(
        -549475988,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -549475988,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$UsernameAndPasswordContainerKt.lambda$-549475988.<anonymous> (UsernameAndPasswordContainer.kt:265)"
                )
            }
            // Callbacks are remembered so they keep the same instance across recompositions
            var onCredentialsChange = composer.rememberedValue()
            // onCredentialsChange takes a String and a LoginMode. The cast below to (String,
            // LoginMode) -> Unit is unchecked and relies on this slot being the first one read in
            // the group.
            if (onCredentialsChange === Composer.Empty) {
                onCredentialsChange = { _: String, _: LoginMode -> }
                composer.updateRememberedValue(onCredentialsChange)
            }
            var onPasskeyUsernameChange = composer.rememberedValue()
            if (onPasskeyUsernameChange === Composer.Empty) {
                onPasskeyUsernameChange = { _: String -> }
                composer.updateRememberedValue(onPasskeyUsernameChange)
            }
            var onGetHelpPressed = composer.rememberedValue()
            if (onGetHelpPressed === Composer.Empty) {
                onGetHelpPressed = {}
                composer.updateRememberedValue(onGetHelpPressed)
            }
            var onSignUpPressed = composer.rememberedValue()
            if (onSignUpPressed === Composer.Empty) {
                onSignUpPressed = { _: Context -> }
                composer.updateRememberedValue(onSignUpPressed)
            }
            var onHelpPressed = composer.rememberedValue()
            if (onHelpPressed === Composer.Empty) {
                // onHelpPressed takes a Context here, unlike the no-argument onGetHelpPressed
                // above. Each has its own slot, so swapping their order would hand the wrong
                // lambda to a cast.
                onHelpPressed = { _: Context -> }
                composer.updateRememberedValue(onHelpPressed)
            }
            var onOpenInBrowser = composer.rememberedValue()
            if (onOpenInBrowser === Composer.Empty) {
                onOpenInBrowser = { _: Context -> }
                composer.updateRememberedValue(onOpenInBrowser)
            }
            var onBackPressed = composer.rememberedValue()
            if (onBackPressed === Composer.Empty) {
                onBackPressed = {}
                composer.updateRememberedValue(onBackPressed)
            }
            var onSSOPressed = composer.rememberedValue()
            if (onSSOPressed === Composer.Empty) {
                onSSOPressed = {}
                composer.updateRememberedValue(onSSOPressed)
            }
            // Read last, this action is wrapped in a new LocalPasskeyModel on every run, so the
            // model changes identity each time while the action does not.
            var loginLocalPasskeyUserAction = composer.rememberedValue()
            if (loginLocalPasskeyUserAction === Composer.Empty) {
                loginLocalPasskeyUserAction = {}
                composer.updateRememberedValue(loginLocalPasskeyUserAction)
            }
            // Arguments follow the callee's parameter order, with callbacks placed between plain
            // values, so adding a parameter means checking every position. The Modifier adds 16 dp
            // of padding on all sides, and the two trailing integers are passed unchanged.
            UsernameAndPasswordContainer(
                "",
                "",
                onCredentialsChange as (String, LoginMode) -> Unit,
                "",
                "",
                onPasskeyUsernameChange as (String) -> Unit,
                "Conservancy Park Clinics",
                onGetHelpPressed as () -> Unit,
                null,
                true,
                true,
                true,
                onSignUpPressed as (Context) -> Unit,
                onHelpPressed as (Context) -> Unit,
                false,
                onOpenInBrowser as (Context) -> Unit,
                onBackPressed as () -> Unit,
                onSSOPressed as () -> Unit,
                OrganizationCardViewModel.LocalPasskeyModel(
                    "",
                    true,
                    loginLocalPasskeyUserAction as () -> Unit
                ),
                Modifier.padding(16.dp),
                composer,
                920350134,
                819686838
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When shouldExecute returns false, no slot is read, so the nine remembered callbacks
            // stay as the last run stored them.
            composer.skipToGroupEnd()
        }
    }
}
