/*
 * Keeps two composable lambdas as fields of one object, each created once through
 * composableLambdaInstance, that draw PasskeyWidget with fixed sample values and callbacks that do
 * nothing. On each call, a lambda either runs its body or lets the composer skip the group. A run
 * opens an optional trace section, loads or creates its remembered callbacks, calls PasskeyWidget
 * and closes the section. The two lambdas differ only in PasskeyWidget's fourth argument.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$PasskeyWidgetKt` {
    /**
     * The integer key given to composableLambdaInstance is reused as the traceEventStart key.
     * shouldExecute gets a first argument that is false only when the low two bits of changed are
     * 2. For example, changed = 6 gives 6 and 3 = 2, which lets the composer skip the body.
     */
    internal var `lambda$-1712304702`: (Composer, Int) -> Any? = composableLambdaInstance(
        -1712304702,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1712304702,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$PasskeyWidgetKt.lambda$-1712304702.<anonymous> (PasskeyWidget.kt:189)"
                )
            }
            // Callbacks are remembered so they keep the same instance across recompositions
            var onBack = composer.rememberedValue()
            // rememberedValue yields Composer.Empty on first composition, so the lambda is made
            // and stored only once. Slots are read in call order, so onBack must stay ahead of
            // onForgotUsername, or the casts below would receive the wrong object.
            if (onBack === Composer.Empty) {
                onBack = { _: Context -> }
                composer.updateRememberedValue(onBack)
            }
            var onForgotUsername = composer.rememberedValue()
            if (onForgotUsername === Composer.Empty) {
                onForgotUsername = {}
                composer.updateRememberedValue(onForgotUsername)
            }
            PasskeyWidget(
                onBack as (Context) -> Unit,
                onForgotUsername as () -> Unit,
                "User123",
                false,
                true,
                null,
                composer,
                28086,
                32
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }

    /**
     * Same steps as the lambda above under its own key, but PasskeyWidget's fourth argument is
     * true.
     */
    internal var `lambda$-1891157169`: (Composer, Int) -> Any? = composableLambdaInstance(
        -1891157169,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1891157169,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$PasskeyWidgetKt.lambda$-1891157169.<anonymous> (PasskeyWidget.kt:203)"
                )
            }
            var onBack = composer.rememberedValue()
            if (onBack === Composer.Empty) {
                onBack = { _: Context -> }
                composer.updateRememberedValue(onBack)
            }
            var onForgotUsername = composer.rememberedValue()
            if (onForgotUsername === Composer.Empty) {
                onForgotUsername = {}
                composer.updateRememberedValue(onForgotUsername)
            }
            PasskeyWidget(
                onBack as (Context) -> Unit,
                onForgotUsername as () -> Unit,
                "User123",
                true,
                true,
                null,
                composer,
                28086,
                32
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
