/*
 * Keeps two composable lambdas that each draw one login button with fixed sample values. One draws
 * a LocalPasskeyLoginButton fed by a LocalPasskeyModel; the other draws a
 * ForgotLoginInformationButton. Each runs only when composer.shouldExecute agrees, brackets the
 * call with a trace section while tracing is on, and keeps its single no-op callback in a
 * remembered slot.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel

internal object `ComposableSingletons$SharedLoginContainerKt` {
    /**
     * Only one remembered slot is read per run here. The trace key repeats the
     * composableLambdaInstance key 1517620323.
     */
    internal var `lambda$1517620323`: (Composer, Int) -> Any? = composableLambdaInstance(
        1517620323,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1517620323,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$SharedLoginContainerKt.lambda$1517620323.<anonymous> (SharedLoginContainer.kt:60)"
                )
            }
            // The callback is remembered so it keeps the same instance across recompositions
            var loginLocalPasskeyUserAction = composer.rememberedValue()
            if (loginLocalPasskeyUserAction === Composer.Empty) {
                loginLocalPasskeyUserAction = {}
                composer.updateRememberedValue(loginLocalPasskeyUserAction)
            }
            // The LocalPasskeyModel is built anew on every run from fixed values and the
            // remembered action, so only the action keeps its identity between runs.
            LocalPasskeyLoginButton(
                null,
                OrganizationCardViewModel.LocalPasskeyModel(
                    "",
                    true,
                    loginLocalPasskeyUserAction as () -> Unit
                ),
                composer,
                0,
                1
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Same run-or-skip and tracing steps as above under key -215790639, reading one slot for the
     * button's onPressed callback.
     */
    internal var `lambda$-215790639`: (Composer, Int) -> Any? = composableLambdaInstance(
        -215790639,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -215790639,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$SharedLoginContainerKt.lambda$-215790639.<anonymous> (SharedLoginContainer.kt:73)"
                )
            }
            var onPressed = composer.rememberedValue()
            if (onPressed === Composer.Empty) {
                onPressed = {}
                composer.updateRememberedValue(onPressed)
            }
            // The callback is cast from Any? without a check. This holds because this group's slot
            // is only written with the () -> Unit lambda made just above.
            ForgotLoginInformationButton(null, onPressed as () -> Unit, composer, 48, 1)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
