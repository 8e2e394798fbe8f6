/*
 * Semantics block that sets the content description to the server's organization name, or to an
 * empty string when that name is null; the card attaches it to its checkbox so the checkbox is
 * announced with the organization.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import epic.mychart.android.library.prelogin.WebServer

class OrgNameDescription(private val webServer: WebServer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        applyOrgDescription(semantics)
    }

    private fun applyOrgDescription(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = webServer.organizationName ?: "" }
}
