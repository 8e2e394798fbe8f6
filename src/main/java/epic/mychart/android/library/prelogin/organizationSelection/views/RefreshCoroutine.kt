/*
 * Suspend function value over a CoroutineScope; each invoke makes one performSearch call on
 * OrgSelectionActivity.orgState, which is read at the time of the call.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import kotlinx.coroutines.CoroutineScope

// Reruns the organization search once launched
internal class RefreshCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        OrgSelectionActivity.orgState.performSearch()
    }
}
