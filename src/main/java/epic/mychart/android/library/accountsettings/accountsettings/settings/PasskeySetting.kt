/*
 * Offers a passkey management row, available only when some passkey login is possible and the app
 * supports local passkeys. Launching builds a passkey management deep link that carries the
 * current user's identifier and asks for a person context switch. On servers without central
 * passkey login, it also attaches a loader and asks for extra data to be retrieved from the
 * server.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.deeplink.EpicHttpDeepLinkLoader
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

/** Account Settings row that opens the current user's passkey management flow. */
class PasskeySetting(viewModel: AccountSettingsManager, context: Context) : SettingItemBase(
    viewModel,
    context,
    context.getString(R.string.wp_account_settings_passkey_management_heading),
    context.getString(R.string.wp_account_settings_passkey_management_description)
) {
    override fun launch(fragment: AccountSettingsFragment) {
        val deepLinkUrl = DeepLinkManager.createDeepLinkUrl("epichttp://",
            DeepLinkFeatureIdentifier.PASSKEY_MANAGEMENT, null)
        val params = mutableMapOf<DeepLinkParam, Any>()
        val key = DeepLinkParam.WprId
        // With no current user, the identifier falls back to an empty string rather than skipping
        // the launch.
        val userId = WPUser.getCurrentUser()?.identifier ?: ""
        params[key] = userId

        val options = mutableSetOf<DeepLinkOption>()
        options.add(DeepLinkOption.SwitchPersonContext)
        // With no current server, the let block is skipped and nothing is launched.
        WebServer.currentServer?.let { webServer ->
            val supportedByServer = webServer.isFeatureAvailable(SupportedFeature.CENTRAL_PASSKEY_LOGIN)
            if (!supportedByServer) {
                // Both contexts are needed for the loader. If either is null, return@let leaves
                // the block before the execute call, so nothing is launched.
                val userContext = WPUser.getUserContext() ?: return@let
                val patientContext = WPUser.getSelectedPatientContext() ?: return@let
                params[DeepLinkParam.DataLoader] = EpicHttpDeepLinkLoader(deepLinkUrl, userContext, patientContext)
                options.add(DeepLinkOption.RetrieveExtraDataFromServer)
            }

            // When the server supports central passkey login, the link runs with only the user
            // identifier and the context switch option.
            DeepLinkManager.executeUrlWithParamsAndOptions(fragment.requireContext(), deepLinkUrl, params, options)
        }
    }

    override fun isAvailable(context: Context): Boolean {
        return PasskeyUtilities.isAnyPasskeyLoginAvailable() && MyChartManager.selfSubmittedAppSupportsLocalPasskeys()
    }
}
