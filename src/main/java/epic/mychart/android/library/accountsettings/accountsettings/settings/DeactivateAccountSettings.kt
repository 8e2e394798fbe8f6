/*
 * Builds the account deactivation row, which opens the deactivation feature through a deep link.
 * Its wording depends on the current server. When the server supports the feature checked in the
 * companion, the title and subtitle use the delete-account strings; otherwise they use the
 * deactivate-account strings. The subtitle is formatted with the server's brand name.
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
import epic.mychart.android.library.springboard.BaseFeatureType

internal class DeactivateAccountSettings(
    viewModel: AccountSettingsManager,
    context: Context
) : SettingItemBase(
    viewModel,
    context,
    title = context.getString(getTitleResId()),
    subtitle = context.getString(
        getDescriptionResId(),
        WebServer.currentServer?.getMyChartBrandName()
    )
) {

    override fun launch(fragment: AccountSettingsFragment) {
        val deepLinkManager = DeepLinkManager.Companion
        val deepLink = deepLinkManager.createDeepLinkUrl(
            "epichttp://",
            DeepLinkFeatureIdentifier.ACCOUNT_DEACTIVATION,
            null
        )
        // The same ACCOUNT_DEACTIVATION deep link opens whichever wording the row showed.
        deepLinkManager.executeUrl(fragment.requireContext(), deepLink)
    }

    override fun isAvailable(context: Context): Boolean {
        // Visibility follows the deactivation feature's own enabled flag, not the server check
        // used for the wording.
        return BaseFeatureType.ACCOUNT_DEACTIVATION.isFeatureEnabled()
    }

    companion object {

        /**
         * Reads the current server each time it is called. A null server, or one without the
         * feature, gives the deactivate-account description.
         */
        fun getDescriptionResId(): Int {
            return if (WebServer.currentServer
                    ?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) == true
            ) {
                R.string.wp_account_settings_mcc_delete_account_description
            } else {
                R.string.wp_account_settings_deactivate_account_description
            }
        }

        /**
         * Uses the same server test as getDescriptionResId, so the title and description normally
         * agree. They are read separately, though, so each reflects the server at its own call.
         */
        fun getTitleResId(): Int {
            return if (WebServer.currentServer
                    ?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) == true
            ) {
                R.string.wp_account_settings_mcc_delete_account_title
            } else {
                R.string.wp_account_settings_deactivate_account_title
            }
        }
    }
}
