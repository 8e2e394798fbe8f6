/*
 * Draws the top bar of the organization selection screen and wires each control to the shared
 * state in OrgSelectionActivity.orgState. Typing writes the search text into that state, and a
 * launched effect keyed on the text runs a new search. The overflow menu only passes the
 * preferences click up to the caller. The location button hides the keyboard and sets the sheet
 * flag in the same state, and its label is read from that state on each recomposition.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity

/**
 * Top bar of the organization selection screen: the search bar, the menu with the preferences
 * entry, and the button that opens the location sheet.
 */
@Composable
fun OrgSelectionHeaderView(onSettingsClick: () -> Unit) {
    // The search text, the sheet flag and the button label all live in this shared state object,
    // so other views that read it see the same values.
    val orgState = OrgSelectionActivity.orgState
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Only this composable uses the menu's open state, so it is kept in remember; it survives
    // recomposition but starts closed again once the bar leaves the composition.
    var isMenuExpanded by remember { mutableStateOf(false) }

    // search again whenever the text changes
    LaunchedEffect(orgState.searchText.value) {
        // A launched effect also runs when it first enters composition, so a search is run once
        // with the starting text before the user types anything.
        orgState.performSearch()
    }

    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextField(
                value = orgState.searchText.value,
                onValueChange = { orgState.searchText.value = it },
                modifier = Modifier.weight(1f).testTag("orgSelectionHeader_search"),
                placeholder = {
                    MyChartText(R.string.wp_org_selection_search_bar_placeholder, fontRamp = FontRamp.Subtle)
                },
                leadingIcon = {
                    Icon(painterResource(com.brivitra.patientengagement.core.R.drawable.wp_ic_search), "")
                },
                singleLine = true
            )
            Box {
                IconButton(onClick = { isMenuExpanded = true }) {
                    Icon(Icons.Filled.MoreVert, stringResource(R.string.wp_org_selection_menu_button))
                }
                DropdownMenu(expanded = isMenuExpanded, onDismissRequest = { isMenuExpanded = false }) {
                    // The menu is closed before the callback runs, so it is not left open if the
                    // callback opens another screen.
                    DropdownMenuItem(onClick = {
                        isMenuExpanded = false
                        onSettingsClick()
                    }) {
                        MyChartText(R.string.wp_menu_preferences, fontRamp = FontRamp.Body)
                    }
                }
            }
        }
        BoxWithConstraints {
            Row(
                modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label is computed from orgState each time this recomposes, so it follows
                // changes to the location filter. The keyboard controller can be null, hence the
                // safe call in onPress.
                StandardButton(
                    text = orgState.getLocationFilterButtonText(context),
                    testTag = "orgSelectionHeader_locationFilter",
                    icon = CoreButtonImageSpec.drawable(R.drawable.menu_onmyway),
                    priority = TernaryPriority.Secondary,
                    textSize = 14.sp,
                    iconSize = 28.dp,
                    onPress = {
                        // hide the keyboard and open the location sheet
                        keyboardController?.hide()
                        orgState.isSheetExpanded.value = true
                    }
                )
            }
        }
    }
}
