/*
 * Offers a row that jumps to MyChart Central, shown only when the view model's central link status
 * says the account is linked. Launching builds a deep link tagged with the Account Settings
 * workflow and runs it through DeepLinkManager from the fragment's context.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager

/** Shows the central MyChart jump button when the current account is linked to MyChart Central. */
class MyChartCentralSetting(viewModel: AccountSettingsManager, context: Context) : SettingItemBase(
    viewModel = viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_mychart_central_jump_button_title),
    subtitle = context.getString(R.string.wp_account_settings_mychart_central_jump_button_description),
) {
    override fun launch(fragment: AccountSettingsFragment) {
        // The single "workflow" entry is set to the Account Settings feature string and is passed
        // as the deep link's parameters.
        val params = hashMapOf<String, String>()
        params["workflow"] = DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS.featureString
        val deepLinkUrl = DeepLinkManager.createDeepLink(
            "epichttp://",
            DeepLinkFeatureIdentifier.JUMP_TO_MYCHART_CENTRAL,
            params
        )
        DeepLinkManager.executeDeepLinkInFragment(fragment.requireContext(), deepLinkUrl, null, null)
    }

    override fun isAvailable(context: Context): Boolean {
        // A status that is still null reads as unavailable. Because the base class's refresh calls
        // this again, the row can appear on a later refresh after the status is set.
        if (viewModel.centralLinkStatus.value == null) {
            return false
        }

        return viewModel.centralLinkStatus.value!!.isLinkedToMyChartCentral()
    }
}
