/*
 * Renders a scrolling settings screen in Jetpack Compose from a list of preference groups.
 * MyChartPreferencesView filters and stacks the groups. Each group view picks a row composable by
 * the runtime type of each visible item, and the text, switch, list and button rows share
 * MyChartPreferencesItemDetailsView for their labels. The text, switch and list rows keep local
 * Compose state, seeded from the item on first composition, or from empty or false values in
 * previews. They write changes back only through the item's applyValue or setValue call and then
 * show what that call returns.
 */
package epic.mychart.android.library.preferences

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextField
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.UiUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.preferences.date.DatePreference
import epic.mychart.android.library.preferences.date.MyChartPreferencesDateTimePicker

/**
 * Lays out the groups in one vertically scrolling column, with the caller's modifier applied
 * outside the scroll. Example: groups A (two visible items), B (none) and C (one) filter down to A
 * and C. A gets index 0 and no divider, and C gets index 1 with a divider drawn above it.
 */
@Composable
fun MyChartPreferencesView(
    preferences: List<PreferenceOptions>,
    theme: IPETheme,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState())
    ) {
        // Only groups with at least one visible item are shown, separated by a thin line
        preferences.filter { group ->
            group.items.filter { item -> item.isVisibleForApp }.size > 0
        }.mapIndexed { index, group ->
            if (index > 0) {
                // A 1 dp gray full-width line that appears only between groups, never above the
                // first.
                Spacer(
                    modifier = Modifier
                        .height(1.dp)
                        .background(Color.Gray)
                        .fillMaxWidth()
                )
            }
            MyChartPreferencesGroupView(group = group, theme = theme)
        }
    }
}

@Composable
fun MyChartPreferencesGroupView(group: PreferenceOptions, theme: IPETheme) {
    // The heading and every row share 16 dp of horizontal padding.
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // group.index is passed as the string resource id for the group heading.
        MyChartText(
            resId = group.index,
            fontRamp = FontRamp.H3,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        // Hidden items are skipped here too, so a group that passed the outer filter still leaves
        // out its hidden rows.
        group.items.forEach { item ->
            if (item.isVisibleForApp) {
                // This when is used as a statement with no else branch, so an item that matches
                // none of these types draws nothing.
                when(item) {
                    is CustomServerPreference ->  MyChartPreferencesEditTextView(editTextItem = item)
                    is ActionPreference -> MyChartPreferencesButtonView(buttonItem = item)
                    is ValuePreference -> MyChartPreferencesToggleSwitchView(toggleSwitchItem = item, theme = theme)
                    is InternalPhonebookPreference -> MyChartPreferencesListView(listItem = item, theme = theme)
                    is DatePreference -> MyChartPreferencesDateTimePicker(item)
                }
            }
        }
    }
}

/**
 * Shared label block: displayOrder is the resource id of the main Body text. When titleRes is not
 * null, a Subtle line is added below it; when it is null, only one line shows.
 */
@Composable
fun MyChartPreferencesItemDetailsView(item: BasePreference) {
    Column(modifier = Modifier.padding(vertical = 16.dp)) {
        MyChartText(
            resId = item.displayOrder,
            fontRamp = FontRamp.Body
        )

        item.titleRes?.let { subtitle ->
            MyChartText(
                resId = subtitle,
                fontRamp = FontRamp.Subtle
            )
        }
    }
}

