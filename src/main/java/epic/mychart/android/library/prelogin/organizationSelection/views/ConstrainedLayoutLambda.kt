/*
 * Captures a z, a content list and a placeables map at construction, and on each invoke forwards
 * them with the given w0.a scope to constraintSet.h.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.ui.layout.w0
import androidx.constraintlayout.compose.z

class ConstrainedLayoutLambda(
    private val constraintSet: z,
    private val content: List<*>,
    private val placeables: Map<*, *>
) : (w0.a) -> Unit {
    fun applyLayout(layoutScope: w0.a) {
        constraintSet.h(layoutScope, content, placeables)
    }

    override fun invoke(placementScope: w0.a) {
        applyLayout(placementScope)
    }
}
