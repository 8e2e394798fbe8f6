package epic.mychart.android.library.externalaccounts.shared.supportclasses

import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource

/**
 * The signed-in user's external account info, one per source. Cleared when the user logs in or out or switches to
 * another person's record (WPUser).
 */
class ExternalAccountLookup {
    companion object Lookup {
        private val accountInfo = HashMap<FlowsheetReadingExternalSource, ExternalAccountInfo>()

        /** Null while no info has been loaded for the source. */
        @JvmStatic
        fun getAccountInfo(source: FlowsheetReadingExternalSource): ExternalAccountInfo? = accountInfo[source]

        /** Stores the info loaded for the source (ExternalAccountLinker.loadAccountInfo). */
        fun setAccountInfo(source: FlowsheetReadingExternalSource, info: ExternalAccountInfo) {
            accountInfo[source] = info
        }

        @JvmStatic
        fun clearCache() {
            accountInfo.clear()
        }
    }
}
