package epic.mychart.android.library.externalaccounts.googlefit

import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Keeps, per linked account and row type, the Google Fit page token to continue reading from.
 * A token is saved only once the readings read up to it were posted.
 */
object GoogleFitSyncHelper {

    private fun pageTokenKey(storageKey: String, rowType: Int): String = "${storageKey}GoogleFitPageToken$rowType"

    @JvmStatic
    fun saveLinkData(storageKey: String, rowType: Int, pageToken: String?) {
        PreferenceStore.putString(pageTokenKey(storageKey, rowType), pageToken)
    }

    /**
     * Token to record for a type read for the first time. The Fitness REST API hands out page
     * tokens only in its responses, so there is none yet: the next sync reads by time range again
     * until a response brings one.
     */
    @JvmStatic
    fun getInitialPageToken(): String? = null

    /** The saved tokens of [rowTypes]; types without a saved token are left out. */
    @JvmStatic
    fun getNextPageTokens(storageKey: String, rowTypes: IntArray): MutableMap<Int, String> {
        val tokens = HashMap<Int, String>()
        for (rowType in rowTypes) {
            val token = PreferenceStore.getString(pageTokenKey(storageKey, rowType), "")
            if (!StringUtils.isNullOrEmpty(token)) {
                tokens[rowType] = token!!
            }
        }
        return tokens
    }
}
