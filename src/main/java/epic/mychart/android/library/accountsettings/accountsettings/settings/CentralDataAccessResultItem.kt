/*
 * Adds a settings row for viewing the results of data access requests, gated on the same two
 * server features as the request row. Tapping it opens the requested-records screen through an
 * internal deep link instead of launching an activity directly.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.prelogin.WebServer

internal class CentralDataAccessResultItem(viewModel: AccountSettingsManager, context: Context) :
    SettingItemBase(
        viewModel,
        context,
        context.getString(R.string.wp_account_settings_central_data_access_result_title),
        context.getString(R.string.wp_account_settings_central_data_access_result_description)
    ) {

    /**
     * With no current server, the safe calls yield null, and null == true is false, so the row
     * stays hidden.
     */
    override fun isAvailable(context: Context): Boolean {
        return WebServer.currentServer?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) == true &&
                WebServer.currentServer?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_DATA_ACCESS) == true
    }

    override fun launch(fragment: AccountSettingsFragment) {
        DeepLinkManager.run {
            executeUrl(
                fragment.requireContext(),
                createDeepLinkUrl(
                    "epichttp://",
                    DeepLinkFeatureIdentifier.REQUESTED_RECORDS,
                    null,
                )
            )
        }
    }
}
