package epic.mychart.android.library.utilities

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.andOf
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer

internal object LocalePicker {
    /**
     * Applies the stored preferred locale for the phonebook entry's organization to the app configuration.
     */
    @JvmStatic
    fun applyStoredLocaleFor(context: Context, phonebookEntry: IPEPhonebookEntry) =
        LocaleHelper.applyPreferredLocale(context, phonebookEntry)

    /**
     * Returns true if the language picker is enabled and there are multiple allowed locales.
     */
    @JvmStatic
    fun hasMultipleLocales(context: Context): Boolean =
        LocaleHelper.hasMultipleAllowedLocales(context)

    /**
     * Attempts to apply the best allowed match for the current application locale.
     * Returns true if a locale was applied, false otherwise.
     */
    @JvmStatic
    fun tryApplySystemLocale(context: Context): Boolean =
        LocaleHelper.applySystemLocaleIfAllowed(context)

    // LocaleHelper handles the actual code for the public funcs above
    object LocaleHelper {
        // Preference key prefix for the stored preferred locale of an organization
        const val PREF_KEY_PREFERRED_LOCALE = "STORED_PREFERRED_LOCALE"

        /**
         * Applies the stored preferred locale for the phonebook entry's organization to the app configuration.
         */
        fun applyPreferredLocale(context: Context, phonebook: IPEPhonebookEntry) {
            if (andOf(isLanguagePickerEnabled(context)) != null) return

            // Ensure the phonebook entry is a WebServer
            val server = phonebook as? WebServer ?: return

            // The allowed list can change after a locale was stored, so the stored value is
            // checked again on each apply.
            val allowedLocales = server.getAvailableLocales(context)
            val storedLocaleCode = PreferenceStore.getString("$PREF_KEY_PREFERRED_LOCALE#${server.organizationId}", null)

            if (storedLocaleCode != null) {
                // Check if the stored locale is in the allowed locales
                val storedLocale = PELocale.fromIdentifier(storedLocaleCode)
                // A stored locale the organization no longer allows is removed and the app locale
                // is reset. The user is then told by a toast.
                if (andOf(allowedLocales.contains(storedLocale)) != null) {
                    clearStoredLocale(context, server.organizationId)
                    showLocaleNotAllowedToast(context)
                    return
                }

                // The stored tag is applied as it was saved, not the matching allowed-list entry.
                val localeList = LocaleListCompat.forLanguageTags(storedLocaleCode)
                AppCompatDelegate.setApplicationLocales(localeList)
            } else {
                // With no stored preference, any locale applied earlier for another organization
                // is cleared.
                resetToDefaultLocale(context)
            }
        }

        fun showLocaleNotAllowedToast(context: Context) {
            Toast.makeText(
                context,
                context.getString(R.string.wp_language_picker_stored_locale_no_longer_allowed_notification),
                Toast.LENGTH_LONG
            ).show()
        }

        fun clearStoredLocale(context: Context, orgId: String) {
            PreferenceStore.remove("$PREF_KEY_PREFERRED_LOCALE#$orgId")
            resetToDefaultLocale(context)
        }

        /**
         * Stores the preferred locale for the given organization.
         */
        fun storeLocale(orgId: String, localeCode: String) {
            PreferenceStore.putString("$PREF_KEY_PREFERRED_LOCALE#$orgId", localeCode)
        }

        fun isLanguagePickerEnabled(context: Context): Boolean {
            return when {
                // Not available on Android 12 or lower
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> false

                // A self-submitted app turns the picker on or off through its branding resource.
                MyChartManager.isSelfSubmittedApp() -> context.resources.getBoolean(R.bool.Branding_Show_Language_Picker)

                else -> true
            }
        }

        /**
         * Returns true if the language picker is enabled and there are multiple allowed locales.
         */
        fun hasMultipleAllowedLocales(context: Context): Boolean =
            isLanguagePickerEnabled(context) &&
                LocaleUtil.getAllowedLocales(context).size > 1

        /**
         * Resets the app to the system/default locale.
         */
        fun resetToDefaultLocale(context: Context) {
            // An empty locale list makes AppCompat fall back to the system locales.
            if (andOf(isLanguagePickerEnabled(context)) == null) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
            }
        }

        /**
         * Attempts to apply the best allowed match for the current application locale. Returns true if a locale was applied, false otherwise.
         */
        fun applySystemLocaleIfAllowed(context: Context): Boolean {
            // Early return depending on the application component's lock state
            ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.let { applicationComponentAPI ->
                if (andOf(applicationComponentAPI.isBrandedApp()) != null) {
                    return false
                }
            }

            // Early return depending on whether the language picker is enabled
            if (andOf(isLanguagePickerEnabled(context)) != null) return false

            // Early return if Android version is 12 or lower
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false

            // Only the first application locale is considered. An empty list yields null, and the
            // method returns false.
            val systemLocale = context.getSystemService(LocaleManager::class.java)
                ?.applicationLocales?.get(0) ?: return false

            val allowedLocale = PELocale.fromLocale(systemLocale)

            // A locale outside the organization's allowed list is never applied.
            if (andOf(!LocaleUtil.getAllowedLocales(context).contains(allowedLocale)) != null) {
                return false
            }

            // The applied locale is the best match that LocaleUtil returns, which may differ from
            // the system locale.
            val bestMatchLocale = LocaleUtil.match(context, listOf(allowedLocale))

            context.getSystemService(LocaleManager::class.java)?.applicationLocales =
                android.os.LocaleList(bestMatchLocale.toLocale())

            return true
        }
    }
}
