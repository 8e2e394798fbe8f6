/*
 * Shows a screen where the user picks an app language from radio rows and saves it, built with
 * Jetpack Compose inside a fragment. newInstance stores a UserContext in the arguments.
 * onCreateView hands that context to a view model created on first use, sets the host title and
 * composes the screen. The header reads the organization name from that context, each row reads
 * and writes the view model's selected-locale state, and the bottom button asks the view model to
 * confirm the change. Back goes through onBackPressed, which checks the view model for unsaved
 * changes before the host acts.
 */
package epic.mychart.android.library.locales

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.LocalIndication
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.Divider
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.component.IComponentFragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyPriority
import com.brivitra.patientengagement.core.utilities.andOf

import epic.mychart.android.library.utilities.LocaleUtil

internal class LanguagePickerFragment : Fragment(), IComponentFragment {
    /**
     * Backing field for the view model; it stays null until the getter below first runs, and that
     * needs an attached context because requireContext throws otherwise.
     */
    private var _viewModel: LanguagePickerViewModel? = null

    // Created on first use with the fragment's context.
    private val viewModel: LanguagePickerViewModel
        get() = _viewModel ?: LanguagePickerViewModel(requireContext()).also { _viewModel = it }

    /**
     * Looks for the host first in the parent fragment and then in the activity, and is null when
     * neither implements IComponentHost, so every use goes through a safe call or passes the
     * nullable value on.
     */
    private val componentHost: IComponentHost?
        get() {
            if (parentFragment is IComponentHost) {
                return parentFragment as? IComponentHost
            }
            if (activity is IComponentHost) {
                return activity as? IComponentHost
            }
            return null
        }

    override fun onHostShown() {
    }

    /**
     * Handles Back while there are unsaved changes: the unsaved-changes dialog is shown, with the
     * host and this fragment's container id, and true is returned.
     */
    override fun onBackPressed(): Boolean {
        // A true result tells the caller Back was consumed and the dialog is now showing; false
        // leaves Back to the host.
        if (viewModel.getHasUnsavedChanges()) {
            viewModel.showUnsavedChangesDialog(
                context = requireContext(),
                fragmentManager = parentFragmentManager,
                host = componentHost,
                callingTabId = id
            )
        }
        return viewModel.getHasUnsavedChanges()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The user context is set before composition so the header can read its organization; it
        // is null when the fragment has no arguments or no value under KEY_USER_CONTEXT.
        viewModel.setUserContext(
            arguments?.let {
                it.getBundleValueCompat(
                    KEY_USER_CONTEXT,
                    UserContext::class.java
                )
            }
        )

        componentHost?.showTitle(getString(R.string.wp_language_picker_title))

        return ComposeView(requireContext()).apply {
            // Ties disposal of the composition to the view tree's lifecycle owner, so the
            // composition is torn down when the fragment's view is destroyed rather than when the
            // view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { MainView(viewModel) }
        }
    }

