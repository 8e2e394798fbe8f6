/*
 * Builds the location sheet, where the user picks a country and, if that country has a list of
 * states, a state, and then commits the choice to OrgSelectionActivity.orgState.
 * LocationFilterDropDowns reads the saved selection and the country list into local Compose state
 * and writes the pending choice into the file-level unsavedLocation. ButtonView's Set Location
 * commits that choice with setSelected, and Clear removes the saved selection. The header's Cancel
 * and nearby-organizations buttons only collapse the sheet through isSheetExpanded. The dropdowns
 * are composed before the buttons, so unsavedLocation is assigned before any button can read it.
 */
package epic.mychart.android.library.prelogin.organizationSelection.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.constraintlayout.compose.ConstraintLayout
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity
import epic.mychart.android.library.prelogin.organizationSelection.models.OrgSelectionLocation
import kotlinx.coroutines.delay

/**
 * File-level, so it is shared by every use of these composables. It is read once, when the file's
 * class first loads, from the saved country at that moment. It lets the sync step in
 * LocationFilterDropDowns react only when the saved location actually changes.
 */
private var previousLocation: OrgSelectionLocation? = OrgSelectionActivity.orgState.selectedCountry.value
/**
 * Holds the location the Set Location button will commit. LocationFilterDropDowns reassigns it on
 * every recomposition, and the dropdown item clicks reassign it as well.
 */
private lateinit var unsavedLocation: OrgSelectionLocation

/**
 * Entry point for the sheet's content. Stacks the header, the dropdowns and the buttons in one
 * vertically scrollable column.
 */
@Composable
fun OrgSelectionLocationFiltersView(nearbyOrgsOnClick: () -> Unit) {
    // Starts at zero. The inset callback below replaces it with the window insets, and the change
    // recomposes the column with the new padding.
    var paddingValue by remember {
        mutableStateOf(PaddingValues(0.dp))
    }

    val view = LocalView.current
    val density = LocalDensity.current

    // Only the top, left and right insets are applied, plus 8dp on each side. The bottom inset is
    // not requested.
    Column(
        modifier = with(SystemBarsUtils) { Modifier
            .addCustomWindowInsetPadding(
                view,
                density,
                applyTop = true,
                applyLeft = true,
                applyRight = true
            ) { newPadding ->
                paddingValue = newPadding
            } }
            .padding(paddingValue)
            .padding(start = 8.dp, end = 8.dp)
            .verticalScroll(rememberScrollState())
    ) {
        FiltersHeaderView(nearbyOrgsOnClick)
        LocationFilterDropDowns()
        Spacer(modifier = Modifier.height(16.dp))
        ButtonView()
    }
}

/**
 * Set Location is always shown. Clear appears only when a saved country exists.
 */
@Composable
private fun ButtonView() {
    CoreButtonSet(
        modifier = Modifier.padding(bottom = 8.dp)
    ) {
        // set the location, and clear it when one is selected
        StandardButton(
            text = stringResource(R.string.wp_org_selection_location_sheet_set_location_button),
            testTag = "orgSelectionLocation_setLocation",
            onPress = {
                OrgSelectionActivity.orgState.setSelected(unsavedLocation)
                OrgSelectionActivity.orgState.isSheetExpanded.value = false
            }
        )
        // Clear first nulls stateCode on the saved object itself. If that object is shown again,
        // the dropdowns start from its first state rather than from the old choice.
        if (OrgSelectionActivity.orgState.selectedCountry.value != null) {
            StandardButton(
                text = stringResource(R.string.wp_org_selection_location_sheet_clear_location_button),
                testTag = "orgSelectionLocation_clearLocation",
                priority = TernaryPriority.Secondary,
                onPress = {
                    OrgSelectionActivity.orgState.selectedCountry.value?.stateCode = null
                    OrgSelectionActivity.orgState.setSelected(null)
                    OrgSelectionActivity.orgState.isSheetExpanded.value = false
                }
            )
        }
    }
}

/**
 * The header has a Cancel button at the top end, the title at the top start, and the
 * nearby-organizations button centered below the title.
 */
