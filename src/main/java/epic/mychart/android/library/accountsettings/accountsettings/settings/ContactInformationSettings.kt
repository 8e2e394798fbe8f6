/*
 * Builds the contact information row, whose subtitle sums up the patient's email and phone from
 * the preferences the manager has loaded. When the current server supports it, tapping the row
 * opens the personal information feature through a deep link. Otherwise it opens the notification
 * preferences screen with the stored email and phone. That screen's result then starts one
 * verification feature or reloads the preferences. The subtitle is computed once at construction
 * and again on each refresh.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType

internal class ContactInformationSettings(
    viewModel: AccountSettingsManager,
    context: Context
) : SettingItemBase(
    viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_contact_information_title),
    subtitle = buildDescription(context, viewModel.patientPreferences.value)
) {


    override fun launch(fragment: AccountSettingsFragment) {
        val server = WebServer.currentServer
        // A null current server, or one without MO_PERSONAL_INFORMATION, skips the deep link and
        // falls through to the local preferences screen.
        if (server != null && server.isFeatureAvailable(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            val deepLinkManager = DeepLinkManager.Companion
            val deepLink = deepLinkManager.createDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.PERSONAL_INFORMATION,
                null
            )
            deepLinkManager.executeUrl(fragment.requireContext(), deepLink)
            // Returning here keeps the fallback screen from also opening after the deep link runs.
            return
        }

        // If the preferences have not loaded yet, so the value is null, tapping the row does
        // nothing at all.
        val response = viewModel.patientPreferences.value ?: return
        // The screen is seeded with the email and phone from the last loaded response, either of
        // which may be null.
        val intent = NotificationPreferencesActivity.createIntent(
            fragment.requireContext(),
            response.getEmailAddress(),
            response.getPhoneNumber()
        )
        // The result flags are checked in order, and only the first one set to true starts a
        // verification screen. Any other result, including one with no data, reloads the contact
        // information instead. A verification page is for the web session's patient, or, where no web session
        // holds one (an organization without direct URLs), for the patient the login started it for.
        fragment.launchForResult(intent) { result ->
            when {
                result.data?.getBooleanExtra("launch_contact_verification", false) == true -> {
                    val patientContext = WebSessionManager.getCurrentPatientContext() ?: WPUser.getSelectedPatientContext()
                    val verificationIntent = BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(
                        fragment.requireContext(),
                        patientContext!!
                    )
                    fragment.startActivity(verificationIntent)
                }

                result.data?.getBooleanExtra("launch_email_verification", false) == true -> {
                    val patientContext = WebSessionManager.getCurrentPatientContext() ?: WPUser.getSelectedPatientContext()
                    val verificationIntent = BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(
                        fragment.requireContext(),
                        patientContext!!
                    )
                    fragment.startActivity(verificationIntent)
                }

                result.data?.getBooleanExtra("launch_mobile_verification", false) == true -> {
                    val patientContext = WebSessionManager.getCurrentPatientContext() ?: WPUser.getSelectedPatientContext()
                    val verificationIntent = BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(
                        fragment.requireContext(),
                        patientContext!!
                    )
                    fragment.startActivity(verificationIntent)
                }

                else -> {
                    // Asks the manager to fetch the preferences again. The subtitle only shows the
                    // new values once refresh runs, since it is not bound to the preferences
                    // directly.
                    viewModel.loadPatientPreferences(fragment.requireContext())
                }
            }
        }

    }

    /**
     * Visibility depends only on whether preference editing is enabled, not on whether preferences
     * have loaded. So the row can show while tapping it still does nothing.
     */
    override fun isAvailable(context: Context): Boolean {
        return AccountSettingsRequests.isPreferencesEditEnabled()
    }

    /**
     * Runs the base refresh first, then rebuilds the subtitle from whatever preferences the
     * manager holds now. A null response sets the subtitle to null.
     */
    override fun refresh(context: Context) {
        super.refresh(context)
        subtitleState.value = buildDescription(context, viewModel.patientPreferences.value)
    }

    companion object {

        /**
         * Returns null, meaning no subtitle, when there is no response or both values are blank.
         * orEmpty turns a null email or phone into an empty string before the check. Example: an
         * email with a null phone formats the description with that email and "---".
         */
        private fun buildDescription(context: Context, response: GetPatientPreferencesResponse?): String? {
            response ?: return null

            val email = response.getEmailAddress().orEmpty()
            val phone = response.getPhoneNumber().orEmpty()

            if (email.isEmpty() && phone.isEmpty()) {
                return null
            }

            // A missing value is shown as a placeholder when the other one is present
            val emailValue = if (email.isEmpty()) "---" else email
            val phoneValue = if (phone.isEmpty()) "---" else phone

            return context.getString(
                R.string.wp_account_settings_contact_information_description,
                emailValue,
                phoneValue
            )
        }
    }
}
