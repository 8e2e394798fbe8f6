package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

/**
 * The list of organizations matching the search. With no match it shows a message, and, while
 * no location is set, a button that finds the device location.
 */
@Composable
fun OrgSelectionContentView(onUseLocationClick: () -> Unit) {
    val orgState = OrgSelectionActivity.orgState
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { Spacer(modifier = Modifier.height(8.dp)) }
        // Results are empty both when nothing was searched (no text and no location) and when a
        // search matched nothing.
        if (orgState.searchResults.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Blank text shows the prompt even when a location filter gave no match;
                    // otherwise the no-results message appears.
                    MyChartText(
                        if (orgState.searchText.value.isBlank()) R.string.wp_org_selection_search_prompt else R.string.wp_org_selection_no_results,
                        fontRamp = FontRamp.Subtle,
                        textAlign = TextAlign.Center
                    )
                    // Once a location filter is set, the device location button is hidden.
                    if (orgState.selectedCountry.value == null) {
                        Spacer(modifier = Modifier.height(16.dp))
                        StandardButton(
                            text = stringResource(R.string.wp_org_selection_nearby_orgs_button_text),
                            testTag = "orgSelectionContent_useLocation",
                            icon = CoreButtonImageSpec.drawable(R.drawable.wp_locationarrow),
                            priority = TernaryPriority.Secondary,
                            onPress = onUseLocationClick
                        )
                    }
                }
            }
        }
        // LazyColumn keys must be unique, so each result needs a distinct organizationId. A null
        // id maps to the empty key.
        items(orgState.searchResults, key = { it.first.organizationId ?: "" }) { (server, searchResult) ->
            OrgSelectionCard(webServer = server, searchResult = searchResult)
            // Keeps 8 dp between cards, matching the top spacer.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
