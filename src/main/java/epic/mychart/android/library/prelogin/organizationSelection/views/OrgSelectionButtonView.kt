/*
 * Builds the bottom action area of organization selection from the shared
 * OrgSelectionActivity.orgState. The button's label shows the count of selected servers. On press
 * it takes the first server's id, resets the shared state, starts that organization's workflow and
 * then runs the caller's callback, in that order. BottomBar wraps the content in a white, shadowed
 * Surface whose padding follows window insets that a callback stores in local state.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

/**
 * Container for the "Add Organizations" button which anchors
 * the button to the bottom of the screen. Pressing the button
 * starts the workflow for the first selected organization and
 * then calls [onLaunchLogin].
 *
 * If there are no selected organizations, the button will be disabled
 */
@Composable
fun OrgSelectionButtonView(onLaunchLogin: () -> Unit) {
    // remember keeps the list reference from the first composition; the label count and enabled
    // flag come from it, while the click handler reads selectedServers again.
    val organizations = remember { OrgSelectionActivity.orgState.selectedServers }
    val context = LocalContext.current
    BottomBar {
        val text = stringResource(
            R.string.wp_org_selection_add_organizations_button,
            organizations.size.toString()
        )

        StandardButton(
            text = text,
            testTag = "orgSelection_addOrganizations",
            modifier = Modifier.padding(8.dp),
            priority = TernaryPriority.Primary,
            fillBehavior = ButtonFillBehavior.Fill,
            isEnabled = organizations.isNotEmpty()
        ) {
            // Index 0 depends on the button being enabled only for a non-empty list; the id is
            // captured before resetOrgState runs.
            val firstOrganization = OrgSelectionActivity.orgState.selectedServers[0]
            val firstOrganizationId = firstOrganization.organizationId
            OrgSelectionActivity.orgState.resetOrgState()
            // onLaunchLogin runs only after the workflow has been started with the captured id.
            OrgSelectionActivity.startOrgWorkflow(context, firstOrganizationId)
            onLaunchLogin()
        }
    }
}

@Composable
private fun BottomBar(content: @Composable () -> Unit) {
    // Starts at zero until the inset callback reports a value; assigning it recomposes BottomBar,
    // so the Surface picks up the new padding.
    var bottomPadding by remember { mutableStateOf(PaddingValues(0.dp)) }

    val view = LocalView.current
    val density = LocalDensity.current

    // The inset helper reports padding through updatePadding, and the trailing
    // padding(bottomPadding) applies the last reported value after fillMaxWidth.
    Surface(
        modifier = with(SystemBarsUtils) { Modifier.fillMaxWidth().addCustomWindowInsetPadding(
            view,
            density,
            applyLeft = true,
            applyRight = true,
            applyBottom = true,
            updatePadding = {
                bottomPadding = it
            }
        ) }.padding(bottomPadding),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        content()
    }
}
