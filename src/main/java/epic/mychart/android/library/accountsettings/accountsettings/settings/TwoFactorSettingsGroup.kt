/*
 * Groups two two-factor settings under one header and opens two-factor onboarding when the group
 * is clicked. The header text depends on whether the view model's twoFactorInformation says
 * two-factor is required. The header is built once for the base constructor and rebuilt on each
 * refreshState, because that information can change after construction.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser

/**
 * Group of TwoFactor authentication methods
 *
 * @see SettingGroup
 */
class TwoFactorSettingsGroup(private val viewModel: AccountSettingsManager, context: Context) :
    SettingGroup(
        R.string.wp_account_settings_group_two_factor,
        listOf(SmsEmailTwoFactorSetting(viewModel, context),
            TwoFactorSetting(viewModel, context)),
        buildTwoFactorDescription(viewModel, context),
        ::onTwoFactorClicked
    ) {

    override fun refreshState(context: Context) {
        super.refreshState(context)
        // Runs after the base refresh so the header follows the latest isTwoFactorRequired value.
        headerTextSegments = buildTwoFactorDescription(viewModel, context)
    }

    companion object {
        private fun buildTwoFactorDescription(model: AccountSettingsManager, context: Context):
                List<MyChartTextSegment> {

            val learnMore = context.getString(
                R.string.wp_account_settings_group_two_factor_description_learn_more
            )
            // Only an explicit true picks the required wording; false or missing information picks
            // the general text. In either case, the learn-more string is substituted into the
            // chosen text.
            val expandedText = context.getString(
                if (model.twoFactorInformation.value?.isTwoFactorRequired == true) {
                    R.string.wp_account_settings_group_two_factor_description_required
                } else {
                    R.string.wp_account_settings_group_two_factor_description
                },
                learnMore
            )
            // Passes learnMore as the substring to style, with a Subtle segment and a Link segment
            // as the two styles.
            return MyChartTextSegment.styleSubstring(
                expandedText, learnMore,
                MyChartTextSegment("",  FontRamp.Subtle),
                MyChartTextSegment("", FontRamp.Link)
            )
        }

        private fun launchOnboarding(model: AccountSettingsManager, fragment: AccountSettingsFragment) {
            // A missing user context, authentication API or two-factor information each ends the
            // launch silently. The information check runs while the call's arguments are built,
            // before the API is asked for a fragment.
            val userContext = WPUser.getUserContext() ?: return
            val authComponentAPI = getAuthenticationAPI() ?: return

            authComponentAPI.getFragmentForTwoFactorOnboarding(
                userContext,
                model.twoFactorInformation.value ?: return
            )?.let {
                // When the API returns a null fragment, nothing starts; otherwise the fragment is
                // wrapped in a component activity intent.
                fragment.startActivity(
                    ComponentActivity.createIntentWithOptions(
                        fragment.requireContext(), it, true, false, false
                    )
                )
            }
        }

        private fun onTwoFactorClicked(model: AccountSettingsManager, fragment: AccountSettingsFragment) {
            launchOnboarding(model, fragment)
        }
    }
}
