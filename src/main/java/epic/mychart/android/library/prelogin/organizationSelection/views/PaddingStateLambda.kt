package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.layout.r0
import androidx.compose.runtime.q1

/**
 * Function of r0 that passes each value it receives, along with the q1 held since construction, to
 * setContentPadding.
 */
internal class PaddingStateLambda(private val paddingState: q1<r0>) : (r0) -> Unit {
    fun updatePadding(newPadding: r0) {
        setContentPadding(paddingState, newPadding)
    }

    override fun invoke(newPadding: r0) {
        updatePadding(newPadding)
    }
}
