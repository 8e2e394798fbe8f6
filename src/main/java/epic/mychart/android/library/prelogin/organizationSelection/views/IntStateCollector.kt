/*
 * Collects an Int flow by passing every emitted value, in emission order, to the held state's q.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.runtime.o1
import kotlinx.coroutines.flow.FlowCollector

internal class IntStateCollector(private val state: o1) : FlowCollector<Int> {
    suspend fun emitValue(value: Int) {
        state.q(value)
    }

    override suspend fun emit(value: Int) {
        emitValue(value)
    }
}
