/*
 * Reads, writes and lists choices for two string-valued debug settings, the internal phonebook
 * server and the age-verification test status, branching every operation on the preference's key.
 * The phonebook choice is written to PreferenceStore and read back through PhonebookCache, falling
 * back to the first server config when nothing is set. The status goes through
 * AgeVerificationHelper. Any other key yields an empty string or empty list.
 */
package epic.mychart.android.library.preferences

import android.content.Context
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.AgeVerificationHelper
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Preference to hold values for InternalPhonebook & AgeVerificationTestStatus
 */
class InternalPhonebookPreference(
    key: MyChartPreference,
    displayOrder: Int,
    titleRes: Int? = null,
    defaultValue: Boolean = true,
    vendorSubmittedValue: Boolean = true,
    selfSubmittedValue: Boolean = true
) : BasePreference(key, displayOrder, titleRes, defaultValue, vendorSubmittedValue, selfSubmittedValue) {

    /**
     * After storing the phonebook choice it broadcasts the change so listening screens refresh,
     * then returns what PhonebookCache now reports rather than the raw input; the status is saved
     * and returned unchanged.
     */
    fun setValue(context: Context, updateValue: String) : String {

        when(this.key) {
            MyChartPreference.InternalPhonebook -> {
                PreferenceStore.putString(MyChartManager.sPrefKeyPhoneBook, updateValue)
                MyChartManager.broadcastInternalPhonebookChanged(context)
                return PhonebookCache.getPhonebookSetting()
            }
            MyChartPreference.AgeVerificationTestStatus -> {
                AgeVerificationHelper.saveStatus(updateValue)
                return updateValue
            }
            else -> return ""
        }
    }

    val value: String
        get() {
            when (key) {
                MyChartPreference.InternalPhonebook -> {
                    // A blank setting (empty or whitespace only) counts as unset; the fallback
                    // needs getServerConfigs() to be non-empty, since first() throws on an empty
                    // list.
                    val phoneBookSetting = PhonebookCache.getPhonebookSetting().takeIf { it.isNotBlank() }
                    return phoneBookSetting ?: MyChartPreferences.getServerConfigs().first().url
                }
                MyChartPreference.AgeVerificationTestStatus -> return AgeVerificationHelper.getStatus()
                else -> return ""
            }
        }
    val options: List<Pair<String, String>>
        get() {
            when (key) {
                MyChartPreference.InternalPhonebook -> {
                    val options = mutableListOf<Pair<String, String>>()
                    // Each option pairs a server's display name with its URL, the same URL form
                    // the value getter falls back to.
                    MyChartPreferences.getServerConfigs().forEach { options.add(Pair(it.name, it.url)) }
                    return options
                }
                MyChartPreference.AgeVerificationTestStatus -> return  AgeVerificationHelper.getStatusOptions()
                else -> return emptyList()
            }
        }
}
