package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.AuditLogger
import epic.mychart.android.library.general.AuditLogEntry
import com.brivitra.patientengagement.core.utilities.AuditUtil

/**
 * Account Settings row for SMS/email two-factor delivery.
 * Launches the two-factor opt-in flow and, on return, follows up with a verification flow or reloads Account Settings.
 */
class SmsEmailTwoFactorSetting(viewModel: AccountSettingsManager, context: Context) : TwoFactorItem(
    viewModel,
    context,
    title = buildTitle(context, viewModel.twoFactorInformation.value),
    description = buildDescription(context, viewModel.twoFactorInformation.value)
) {
    /**
     * These builders are called from the constructor arguments before the instance exists, so they
     * can only use their parameters.
     */
    companion object {
        /** Returns the visible description for the current combination of configured delivery methods. */
        private fun buildDescription(
            context: Context,
            twoFactorInfo: IAuthenticationComponentAPI.ITwoFactorInformation?
        ): String {
            // If this doesn't have values yet an SMS/Email verification is necessary to enable
            if (twoFactorInfo == null) {
                return context.getString(R.string.wp_account_settings_two_factor_email_text_description)
            }

            // Email is checked before SMS. When neither delivery method is configured, the
            // text-only description is shown.
            if (!twoFactorInfo.isEmailDeliveryConfigured) {
                return context.getString(R.string.wp_account_settings_two_factor_text_only_description)
            }

            if (!twoFactorInfo.isSMSDeliveryConfigured) {
                return context.getString(R.string.wp_account_settings_two_factor_email_only_description)
            }

            return context.getString(R.string.wp_account_settings_two_factor_email_text_description)
        }

        /** Picks the headline that matches the available configuration state. */
        private fun buildTitle(
            context: Context,
            twoFactorInfo: IAuthenticationComponentAPI.ITwoFactorInformation?
        ): String {
            // If this doesn't have values yet an SMS/Email verification is necessary to enable
            if (twoFactorInfo == null) {
                return context.getString(R.string.wp_account_settings_two_factor_email_text_title)
            }

            // Email is checked before SMS. When neither delivery method is configured, the
            // text-only title is shown, matching the description.
            if (!twoFactorInfo.isEmailDeliveryConfigured) {
                return context.getString(R.string.wp_account_settings_two_factor_text_only_title)
            }

            if (!twoFactorInfo.isSMSDeliveryConfigured) {
                return context.getString(R.string.wp_account_settings_two_factor_email_only_title)
            }

            return context.getString(R.string.wp_account_settings_two_factor_email_text_title)
        }
    }

    /**
     * With no two-factor information loaded, the row reports an all-false setting info instead of
     * null.
     */
    override fun getTwoFactorInfo(): IAuthenticationComponentAPI.TwoFactorAccountSettingInfo {
        return viewModel.twoFactorInformation.value?.smsEmailAccountSettingsInfo
            ?: IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(false, false, false)
    }

    /**
     * The constructor built the title and subtitle from whatever two-factor information existed
     * then, which may have been null. They are rebuilt after the base refresh so the text follows
     * the current delivery configuration.
     */
    override fun refresh(context: Context) {
        super.refresh(context)
        titleState.value = buildTitle(context, viewModel.twoFactorInformation.value)
        subtitleState.value = buildDescription(context, viewModel.twoFactorInformation.value)
    }

    /** Launches the full-screen two-factor opt-in flow. */
    override fun applyToggle(fragment: AccountSettingsFragment, newValue: Boolean) {
        // When showTwoFactorDialog returns true, no opt-in flow is launched.
        if (showTwoFactorDialog(fragment.context)) {
            return
        }

        // Without a user context, or when the API returns no opt-in fragment, the toggle does
        // nothing.
        val userContext = WPUser.getUserContext() ?: return
        val basicTwoFactorAPI = getAuthenticationAPI()
        val contactInfoFragment = basicTwoFactorAPI?.getFragmentForTwoFactorOptIn(
            userContext,
            viewModel.twoFactorInformation.value ?: return
        ) ?: return

        val intent = ComponentActivity.createIntentWithOptions(
            fragment.requireContext(),
            contactInfoFragment,
            true,
            false,
            false
        )

        // Only the first extra that is true launches a verification flow, for the web session's patient or, without one,
        // the patient the login started it for. Settings are reloaded
        // only when none of the extras is set.
        fragment.launchForResult(intent) { result ->
            // Special result code returned by the opt-in flow
            if (result.resultCode == 10001) {
                // For result code 10001, the result is audit logged and settings are not reloaded.
                AuditLogger.log(AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Put, "Two-factor authentication opt-in"))
                return@launchForResult
            }

            // Launch contact verification flow if the contact verification flow needs to follow the two factor flow
            if (result.data?.getBooleanExtra("launch_contact_verification", false) == true) {
                fragment.startActivity(
                    BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(
                        fragment.requireContext(),
                        (WebSessionManager.getCurrentPatientContext() ?: WPUser.getSelectedPatientContext())!!
                    )
                )
            }
            // Launch email verification flow if the contact verification flow needs to follow the two factor flow
            else if (result.data?.getBooleanExtra("launch_email_verification", false) == true) {
                fragment.startActivity(
                    BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(
                        fragment.requireContext(),
                        (WebSessionManager.getCurrentPatientContext() ?: WPUser.getSelectedPatientContext())!!
                    )
                )
            }
            // Launch mobile number verification flow if the contact verification flow needs to follow the two factor flow
            else if (result.data?.getBooleanExtra("launch_mobile_verification", false) == true) {
                fragment.startActivity(
                    BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(
                        fragment.requireContext(),
                        (WebSessionManager.getCurrentPatientContext() ?: WPUser.getSelectedPatientContext())!!
                    )
                )
            } else {
                // If no alternate verification flow needs to follow, reload the account settings with current config
                viewModel.reload(fragment.requireContext())
            }
        }
    }
}
