/*
 * Adds a settings row that shows the communication preferences title and description, appears only
 * when AccountSettingsRequests reports the feature enabled, and on tap opens that feature through
 * a deep link. The link carries the signed-in user's identifier as the WprId parameter along with
 * the SwitchPersonContext option, so the opened screen works in that user's context.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

internal class CommunicationPreferencesItem(
    viewModel: AccountSettingsManager,
    context: Context,
) : SettingItemBase(
    viewModel = viewModel,
    context = context,
    title = context.getString(R.string.wp_account_settings_communication_preferences_title),
    subtitle = context.getString(R.string.wp_account_settings_communication_preferences_description),
) {

    /**
     * Availability ignores the passed context and depends only on the feature check.
     */
    override fun isAvailable(context: Context): Boolean =
        AccountSettingsRequests.isCommunicationPreferencesEnabled()

    override fun launch(fragment: AccountSettingsFragment) {
        // With no user context, no user or no identifier there is nothing to pass, so the tap does
        // nothing.
        val wprId = WPUser.getUserContext()?.user?.identifier ?: return
        DeepLinkManager.executeUrlWithParamsAndOptions(
            context = fragment.requireContext(),
            link = DeepLinkManager.createDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.COMMUNICATION_PREFERENCES,
                null
            ),
            params = mapOf(DeepLinkParam.WprId to wprId),
            options = setOf(DeepLinkOption.SwitchPersonContext)
        )
    }
}
