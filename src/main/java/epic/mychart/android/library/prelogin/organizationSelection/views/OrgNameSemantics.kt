/*
 * Semantics block that gives an element the organization name as its content description, falling
 * back to an empty string when the name is null; the card attaches it to the logo area.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import epic.mychart.android.library.prelogin.WebServer

class OrgNameSemantics(private val webServer: WebServer) :
  (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
      applyOrgName(semantics)
  }

  public fun applyOrgName(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = webServer.organizationName ?: ""
  }
}
