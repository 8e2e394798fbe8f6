/*
 * Lets the current user pick which person in their account is the default, or clear the default,
 * and saves that choice through getMyChartRefAPI's setDefaultPerson. ComposableContent draws a
 * radio list from the user context's person list, followed by one extra row for having no default.
 * Each tap goes through onPersonSelected, which updates the Compose state and the selectionChanged
 * and selectedPerson fields together. A Save button appears only while the choice differs from the
 * starting default; it saves and closes the component. A back press with an unsaved change opens a
 * confirm dialog instead; either of its buttons closes the component, and only Save stores the
 * choice.
 */
package epic.mychart.android.library.accountsettings.accountsettings.defaultperson

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.RadioButton
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.image.PersonPhoto
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.settings.DefaultPersonItem
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

class DefaultPersonPicker : ComposableHostComponentFragment() {
    companion object {
        /**
         * Wraps a new instance in a ComponentActivity intent; the caller still has to start the
         * returned intent.
         */
        fun launch(context: Context): Intent = ComponentActivity.createIntent(
                    context,
                    DefaultPersonPicker()
                )
    }

    override val shouldShowUser: Boolean get() = true
    /**
     * With no close button shown, the screen is left through onBackPressed, a Save press or the
     * confirm dialog.
     */
    override val shouldShowCloseButton: Boolean get() = false
    @Composable
    override fun getTitle(): String {
        val userContext = WPUser.getUserContext()
        val user = userContext?.user
        // The patient wording is used only when the context's user has a patient; a null user
        // context or user falls to the person wording.
        return if (user?.patient != null) {
            LocalContext.current.getString(R.string.wp_account_settings_default_patient)
        } else {
            LocalContext.current.getString(R.string.wp_account_settings_default_person)
        }
    }

    @Composable
    private fun titleString(): String {
        val userContext = WPUser.getUserContext()
        val user = userContext?.user
        // The patient heading comes from CustomStrings under CHANGE_DEFAULT_PATIENT rather than
        // from a string resource, unlike the title in getTitle.
        return if (user?.patient != null) {
            CustomStrings.getString(LocalContext.current, CustomStrings.StringType.CHANGE_DEFAULT_PATIENT)
        } else {
            LocalContext.current.getString(R.string.wp_account_settings_default_person_title)
        }
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes the back press, so the dialog decides how the screen closes;
        // with no change, the host's normal back handling runs.
        if (selectionChanged) {
            showConfirmDialog(requireContext(), parentFragmentManager, getComponentHost(), id)
            return true
        }

        return super.onBackPressed()
    }

    private fun showConfirmDialog(context: Context, fragmentManager: FragmentManager, componentHost: IComponentHost?, componentId: Int) {
        // Prefers the nickname and falls back to fullname when getNickname returns null.
        val personName = selectedPerson?.let {
                it.getNickname(context, true) ?: it.fullname
            } ?: context.getString(R.string.wp_account_settings_choose_default_patient_dialog_back_to_default)
        // A null selection means the user chose the no-default row, so the message is the
        // back-to-default text rather than the named-person text.
        val message = if (selectedPerson == null)
            context.getString(R.string.wp_account_settings_choose_default_patient_dialog_back_to_default)
        else
            context.getString(R.string.wp_account_settings_choose_default_patient_dialog_to_person, personName)

        val confirmDialog = AlertUtil.makeAlert(
            context,
            PEThemeProvider.getTheme(),
            context.getString(R.string.wp_account_settings_choose_default_patient_dialog_title),
            message,
            true
        )
        // The listener reads the selectedPerson field when it is clicked, not when the dialog is
        // built, so it saves the latest choice.
        confirmDialog.setPositiveButton(
            context.getString(com.brivitra.patientengagement.core.R.string.wp_generic_save),
            DialogInterface.OnClickListener { dialog, _ ->
                saveDefaultPerson(selectedPerson)
                    // Both buttons call closeComponent with the component id, the same call made
                    // after an in-screen save.
                    componentHost?.closeComponent(componentId)
                    dialog.dismiss()
                },
                )
        // The negative button closes without calling saveDefaultPerson, so the pending choice is
        // dropped.
        confirmDialog.setNegativeButton(
            context.getString(R.string.wp_account_settings_choose_default_patient_dialog_negative_button),
            DialogInterface.OnClickListener { dialog, _ ->
                componentHost?.closeComponent(componentId)
                dialog.dismiss()
            },
        )

        confirmDialog.show(fragmentManager, null)
    }

