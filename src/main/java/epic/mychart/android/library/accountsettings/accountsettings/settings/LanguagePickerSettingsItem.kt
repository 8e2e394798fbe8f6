/*
 * Adds a language picker row to account settings. The row is shown only when more than one locale
 * is allowed, and it opens the picker through an internal deep link.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.utilities.LocalePicker

internal class LanguagePickerSettingsItem(viewModel: AccountSettingsManager, context: Context) :
    SettingItemBase(
        viewModel,
        context,
        context.getString(R.string.wp_account_settings_communication_language_picker_title),
        null
    ) {

    /**
     * With a single allowed locale there is nothing to choose between, so the row is hidden.
     */
    override fun isAvailable(context: Context): Boolean {
        return LocalePicker.LocaleHelper.hasMultipleAllowedLocales(context)
    }

    override fun launch(fragment: AccountSettingsFragment) {
        DeepLinkManager.run {
            executeUrl(
                fragment.requireContext(),
                createDeepLinkUrl(
                    "epichttp://",
                    DeepLinkFeatureIdentifier.LANGUAGE_PICKER,
                    null,
                )
            )
        }
    }
}