@Composable
private fun FiltersHeaderView(nearbyOrgsOnClick: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Reading .value here subscribes this composable to isSheetExpanded. Each open or close
    // recomposes it with a new key for the LaunchedEffect below.
    val isLocationSheetDisplayed = remember { OrgSelectionActivity.orgState.isSheetExpanded }.value
    // Move focus to the title shortly after the sheet is shown
    LaunchedEffect(isLocationSheetDisplayed) {
        // The effect restarts on each change of the flag but acts only when the sheet is open. It
        // then waits 200 ms before moving focus to the title.
        if (OrgSelectionActivity.orgState.isSheetExpanded.value) {
            delay(200)
            focus.requestFocus()
        }
    }
    ConstraintLayout(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        val (title, closeButton, moreButton) = createRefs()

        // Cancel only collapses the sheet. The pending choice in unsavedLocation is never passed
        // to setSelected, so the saved location stays as it was.
        StandardButton(
            text = stringResource(R.string.wp_generic_cancel),
            testTag = "orgSelectionLocation_cancel",
            modifier = Modifier
                .padding(8.dp)
                .constrainAs(closeButton) {
                    top.linkTo(parent.top)
                    end.linkTo(parent.end)
                },
            priority = TernaryPriority.Tertiary,
            onPress = {
                OrgSelectionActivity.orgState.isSheetExpanded.value = false
            }
        )

        // Title
        MyChartText(
            resId = R.string.wp_org_selection_location_sheet_title,
            modifier = Modifier
                .padding(8.dp)
                .constrainAs(title) {
                    start.linkTo(parent.start)
                    top.linkTo(parent.top)
                }
                .focusRequester(focus)
                .focusable(),
            fontRamp = FontRamp.H2
        )

        // Collapses the sheet before handing control to the caller's nearbyOrgsOnClick.
        StandardButton(
            text = stringResource(R.string.wp_org_selection_nearby_orgs_button_text),
            testTag = "orgSelectionLocation_nearbyOrgs",
            modifier = Modifier
                .padding(8.dp)
                .constrainAs(moreButton) {
                    centerHorizontallyTo(parent)
                    top.linkTo(title.bottom)
                },
            icon = CoreButtonImageSpec.drawable(R.drawable.wp_locationarrow),
            onPress = {
                OrgSelectionActivity.orgState.isSheetExpanded.value = false
                nearbyOrgsOnClick()
            }
        )
    }
}

/**
 * Shows the state and country pickers. With an empty country list it renders nothing and leaves
 * unsavedLocation unassigned.
 */