@Composable
fun MyChartPreferencesEditTextView(editTextItem: CustomServerPreference) {
    // The context is read during composition so the click lambdas below can pass it to applyValue.
    val context = LocalContext.current
    // Previews start with an empty value
    val isInEditMode = LocalInspectionMode.current
    // remember has no key here, so the value is read from the item only on first composition.
    // After that it changes only through the dialog.
    val showDialog = remember { mutableStateOf(false) }
    val value = remember { mutableStateOf(if (isInEditMode)  "" else editTextItem.value) }

    // Tapping anywhere on the full-width row opens the editor dialog.
    Row(modifier = Modifier
        .clickable {
            showDialog.value = true
        }
        .fillMaxWidth()
    ) {
        MyChartPreferencesItemDetailsView(item = editTextItem)
    }

    if (showDialog.value) {
        // Dismissing by back press or an outside tap acts like Cancel. The draft is reset to the
        // item's stored value, so the next opening never shows discarded text.
        Dialog(onDismissRequest = {
            value.value = editTextItem.value
            showDialog.value = false
        }) {
            Surface(shape = RoundedCornerShape(2.dp), color = Color.White) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The field starts from the current draft and reports each keystroke into
                    // value. titleRes doubles as the hint.
                    MyChartTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 8.dp),
                        hintResId = editTextItem.titleRes,
                        onTextChangedCallback = { value.value = it },
                        startingValue = value.value,
                        singleLine = true
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Cancel throws the draft away the same way dismissal does.
                        MyChartText(
                            resId = R.string.wp_generic_cancel,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                .clickable {
                                    value.value = editTextItem.value
                                    showDialog.value = false
                                },
                            fontRamp = FontRamp.Link
                        )
                        MyChartText(
                            resId = R.string.wp_generic_ok,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                .clickable {
                                    // The draft goes to applyValue, and the row keeps what that
                                    // call returns. Whatever it stores or rewrites is what the
                                    // next opening shows.
                                    value.value = editTextItem.applyValue(context, value.value)
                                    showDialog.value = false
                                },
                            fontRamp = FontRamp.Link
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MyChartPreferencesToggleSwitchView(toggleSwitchItem: ValuePreference, theme: IPETheme) {
    val context = LocalContext.current
    val isInEditMode = LocalInspectionMode.current
    // checked mirrors storedValue, read once on first composition. In previews both states start
    // false, which leaves the row and switch disabled.
    val checked = remember { mutableStateOf(if (isInEditMode) false else toggleSwitchItem.storedValue) }
    val value = remember { mutableStateOf(if (isInEditMode) false else toggleSwitchItem.isAvailable) }
    // The switch and the row click share this handler: the requested state goes to applyValue, and
    // the switch shows its return value. Example: checked is false, the user taps, and
    // applyValue(context, true) runs; if it returns false, the switch stays off.
    val onCheckedChange: (Boolean) -> Unit = {
        checked.value = toggleSwitchItem.applyValue(context, it)
    }

    Row(
        modifier = Modifier
            .clickable(enabled = value.value) {
                // The row flips the current checked state and ignores taps while value is false,
                // matching the switch's enabled flag.
                onCheckedChange(!checked.value)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width the switch does not use, keeping the switch at
        // the end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            MyChartPreferencesItemDetailsView(item = toggleSwitchItem)
        }

        // enabled follows isAvailable as it was captured once; nothing in this function updates it
        // after a toggle.
        Switch(
            checked = checked.value,
            onCheckedChange = {
                onCheckedChange(it)
            },
            enabled = value.value,
            colors = UiUtils.getSwitchColors(context, theme)
        )
    }
}

@Composable
fun MyChartPreferencesListView(listItem: InternalPhonebookPreference, theme: IPETheme) {
    val context = LocalContext.current
    val isInEditMode = LocalInspectionMode.current
    val showDialog = remember { mutableStateOf(false) }
    // value holds the stored value of the selected option, read from the item once on first
    // composition, or empty in previews.
    val value = remember { mutableStateOf(if (isInEditMode) "" else listItem.value) }

    Row(
        modifier = Modifier
            .clickable {
                showDialog.value = true
            }
            .fillMaxWidth()
    ) {
        MyChartPreferencesItemDetailsView(item = listItem)
    }

    if (showDialog.value) {
        // Dismissal restores the stored value, so opening and closing the dialog leaves the
        // selection unchanged.
        Dialog(onDismissRequest = {
            value.value = listItem.value
            showDialog.value = false
        }) {
            Surface(shape = RoundedCornerShape(2.dp), color = Color.White) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // displayOrder again serves as a resource id, here for the dialog title.
                    MyChartText(
                        resId = listItem.displayOrder,
                        fontRamp = FontRamp.H4
                    )
                    // Each option is a pair whose first part is shown as the label and whose
                    // second part is compared with value. Example: with options (Label A, "a") and
                    // (Label B, "b") and value "b", only the second radio button is selected.
                    listItem.options.forEach { option ->
                        val isChecked = option.second == value.value
                        Row(
                            modifier = Modifier.clickable {
                                // Choosing an option writes it through setValue at once and closes
                                // the dialog, with no OK step. The selection then follows what
                                // setValue returns.
                                value.value = listItem.setValue(context, option.second)
                                showDialog.value = false
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio button repeats the row's action, so a tap on either does
                            // the same thing. Its selected color comes from the theme's tint
                            // color.
                            RadioButton(
                                selected = isChecked,
                                onClick = {
                                    value.value = listItem.setValue(context, option.second)
                                    showDialog.value = false
                                },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = Color(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)),
                                    unselectedColor = Color.Gray
                                )
                            )
                            MyChartText(
                                text = option.first,
                                modifier = Modifier.fillMaxWidth(),
                                fontRamp = FontRamp.Body
                            )
                        }
                    }
                    // Only Cancel is offered, since choosing an option already saves it.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        MyChartText(
                            resId = R.string.wp_generic_cancel,
                            modifier = Modifier
                                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                                .clickable {
                                    value.value = listItem.value
                                    showDialog.value = false
                                },
                            fontRamp = FontRamp.Link
                        )
                    }
                }
            }
        }
    }
}

/**
 * A stateless row: each tap calls performAction with the current context, and nothing here tracks
 * or shows a result.
 */
@Composable
fun MyChartPreferencesButtonView(buttonItem: ActionPreference) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .clickable {
                buttonItem.performAction(context)
            }
            .fillMaxWidth()
    ) {
        MyChartPreferencesItemDetailsView(item = buttonItem)
    }
}
