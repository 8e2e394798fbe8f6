/*
 * Lets a user pick one theme name from the theme provider's list and write it back to the
 * provider. The fragment's composable content reads the names and the current name once, and keeps
 * the user's pick in Compose state. Each row reports taps through a shared callback into that
 * state, and a Save button appears only when the pick differs from the starting name. Pressing
 * Save updates the provider and then asks the component host to close this fragment.
 */
package com.brivitra.patientengagement.core.session.theme.override

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Debug tool to select between the available themes to the app. Shows a list of radio
 * buttons corresponding to the available theme names; the selected theme is applied on save.
 */
class DebugThemeSelectorFragment: ComposableHostComponentFragment() {

    /**
     * Cached theme names; when left null, loadThemeNames asks the provider instead.
     */
    private var themeNames: List<String>? = null

    private fun loadThemeNames(): List<String> = themeNames ?: PEThemeProvider.getTheme().getAvailableThemeNames()

    companion object {
        // JvmStatic lets Java callers use DebugThemeSelectorFragment.newInstance() as a plain
        // static method.
        @JvmStatic
        fun newInstance(): Fragment {
            return DebugThemeSelectorFragment()
        }
    }

    @Composable
    override fun ComposableContent(topBarHeight: Float) {
        // Remembered, so the provider is queried once when this content first composes, not on
        // every recomposition.
        val themeNames = remember { mutableStateOf(loadThemeNames()) }
        // Fixed baseline for the Save check, with a null current name stored as an empty string;
        // unlike selectedTheme, nothing writes to it afterwards.
        val initialTheme = remember { mutableStateOf(PEThemeProvider.getTheme().currentThemeName() ?: "") }
        // Starts equal to initialTheme and changes with each tap. For example, if the current
        // theme is "Dark" and the user taps "Light", the two differ and Save appears; tapping
        // "Dark" again hides it.
        val selectedTheme = remember { mutableStateOf(PEThemeProvider.getTheme().currentThemeName() ?: "") }
        // Remembered so every row gets the same lambda instance; a null name is stored as an empty
        // string, matching the baseline's null handling.
        val onThemeNameChanged: (String?) -> Unit = remember {
            { themeName -> selectedTheme.value = (themeName ?: "") }
        }

        val titleText = LocalContext.current.getString(R.string.wp_select_theme_title)
        val descText = LocalContext.current.getString(R.string.wp_select_theme_description)

        Box(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
            ) {
                // Pushes the content below the host's top bar, treating the passed height as dp.
                Spacer(modifier = Modifier.height(topBarHeight.dp))
                MyChartText(
                    titleText,
                    Modifier.semantics { heading() },
                    fontRamp = FontRamp.H2
                )
                MyChartText(descText, fontRamp = FontRamp.Body)
                // weight with fill = false lets this list shrink and scroll when it is long,
                // leaving room for the Save button below, while a short list keeps its natural
                // height.
                Column(
                    modifier = Modifier
                        .wrapContentHeight()
                        .verticalScroll(rememberScrollState())
                        .weight(1f, fill = false)
                ) {
                    MyChartCard(Modifier.padding(top = 16.dp)) {
                        // selectableGroup marks the rows as one set of choices for accessibility
                        // services.
                        Column(modifier = Modifier.selectableGroup()) {
                            themeNames.value.forEach { themeName ->
                                ThemeNameOptionRow(
                                    themeName = themeName,
                                    selected = themeName == selectedTheme.value,
                                    onSelected = { onThemeNameChanged(it) }
                                )
                                // A 1dp divider follows every row, including the last one.
                                Spacer(modifier = Modifier
                                    .height(1.dp)
                                    .background(Color.LightGray)
                                    .fillMaxWidth())
                            }
                        }
                    }
                }
                if (selectedTheme.value != initialTheme.value) {
                    // onPress applies the theme before closing; if getComponentHost() returns
                    // null, the close call is skipped but the theme is still applied.
                    StandardButton(
                        text = stringResource(R.string.wp_generic_save),
                        testTag = "debugThemeSelector_save",
                        modifier = Modifier.padding(8.dp),
                        priority = TernaryPriority.Primary,
                        onPress = {
                            applyThemeName(selectedTheme.value)
                            getComponentHost()?.closeComponent(id)
                        }
                    )
                }
            }
        }
    }

    /**
     * A null name is passed to the provider as an empty string.
     */
    private fun applyThemeName(name: String?) {
        PEThemeProvider.getTheme().updateCurrentThemeName(name ?: "")
    }

    @Composable
    fun ThemeNameOptionRow(
        themeName: String,
        selected: Boolean,
        onSelected: (String) -> Unit
    ) {
        // Only the first color comes from the provider's branded tint; the other two are left
        // Unspecified.
        val radioColors = DefaultRadioButtonColors(
            Color(
                PEThemeProvider.getTheme().getBrandedColor(
                    LocalContext.current,
                    IPETheme.BrandedColor.TINT_COLOR
                )
            ),
            Color.Unspecified,
            Color.Unspecified
        )

        // The whole row is clickable, so tapping the name selects it just as tapping the radio
        // button does.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .clickable{
                    onSelected(themeName)}
                .semantics(mergeDescendants = true){
                    this.selected = selected
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Also calls onSelected on click, so a tap on the button itself updates the same state
            // as a tap on the row.
            RadioButton(
                selected = selected,
                onClick = { onSelected(themeName) },
                // The row carries the selection semantics, so the radio button itself is hidden
                modifier = Modifier.semantics { hideFromAccessibility() },
                colors = radioColors)
            MyChartText(themeName, fontRamp = FontRamp.Body)
        }
    }

    @Composable
    override fun getTitle(): String {
        // Same string resource as the heading drawn in ComposableContent.
        return LocalContext.current.getString(R.string.wp_select_theme_title)
    }

    override val shouldShowCloseButton: Boolean
        get() = false

    override val shouldShowUser: Boolean
        get() = true
}
