/*
 * Supplies one stored composable lambda that emits a spacer item for a lazy list, built from a
 * 50.dp modifier. The body runs only when the composer says it must, and is wrapped in trace start
 * and end events while tracing is active.
 */
package epic.mychart.android.library.locales

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.d1
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object LanguagePickerComposables {
    /**
     * Created once in the object, so each use of composableLambda shares one lambda instance,
     * which forwards its scope, composer and flags to buildSpacerItem.
     */
    val composableLambda = composableLambdaInstance(566730603, false) { item: LazyItemScope, composer: Composer, i: Int -> buildSpacerItem(item, composer, i) }

    // Fixed-size spacer item shown in the language list.
    private fun buildSpacerItem(item: LazyItemScope, composer: Composer, i: Int) {

        // shouldExecute reads the change flags in i. When it returns false, skipToGroupEnd lets
        // the composer keep the spacer it emitted before.
        if (composer.shouldExecute((i and 0x11) != 16, i and 1)) {
            // The trace key matches the key given to composableLambdaInstance.
            if (isTraceInProgress()) {
                traceEventStart(
                    566730603,
                    i,
                    -1,
                    "epic.mychart.android.library.locales.ComposableSingletons" +
                            "\$LanguagePickerFragmentKt.lambda\$566730603.<anonymous> (LanguagePickerFragment.kt:116)",
                )
            }
            Spacer(
                d1.i(Modifier, 50.dp),
                composer,
                6
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
