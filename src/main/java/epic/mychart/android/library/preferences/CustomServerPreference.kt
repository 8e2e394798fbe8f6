package epic.mychart.android.library.preferences

import android.content.Context
import com.brivitra.patientengagement.core.locales.PELocale
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.LocaleUtil
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Preference to hold elements required for a custom server entry
 */
class CustomServerPreference(
    key: MyChartPreference,
    displayOrder: Int,
    titleRes: Int? = null,
    defaultValue: Boolean = true,
    vendorSubmittedValue: Boolean = true,
    selfSubmittedValue: Boolean = true
) : BasePreference(key, displayOrder, titleRes, defaultValue, vendorSubmittedValue, selfSubmittedValue) {

    // applies updateValue to storage and returns final loaded value
    fun applyValue (context: Context, updateValue: String) : String {
        // Returns the value as stored after the update. Keys other than these two store nothing
        // and return "".
        when(this.key) {
            MyChartPreference.CustomServerAddress -> {
            val mych = MyChartManager.getMyChartManager()
                val currentCustomServerUrl = mych.customServerUrlValue
                // The new URL is stored before any check, so it persists even when the custom
                // server is disabled. The old URL is kept only for comparison.
                mych.customServerUrlValue = updateValue
                /* Nothing to broadcast when the custom server is disabled or the URL did not change */
                if (!mych.isCustomServerEnabled) {
                    return mych.customServerUrlValue
                } else if (updateValue.equals(currentCustomServerUrl, ignoreCase = true)) {
                    return mych.customServerUrlValue
                } else {
                    val currentCustomServerType = WebServer.getCustomServerTypeForUrl(currentCustomServerUrl)
                    val newCustomServerType = WebServer.getCustomServerTypeForUrl(updateValue)
                    if (currentCustomServerType === newCustomServerType) {
                        /* If both server types are the same and the type is Internal PhoneBook then update the phonebook screen */
                        if (currentCustomServerType === WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                            MyChartManager.broadcastInternalPhonebookChanged(context)
                        }
                        return mych.customServerUrlValue
                    } else {
                        /* Broadcast change when:
                         1. When custom server address is changed
                         2. From either of one is InternalPhoneBook type, then update Internal PhoneBook screen */

                        val eitherOfOneIsInternalPhonebook = (currentCustomServerType === WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK || newCustomServerType === WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)
                        // A switch between two non-phonebook types broadcasts a server status
                        // change. Any switch to or from the phonebook type broadcasts a phonebook
                        // change instead.
                        if (!eitherOfOneIsInternalPhonebook) {
                            MyChartManager.broadcastCustomServerStatusChanged(context)
                        } else {
                            MyChartManager.broadcastInternalPhonebookChanged(context)
                        }
                        return mych.customServerUrlValue
                    }
                }
            }
            MyChartPreference.CustomLocale -> {
                // The raw value is stored, so getValue returns "zz-epic" even though mn-MN is
                // applied.
                PreferenceStore.putString("wp_key_preferences_custom_locale", updateValue)

                // zz-epic is applied as Mongolian (mn-MN) for the locale override
                val updatedLocaleString = if (updateValue.equals("zz-epic", ignoreCase = true)) "mn-MN" else updateValue
                val updateLocale = PELocale.fromIdentifier(updatedLocaleString)
                // The override is set before applyLocaleChange so that applying the change picks
                // up the new locale.
                LocaleUtil.currentLocaleOverride = updateLocale
                com.brivitra.patientengagement.core.utilities.LocaleUtil.applyLocaleChange(context)
                // Force-unwrapped: this throws if the stored string reads back as null.
                return PreferenceStore.getString("wp_key_preferences_custom_locale")!!
            }
            else -> return ""
        }
    }

    val value: String get() {
        when(this.key) {
            // Throws if no custom server URL has been set.
            MyChartPreference.CustomServerAddress -> return MyChartManager.getMyChartManager().customServerUrlValue!!
            MyChartPreference.CustomLocale -> return PreferenceStore.getString("wp_key_preferences_custom_locale", "")!!
            else -> return ""
        }
    }
}