    @Composable
    override fun ComposableContent(initialHeight: Float) {
        // remember keeps the list across recompositions, so loadPersons runs only on the first
        // composition of this content.
        val persons = remember { mutableStateOf(loadPersons()) }
        // startingDefault is never written in this file; it stays the baseline that selPerson is
        // compared against.
        val startingDefault = remember { mutableStateOf(DefaultPersonItem.getDefaultPerson()) }
        val selPerson = remember { mutableStateOf(DefaultPersonItem.getDefaultPerson()) }

        // Compared with equals. For example, if the default is A and the user taps B, the button
        // shows; tapping A again hides it.
        val saveButtonVisible = selPerson.value != startingDefault.value
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                ) {
                    // Leaves initialHeight dp of empty space above the title, a value passed in by
                    // the host.
                    Spacer(Modifier.height(initialHeight.dp))

                    val title = titleString()
                    MyChartText(
                        text = title,
                        modifier = Modifier.semantics { heading() },
                        fontRamp = FontRamp.H2
                    )

                    val description = LocalContext.current.getString(R.string.wp_account_settings_choose_default_person_description)
                    MyChartText(text = description, fontRamp = FontRamp.Body)

                    // weight with fill false lets a long list shrink to the remaining height and
                    // scroll, keeping the Save button below it on screen.
                    Column(
                        modifier = Modifier
                            .wrapContentHeight()
                            .verticalScroll(rememberScrollState())
                            .weight(1f, false)
                            .padding(top = 16.dp)
                    ) {
                        MyChartCard {
                            // selectableGroup gives accessibility services the rows as one radio
                            // group.
                            Column(modifier = Modifier.selectableGroup()) {
                                // A row counts as selected when its person equals selPerson's
                                // value.
                                persons.value.forEach { person: IPEPerson ->
                                    personOptionRow(person, person == selPerson.value) {
                                        onPersonSelected(selPerson,
                                            startingDefault,
                                            it
                                        )
                                    }
                                    // A divider follows every person row, including the last one,
                                    // so the no-default row is always set apart.
                                    Spacer(
                                        modifier = Modifier
                                            .height(1.dp)
                                            .background(Color.LightGray)
                                            .fillMaxWidth()
                                    )
                                }

                                // We always have an extra row at the end to allow the user to
                                // remove their default patient.
                                personOptionRow(null, selPerson.value == null) {
                                    onPersonSelected(selPerson,
                                        startingDefault,
                                        it)
                                }
                            }
                        }
                    }

                    if (saveButtonVisible) {
                        val saveButtonText = stringResource(com.brivitra.patientengagement.core.R.string.wp_generic_save)
                        // onPress passes selPerson, whose value is the same person that
                        // onPersonSelected stored in selectedPerson.
                        StandardButton(
                            text = saveButtonText,
                            testTag = "defaultPerson_save",
                            modifier = Modifier.padding(8.dp),
                            priority = TernaryPriority.Primary,
                            onPress = { onSaveClicked(selPerson) }
                        )
                    }
                }
            }

    }

    /**
     * Keeps three copies in step: the Compose state that drives the radio buttons, the
     * selectionChanged flag read by onBackPressed, and selectedPerson, which the dialog reads outside
     * composition. Picking the starting default again clears the flag.
     */
    private fun onPersonSelected(mutableState: MutableState<IPEPerson?>, startingState: MutableState<IPEPerson?>, person: IPEPerson?) {
        mutableState.value = person
        selectionChanged = startingState.value != person
        this.selectedPerson = person
    }

    /**
     * Saves and closes at once, with no confirm dialog; selectionChanged is not reset because the
     * component is closing.
     */
    private fun onSaveClicked(mutableState: MutableState<IPEPerson?>) {
        saveDefaultPerson(mutableState.value)
        getComponentHost()?.closeComponent(id)
    }

    @Composable
    fun personOptionRow(person: IPEPerson?,
                        isSelected: Boolean,
                        onSelected: (IPEPerson?) -> Unit) {
        // The whole row takes the click with the RadioButton role, so tapping the name or photo
        // selects it too.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .selectable(selected = isSelected,
                role = Role.RadioButton,
                onClick = { onSelected(person) }),
            verticalAlignment = Alignment.CenterVertically) {
            // onClick is null, so the button itself does not handle clicks and the row's
            // selectable modifier handles them instead.
            RadioButton(
                selected = isSelected,
                onClick = null,
                modifier = Modifier.minimumInteractiveComponentSize(),
                colors = DefaultRadioButtonColors(
                    Color(PEThemeProvider.getTheme().getBrandedColor(LocalContext.current, IPETheme.BrandedColor.TINT_COLOR)),
                    Color.Gray,
                    Color.Gray
                ),
            )
            // A null person marks the trailing row, which clears the default when saved.
            if (person != null) {
                PersonPhoto(Modifier.size(30.dp), person = person)
                // Uses the same nickname-then-fullname fallback as the confirm dialog's message.
                MyChartText(text = person.getNickname(LocalContext.current, true) ?: person.fullname,
                modifier = Modifier.padding(start = 8.dp),
                fontRamp = FontRamp.Body)
            } else {
                // Option to unset default
                val removeButtonText = LocalContext.current.getString(R.string.wp_account_settings_default_person_remove_button)
                MyChartText(text = removeButtonText, fontRamp = FontRamp.Body)
            }
        }
    }

    private fun loadPersons(): List<IPEPerson> {
        // A non-null cachedPersons is returned at once, skipping the user context lookup.
        cachedPersons?.let {
            return@loadPersons it
        }
        val userContext: UserContext? = WPUser.getUserContext()
        // Without a user context the component asks to close, but it still returns an empty list
        // so composition can finish.
        if (userContext == null) {
            getComponentHost()?.closeComponent(id)
            return emptyList()
        }

        val persons: List<IPEPerson>? = userContext.personList
        // A null person list is handled like a missing context: it closes the component and
        // returns an empty list, leaving only the no-default row.
        return if (persons == null) {
            getComponentHost()?.closeComponent(id)
            emptyList()
        } else {
            persons
        }
    }

    /**
     * Does nothing if the user, its identifier or the ref API is null; a null person sends a null
     * identifier, which is the no-default choice.
     */
    private fun saveDefaultPerson(person: IPEPerson?) {
        val user = WPUser.getUserContext()?.user
        if (user != null) {
            user.identifier?.let { epicUserId ->
                getMyChartRefAPI()?.setDefaultPerson(epicUserId, person?.identifier)
            }
        }
    }

    /**
     * Set only by onPersonSelected and read by onBackPressed; selectedPerson is kept for the
     * confirmation dialog.
     */
    private var selectionChanged = false
    /**
     * Only read in this file, by loadPersons, which returns it when it is non-null.
     */
    private var cachedPersons: List<IPEPerson>? = null
    /**
     * Mirrors selPerson's value outside composition, so the confirm dialog built in onBackPressed
     * can read the current choice.
     */
    private var selectedPerson: IPEPerson? = null
}