    @Suppress("LongMethod")
    @Composable
    private fun MainView(viewModel: LanguagePickerViewModel) {
        // rememberScaffoldState keeps one ScaffoldState across recompositions; it is handed to the
        // view model each time, and Scaffold reads it back from there.
        viewModel.setScaffoldState(rememberScaffoldState())

        Scaffold(
            scaffoldState = viewModel.getScaffoldState()
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxHeight()
                    .background(colorResource(id = R.color.wp_ExtremelyLightGrey))
            ) {
                // The spacer leaves room at the end of the list, so the last rows can scroll clear
                // of the save button that the Box draws over the bottom edge.
                LazyColumn {
                    item { LanguagePickerHeaderView(viewModel) }
                    item { LanguagePickerContentView(viewModel) }
                    // Extra space below the list.
                    item { Spacer(modifier = Modifier.height(96.dp)) }
                }
                BottomSaveButton(
                    viewModel = viewModel,
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }

    @Suppress("LongMethod")
    @Composable
    private fun LanguagePickerHeaderView(viewModel: LanguagePickerViewModel) {
        val context = LocalContext.current
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Null when there is no user context or organization; the value is passed on as the
            // format argument either way.
            val organizationName = viewModel.getUserContext()?.organization?.organizationName
            MyChartText(
                modifier = Modifier.fillMaxWidth(),
                text = context.getString(R.string.wp_language_picker_description, organizationName),
                fontRamp = FontRamp.Subtle
            )
        }
    }

    @Suppress("LongMethod")
    @Composable
    private fun LanguagePickerContentView(viewModel: LanguagePickerViewModel) {
        val context = LocalContext.current
        // Every selectable row below draws its press ripple from LocalIndication, so they all take
        // the theme's branded tint color.
        CompositionLocalProvider(
            LocalIndication provides ripple(
                color = Color(
                    PEThemeProvider.getTheme()
                        .getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
                )
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // The default locale is listed first.
                LanguageRadioRow(viewModel = viewModel, peLocale = defaultLocale)
                // Rows get a divider after every entry but the last: with three allowed locales,
                // dividers follow indices 0 and 1 only. The default-locale row above keeps the
                // default showDivider of true, so a divider always follows it.
                val supportedLanguages = viewModel.getAllowedLocales()
                supportedLanguages.forEachIndexed { index, peLocale ->
                    LanguageRadioRow(
                        viewModel,
                        peLocale,
                        showDivider = index < supportedLanguages.size - 1
                    )
                }
            }
        }
    }

    @Suppress("LongMethod")
    @Composable
    private fun LanguageRadioRow(
        viewModel: LanguagePickerViewModel,
        peLocale: PELocale,
        showDivider: Boolean = true
    ) {
        val context = LocalContext.current
        val selected = isLocaleSelected(viewModel, peLocale)
        // Selection is a single value in the view model, so choosing this row replaces whatever
        // locale was selected before.
        val onSelect = { onLocaleSelected(peLocale) }

        Row(
            modifier = Modifier
                .selectable(
                    selected,
                    onClick = onSelect,
                    role = Role.RadioButton
                )
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onClick is null because the whole Row is selectable with the RadioButton role; the
            // button itself only shows the state, and taps anywhere on the row select it.
            RadioButton(
                isLocaleSelected(viewModel, peLocale),
                onClick = null,
                colors = RadioButtonDefaults.colors(
                    selectedColor = Color(viewModel.getTintColor().toULong()),
                    disabledColor = Color.Gray
                )
            )

            Column(modifier = Modifier.weight(1f)) {
                MyChartText(
                    modifier = Modifier
                        .wrapContentHeight(Alignment.CenterVertically)
                        .padding(start = 8.dp),
                    text = viewModel.getLocalePrimaryText(context, peLocale),
                    fontRamp = FontRamp.Body
                )
                // The description is shown only for locales other than the current one.
                if (!peLocale.isCurrentLanguage(LocaleUtil.currentPELocale)) {
                    MyChartText(
                        modifier = Modifier
                            .wrapContentHeight(Alignment.CenterVertically)
                            .padding(start = 8.dp),
                        text = viewModel.getLocaleSecondaryText(context, peLocale),
                        fontRamp = FontRamp.Subtle
                    )
                }
            }
        }

        if (showDivider) {
            val indent = 32.dp
            Divider(
                Modifier
                    .padding(top = 4.dp, end = 16.dp, bottom = 4.dp),
                startIndent = indent
            )
        }
    }

    /**
     * Uses equals against the current state value, so a row counts as selected only when its
     * PELocale equals the stored one.
     */
    private fun isLocaleSelected(viewModel: LanguagePickerViewModel, peLocale: PELocale): Boolean =
        (peLocale == viewModel.getSelectedLocaleState().value)

    private fun onLocaleSelected(peLocale: PELocale) {
        viewModel.getSelectedLocaleState().value = peLocale
    }

    @Composable
    private fun BottomSaveButton(
        viewModel: LanguagePickerViewModel,
        modifier: Modifier
    ) {
        // The save bar is composed only when this check on the unsaved-changes flag yields null.
        // The shadow lifts it above the list content it overlaps.
        if (andOf(viewModel.getHasUnsavedChanges()) == null) {
            Surface(
                modifier = modifier
                    .shadow(32.dp)
                    .fillMaxWidth(),
                color = Color.Transparent
            ) {
                SaveButton()
            }
        }
    }

    @Composable
    private fun SaveButton() {
        // The factory runs once, when the view is created, so the button's text, style and
        // listener are fixed then. The listener uses the fragment's own view model property and
        // parentFragmentManager.
        AndroidView(
            factory = { context ->
                LegacyCoreButton(context).apply {
                    setType(LegacyCoreButton.ButtonType.STANDARD)
                    setText(context.getString(R.string.wp_generic_save))
                    setPriority(LegacyPriority.PRIMARY)
                    setTone(ButtonTone.POSITIVE)
                    setDisabled(false)
                    setOnClickListener {
                        viewModel.confirmLocaleChange(context, parentFragmentManager)
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
    }

    companion object {
        private const val KEY_USER_CONTEXT = "KEY_USER_CONTEXT"

        @Suppress("MagicNumber")
        private val defaultLocale = PELocale.getDefault()
        fun getDefaultLocale(): PELocale = defaultLocale

        /**
         * Factory method to create a new instance of the [LanguagePickerFragment].
         *
         * @param userContext The [UserContext] that identifies the relevant user and organization.
         * @return A new instance of [LanguagePickerFragment].
         */
        @JvmStatic
        fun newInstance(userContext: UserContext): LanguagePickerFragment {
            val fragment = LanguagePickerFragment()
            // The user context travels as a Parcelable in the fragment arguments, which Android
            // restores when it recreates the fragment, so onCreateView can read it back under the
            // same key.
            Bundle().apply {
                putParcelable(KEY_USER_CONTEXT, userContext)
                fragment.arguments = this
            }
            return fragment
        }
    }
}
