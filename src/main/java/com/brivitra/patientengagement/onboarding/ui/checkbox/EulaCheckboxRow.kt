/*
 * Builds the EULA consent row on top of OnboardingWelcomeCheckboxRow. It formats the EULA name
 * into a checkbox sentence, styles that name as a link, and hands the sentence to the shared row.
 * The caller owns the checked state and only receives toggles. Tapping the trailing text calls
 * onOpenEula instead of toggling the box.
 */
package com.brivitra.patientengagement.onboarding.ui.checkbox

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.onboarding.R

/**
 * Checkbox row for the EULA.
 *
 * The shared structure (Checkbox + inline clickable text segment) lives in
 * [OnboardingWelcomeCheckboxRow]. This composable supplies the EULA-specific
 * inline link content and matching semantics.
 *
 * Brand swap: `wp_onboarding_welcome_eula_checkbox` →
 * `wp_onboarding_welcome_eula_checkbox_brandedapp` etc., used when the
 * application API reports `isBrandedApp()`.
 */
@Composable
internal fun EulaCheckboxRow(
    hasUserConsent: Boolean,
    setEulaHasUserConsent: (Boolean) -> Unit,
    onOpenEula: () -> Unit
) {
    val fullEulaName = stringResource(R.string.wp_onboarding_eula_name)
    // A null application API fails the `== true` test, so the non-branded template is used.
    val checkboxTemplate = stringResource(
        if (getApplicationAPI()?.isBrandedApp() == true) R.string.wp_onboarding_welcome_eula_checkbox_brandedapp
        else R.string.wp_onboarding_welcome_eula_checkbox,
        fullEulaName
    )
    // Keyed on both strings, so the segments are rebuilt only when the name or the resolved
    // template changes.
    val checkboxMessage = remember(fullEulaName, checkboxTemplate) {
        // Passes the whole sentence and the EULA name with Body and Link styles. The resulting
        // segments are what MyChartText renders below.
        MyChartTextSegment.styleSubstring(
            text = checkboxTemplate,
            substringToStyle = fullEulaName,
            textStyle = MyChartTextSegment("", FontRamp.Body, emptyList()),
            substringStyle = MyChartTextSegment("", FontRamp.Link)
        )
    }
    // The same branded-or-default choice as the checkbox template, so both texts use matching
    // wording.
    val readEulaA11yLabel = stringResource(
        if (getApplicationAPI()?.isBrandedApp() == true) R.string.wp_onboarding_ax_welcome_view_eula_brandedapp
        else R.string.wp_onboarding_ax_welcome_view_eula,
        fullEulaName
    )

    // The checkbox is announced with the plain full sentence. The trailing text carries its own
    // label.
    OnboardingWelcomeCheckboxRow(
        checked = hasUserConsent,
        onCheckedChange = setEulaHasUserConsent,
        checkboxContentDescription = checkboxTemplate
    ) {
        MyChartText(
            segments = checkboxMessage,
            modifier = Modifier
                .semantics(mergeDescendants = false) {
                    // With mergeDescendants false, this text stays a separate node from the
                    // checkbox, so it is announced as a button that opens the EULA.
                    contentDescription = readEulaA11yLabel
                    role = Role.Button
                }
                .clickable(onClick = onOpenEula)
        )
    }
}
