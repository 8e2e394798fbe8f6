/*
 * Offers the authenticator-app two-factor row, whose toggle state comes from the TOTP part of the
 * view model's two-factor information. Applying the toggle stops early when showTwoFactorDialog
 * returns true. Otherwise it opens the TOTP opt-in deep link for the current user with a person
 * context switch.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

/** Account Settings row for toggling TOTP-based two-factor authentication. */
class TwoFactorSetting(viewModel: AccountSettingsManager, context: Context) : TwoFactorItem(
    viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_two_factor_authenticator_title),
    description = context.getString(R.string.wp_account_settings_two_factor_authenticator_description)
) {
    override fun getTwoFactorInfo(): IAuthenticationComponentAPI.TwoFactorAccountSettingInfo {
        // When two-factor information is null, an info built from three false values is returned,
        // the same fallback the SMS/email row uses.
        return (viewModel.twoFactorInformation.value)?.totpAccountSettingsInfo
            ?: IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(false, false, false)
    }

    override fun applyToggle(fragment: AccountSettingsFragment, newValue: Boolean) {
        if (showTwoFactorDialog(fragment.context)) {
            return
        }

        val deepLinkUrl = DeepLinkManager.createDeepLinkUrl(
            "epichttp://",
            DeepLinkFeatureIdentifier.TWO_FACTOR_OPT_IN_TOTP,
            null)

        val params = mutableMapOf<DeepLinkParam, Any>()
        val userId = WPUser.getCurrentUser()?.identifier ?: ""
        params[DeepLinkParam.WprId] = userId

        // Unlike the SMS/email row, no result callback is registered here, so this method does not
        // reload the view model after the flow.
        DeepLinkManager.executeUrlWithParamsAndOptions(
            fragment.requireContext(),
            deepLinkUrl,
            params,
            mutableSetOf(DeepLinkOption.SwitchPersonContext)
        )
    }
}
