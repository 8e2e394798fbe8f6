/*
 * Keeps one cached composable lambda, created once under a fixed key, that hands its composer and
 * change flags to bodyViewContent. When it runs, the body draws nothing and only opens and closes
 * a trace section while tracing is on.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$BasicBodyViewKt` {
  internal val bodyViewLambda: Function2<Composer, Int, Any?> = composableLambdaInstance(
      1308160601, false, { composer: Composer, changed: Int ->
    bodyViewContent(composer, changed)
  })

  private fun bodyViewContent(composer: Composer, changed: Int) {
    // The body runs unless the low two bits of changed equal 0b0010: changed = 0 gives 0 != 2 and
    // runs, while changed = 2 lets the composer skip.
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(1308160601, changed, -1,
            "com.brivitra.patientengagement.core.compose.capturedworkflow.ComposableSingletons${'$'}BasicBodyViewKt.lambda$1308160601.<anonymous> (BasicBodyView.kt:26)")
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