@Composable
private fun LocationFilterDropDowns() {
    // Read once when this composable first enters composition. Later recompositions reuse the same
    // list reference.
    val locations = remember { OrgSelectionActivity.orgState.countries.items }
    if (locations.isNotEmpty()) {
        val showCountryMenu = remember { mutableStateOf(false) }
        val selectedLocation = OrgSelectionActivity.orgState.selectedCountry.value
        // Keyed on the saved country's name. When that name changes, a new state object is created
        // and falls back to the first country if nothing is saved.
        val selectedCountryName = remember(selectedLocation?.countryName) {
            mutableStateOf(selectedLocation?.countryName ?: locations[0].countryName)
        }
        // The key is the MutableState object itself, not its value. So this resets only when the
        // saved country name changes, not when a country is picked in the menu.
        val selectedLocationItem = remember(selectedCountryName) {
            mutableStateOf(selectedLocation ?: locations[0])
        }
        // Not keyed, so it keeps its value across recompositions. It starts as the item's
        // stateCode, else its first state name, else an empty string.
        val selectedState = remember {
            mutableStateOf(
                selectedLocationItem.value.stateCode
                    ?: selectedLocationItem.value.stateNameList?.firstOrNull()
                    ?: ""
            )
        }

        // Sync the local selection when the saved location changes
        selectedLocation?.let {
            // Runs during composition. When the saved location differs from the last one seen, the
            // displayed country and state follow it: its stateCode if set, else its first state
            // name.
            if (it != previousLocation) {
                previousLocation = it
                selectedLocationItem.value = it
                if (it.stateCode != null) {
                    selectedState.value = it.stateCode!!
                } else if (!selectedLocationItem.value.stateNameList.isNullOrEmpty()) {
                    selectedState.value = selectedLocationItem.value.stateNameList!![0]
                }
            }
        }

        // Every recomposition resets the pending choice to the displayed item. For this reason the
        // state and country clicks also update selectedLocationItem, or their choice would be lost
        // on the next pass.
        unsavedLocation = selectedLocationItem.value

        // The arrow points up while the country menu is open and down while it is closed.
        val countryDropIcon = if (showCountryMenu.value) {
            Icons.Filled.ArrowDropUp
        } else {
            Icons.Filled.ArrowDropDown
        }
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The state picker appears only for countries that have a non-empty stateNameList.
            // Otherwise only the country picker is shown.
            if (!selectedLocationItem.value.stateNameList.isNullOrEmpty()) {
                // A country with states but no stateCode gets its first state name written into
                // the object. This mutates that shared location object, whether it is a list entry
                // or the saved one.
                if (selectedLocationItem.value.stateCode == null) {
                    selectedLocationItem.value.stateCode = selectedLocationItem.value.stateNameList!![0]
                    unsavedLocation.stateCode = selectedLocationItem.value.stateCode
                }
                // Remembered inside the conditional, so it exists only while the state picker is
                // shown.
                val showStatesMenu = remember { mutableStateOf(false) }
                val stateDropIcon = if (showStatesMenu.value) {
                    Icons.Filled.ArrowDropUp
                } else {
                    Icons.Filled.ArrowDropDown
                }

                MyChartText(
                    resId = R.string.wp_org_selection_location_sheet_state_label,
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                    fontRamp = FontRamp.Subtle
                )
                // Merging descendants makes the whole picker announce the selected state as one
                // node. The row and this column both toggle the same menu flag.
                Column(
                    modifier = Modifier
                        .semantics(mergeDescendants = true) {
                            contentDescription = selectedState.value
                        }
                        .clickable {
                            showStatesMenu.value = !showStatesMenu.value
                        }
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                heading()
                            }
                            .clickable {
                                showStatesMenu.value = !showStatesMenu.value
                            }
                            .border(BorderStroke(1.dp, Color.Black), shape = RoundedCornerShape(4.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        MyChartText(
                            text = selectedState.value,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
                                .weight(1f),
                            fontRamp = FontRamp.Body
                        )
                        Icon(
                            imageVector = stateDropIcon,
                            contentDescription = "",
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                    // Closing the menu by dismissal leaves the selection unchanged. Only an item
                    // click changes the state.
                    DropdownMenu(
                        expanded = showStatesMenu.value,
                        onDismissRequest = { showStatesMenu.value = false },
                    ) {
                        // Fixes the menu at 250dp wide and gives the LazyColumn a bounded height
                        // of 50dp per entry, capped at 400dp. For example, 4 states give 200dp,
                        // while 12 states would give 600dp and are capped at 400dp.
                        Box(
                            modifier = Modifier
                                .size(
                                    250.dp,
                                    min(
                                        50.dp * selectedLocationItem.value.stateNameList!!.size,
                                        400.dp
                                    )
                                )
                        ) {
                            LazyColumn {
                                // Picking a state updates the shown text, closes the menu and
                                // writes the code into unsavedLocation. When that is the saved
                                // location, a copy takes its place first, so Cancel keeps the
                                // saved state.
                                items(selectedLocationItem.value.stateNameList!!) { state ->
                                    DropdownMenuItem(
                                        onClick = {
                                            selectedState.value = state
                                            showStatesMenu.value = false
                                            val saved = OrgSelectionActivity.orgState.selectedCountry.value
                                            if (unsavedLocation === saved) {
                                                // The copy takes the country name, code and state
                                                // list but not stateCode. The stateCode is assigned
                                                // right after, on the copy alone.
                                                unsavedLocation = OrgSelectionLocation(
                                                    saved.countryName, saved.countryCode, saved.stateNameList
                                                )
                                                selectedLocationItem.value = unsavedLocation
                                            }
                                            unsavedLocation.stateCode = state
                                        }
                                    ) {
                                        MyChartText(state)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            MyChartText(
                resId = R.string.wp_org_selection_location_sheet_country_label,
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                fontRamp = FontRamp.Subtle
            )
            // Mirrors the state picker. The merged node announces the selected country name, and
            // the column and row both toggle showCountryMenu.
            Column(
                modifier = Modifier
                    .semantics(mergeDescendants = true) {
                        contentDescription = selectedCountryName.value
                    }
                    .clickable {
                        showCountryMenu.value = !showCountryMenu.value
                    }
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            heading()
                        }
                        .clickable {
                            showCountryMenu.value = !showCountryMenu.value
                        }
                        .border(BorderStroke(1.dp, Color.Black), shape = RoundedCornerShape(4.dp)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MyChartText(
                        text = selectedCountryName.value,
                        modifier = Modifier
                            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
                            .weight(1f),
                        fontRamp = FontRamp.Body
                    )
                    Icon(
                        imageVector = countryDropIcon,
                        contentDescription = "",
                        modifier = Modifier.padding(12.dp)
                    )
                }
                // Sized like the state menu: 50dp per country, capped at 400dp.
                DropdownMenu(
                    expanded = showCountryMenu.value,
                    onDismissRequest = { showCountryMenu.value = false },
                ) {
                    Box(
                        modifier = Modifier
                            .size(
                                250.dp,
                                min(
                                    50.dp * locations.size,
                                    400.dp
                                )
                            )
                    ) {
                        LazyColumn {
                            // Picking a country replaces the displayed item, name and state, and
                            // makes that list entry the pending choice. For example, an entry with
                            // no stateCode and states ["A", "B"] shows "A", and an entry without
                            // states shows an empty string.
                            items(locations) { location ->
                                DropdownMenuItem(
                                    onClick = {
                                        selectedLocationItem.value = location
                                        selectedCountryName.value = location.countryName
                                        selectedState.value = location.stateCode
                                            ?: location.stateNameList?.firstOrNull()
                                            ?: ""
                                        showCountryMenu.value = false
                                        unsavedLocation = location
                                    }
                                ) {
                                    MyChartText(location.countryName)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
