/*
 * Keeps two composable lambdas that draw SecondaryLoginContainer with fixed sample data and
 * callbacks that do nothing. One passes an empty list of login methods and the other passes two
 * sample methods. Each lambda runs its body only when composer.shouldExecute allows; otherwise it
 * skips to the group end. It brackets the body with a trace section while tracing is on. All
 * callbacks and sample image sources live in remembered slots, so a composition reuses the same
 * instances on every recomposition, and the slots must be read in the same order each time.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.images.IImageDataSource

internal object `ComposableSingletons$SecondaryLoginContainerKt` {
    /**
     * The first argument to shouldExecute is false only when changed and 3 equals 2. For example,
     * changed = 2 allows a skip, while changed = 1 gives 1 and 3 = 1, so the body runs.
     */
    internal var `lambda$-1261375658`: (Composer, Int) -> Any? = composableLambdaInstance(
        -1261375658,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1261375658,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$SecondaryLoginContainerKt.lambda$-1261375658.<anonymous> (SecondaryLoginContainer.kt:225)"
                )
            }
            // The list is not remembered, so it takes no slot and does not shift the order of the
            // remembered reads below.
            val loginMethods = emptyList<OrganizationCardViewModel.LoginMethodModel>()
            // Callbacks are remembered so they keep the same instance across recompositions
            var onBackPressed = composer.rememberedValue()
            if (onBackPressed === Composer.Empty) {
                onBackPressed = {}
                composer.updateRememberedValue(onBackPressed)
            }
            var onSignUpPressed = composer.rememberedValue()
            if (onSignUpPressed === Composer.Empty) {
                onSignUpPressed = { _: Context -> }
                composer.updateRememberedValue(onSignUpPressed)
            }
            var onHelpPressed = composer.rememberedValue()
            if (onHelpPressed === Composer.Empty) {
                onHelpPressed = {}
                composer.updateRememberedValue(onHelpPressed)
            }
            var onLoginMethodSelectAction = composer.rememberedValue()
            if (onLoginMethodSelectAction === Composer.Empty) {
                onLoginMethodSelectAction = {}
                composer.updateRememberedValue(onLoginMethodSelectAction)
            }
            // Four remembered callbacks are passed in the order onBackPressed, onSignUpPressed,
            // onHelpPressed, onLoginMethodSelectAction. Their casts from Any? are unchecked, so
            // each slot must hold a function of the matching shape. The third argument is true
            // here and false in the second lambda.
            SecondaryLoginContainer(
                true,
                true,
                true,
                onBackPressed as () -> Unit,
                onSignUpPressed as (Context) -> Unit,
                onHelpPressed as () -> Unit,
                onLoginMethodSelectAction as () -> Unit,
                "patient@mail.example",
                loginMethods,
                null,
                false,
                true,
                true,
                null,
                composer,
                920350134,
                438,
                8192
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached when shouldExecute returns false; nothing in the body runs, so no remembered
            // slot is read or written on this pass.
            composer.skipToGroupEnd()
        }
    }

    /**
     * Builds two sample login methods before calling SecondaryLoginContainer, so this lambda reads
     * eight remembered slots per run instead of four.
     */
    internal var `lambda$-1232908380`: (Composer, Int) -> Any? = composableLambdaInstance(
        -1232908380,
        false
    ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1232908380,
                    changed,
                    -1,
                    "com.brivitra.patientengagement.authentication.login.views.ComposableSingletons\$SecondaryLoginContainerKt.lambda$-1232908380.<anonymous> (SecondaryLoginContainer.kt:246)"
                )
            }
            // Each sample image source and click action gets its own remembered slot, so the two
            // LoginMethodModel objects never share an instance. The order must be kept: image,
            // action, second image, second action, then the four screen callbacks.
            var mockImage = composer.rememberedValue()
            if (mockImage === Composer.Empty) {
                mockImage = IImageDataSource {
                    "" }
                composer.updateRememberedValue(mockImage)
            }
            var loginClickAction = composer.rememberedValue()
            if (loginClickAction === Composer.Empty) {
                loginClickAction = { _: Context -> }
                composer.updateRememberedValue(loginClickAction)
            }
            // The model is rebuilt on every run from remembered parts, so only its pieces, not the
            // model itself, keep their identity across recompositions.
            val loginMethodModel = OrganizationCardViewModel.LoginMethodModel(
                mockImage as IImageDataSource,
                "Custom Login Method 1",
                loginClickAction as (Context) -> Unit,
                Color.Companion.b(),
                Color.Companion.h(),
                null
            )
            var secondMockImage = composer.rememberedValue()
            if (secondMockImage === Composer.Empty) {
                secondMockImage = IImageDataSource {
                    "" }
                composer.updateRememberedValue(secondMockImage)
            }
            var secondLoginClickAction = composer.rememberedValue()
            if (secondLoginClickAction === Composer.Empty) {
                secondLoginClickAction = { _: Context -> }
                composer.updateRememberedValue(secondLoginClickAction)
            }
            val secondLoginMethodModel = OrganizationCardViewModel.LoginMethodModel(
                secondMockImage as IImageDataSource,
                "Another Method",
                secondLoginClickAction as (Context) -> Unit,
                Color.Companion.b(),
                Color.Companion.h(),
                null
            )
            // Both models go into the list in order, so "Custom Login Method 1" sits at index 0
            // and "Another Method" at index 1.
            val loginMethods = listOf(loginMethodModel, secondLoginMethodModel)
            var onBackPressed = composer.rememberedValue()
            if (onBackPressed === Composer.Empty) {
                onBackPressed = {}
                composer.updateRememberedValue(onBackPressed)
            }
            var onSignUpPressed = composer.rememberedValue()
            if (onSignUpPressed === Composer.Empty) {
                onSignUpPressed = { _: Context -> }
                composer.updateRememberedValue(onSignUpPressed)
            }
            var onHelpPressed = composer.rememberedValue()
            if (onHelpPressed === Composer.Empty) {
                onHelpPressed = {}
                composer.updateRememberedValue(onHelpPressed)
            }
            var onLoginMethodSelectAction = composer.rememberedValue()
            if (onLoginMethodSelectAction === Composer.Empty) {
                onLoginMethodSelectAction = {}
                composer.updateRememberedValue(onLoginMethodSelectAction)
            }
            // Apart from the non-empty loginMethods, the call matches the first lambda's except
            // that the third argument is false.
            SecondaryLoginContainer(
                true,
                true,
                false,
                onBackPressed as () -> Unit,
                onSignUpPressed as (Context) -> Unit,
                onHelpPressed as () -> Unit,
                onLoginMethodSelectAction as () -> Unit,
                "patient@mail.example",
                loginMethods,
                null,
                false,
                true,
                true,
                null,
                composer,
                819686838,
                438,
                8192
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
