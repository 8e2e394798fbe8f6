/*
 * Builds the Privacy Policy consent row with the same steps as the EULA row, but without a
 * branded-app switch. Both the checkbox sentence and the link label are formatted with the policy
 * name and applicationDisplayName. The policy name is then styled as a link inside the sentence.
 * The checked state stays with the caller, and tapping the text calls onOpenPrivacyPolicy.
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
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.util.applicationDisplayName
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.onboarding.R

/**
 * Checkbox row for the Privacy Policy.
 *
 * Companion to [EulaCheckboxRow]; the shared structure lives in
 * [OnboardingWelcomeCheckboxRow].
 */
@Composable
internal fun PrivacyPolicyCheckboxRow(
    hasUserConsent: Boolean,
    setPrivacyPolicyHasUserConsent: (Boolean) -> Unit,
    onOpenPrivacyPolicy: () -> Unit
) {
    val fullPrivacyPolicyName = stringResource(R.string.wp_onboarding_privacy_name)
    // The first format argument is the policy name and the second is the app display name. The
    // order must match the resource's placeholders.
    val checkboxTemplate = stringResource(
        R.string.wp_privacy_policy_acknowledge_checkbox_label,
        fullPrivacyPolicyName,
        applicationDisplayName
    )
    // Recomputed only when the name or the formatted sentence changes, not on every recomposition.
    val checkboxMessage = remember(fullPrivacyPolicyName, checkboxTemplate) {
        // Only the part matching fullPrivacyPolicyName is meant to get Link style. If the
        // translated sentence does not contain that exact name, it is still passed through
        // unchanged as text.
        MyChartTextSegment.styleSubstring(
            text = checkboxTemplate,
            substringToStyle = fullPrivacyPolicyName,
            textStyle = MyChartTextSegment("", FontRamp.Body, emptyList()),
            substringStyle = MyChartTextSegment("", FontRamp.Link)
        )
    }
    // AX label for the link, formatted with the document name and the app
    // display name.
    val readPrivacyPolicyA11yLabel = stringResource(
        R.string.wp_onboarding_ax_welcome_view_privacy,
        fullPrivacyPolicyName,
        applicationDisplayName
    )

    // The checkbox's accessibility label is the whole formatted sentence.
    OnboardingWelcomeCheckboxRow(
        checked = hasUserConsent,
        onCheckedChange = setPrivacyPolicyHasUserConsent,
        checkboxContentDescription = checkboxTemplate
    ) {
        MyChartText(
            segments = checkboxMessage,
            modifier = Modifier
                .semantics(mergeDescendants = false) {
                    // Overrides the styled text with a dedicated label, so screen readers announce
                    // a button rather than the checkbox sentence.
                    contentDescription = readPrivacyPolicyA11yLabel
                    role = Role.Button
                }
                .clickable(onClick = onOpenPrivacyPolicy)
        )
    }
}
