/*
 * Saves change tokens in PreferenceStore under a key built from a link id and a row type, plus a
 * per-link set of row-type strings that indexes which tokens exist. save writes a token and adds
 * its row type to that index. getEnabledRowValues reads the tokens back for the row types asked
 * for. clear walks the index to remove each token and then removes the index itself, so only row
 * types recorded by save get cleaned up.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.utilities.PreferenceStore

class SyncStateStore {

    companion object SyncStateStoreHelper {
        /**
         * For example, linkId "abc" and rowType 3 give the key "abcChangesToken3".
         */
        private fun changesTokenKey(linkId: String, rowType: Int): String =
            "${linkId}ChangesToken${rowType}"

        private fun rowTypeSetKey(linkId: String): String =
            "${linkId}RowTypeSet"

        private fun saveRowTypeSet(linkId: String, rowTypes: Set<String>) =
            PreferenceStore.putStringSet(rowTypeSetKey(linkId), rowTypes)

        private fun removeRowTypeSet(linkId: String) =
            PreferenceStore.remove(rowTypeSetKey(linkId))

        /**
         * Copies the stored set into a HashSet so save can add to it and write it back; returns
         * null when no set is stored.
         */
        private fun loadRowTypeSet(linkId: String): HashSet<String>? =
            PreferenceStore.getStringSet(rowTypeSetKey(linkId))?.let { HashSet(it) }

        @JvmStatic
        fun getEnabledRowValues(
            linkId: String,
            enabledRowTypes: IntArray
        ): MutableMap<Int?, String?> {
            // Row types with a missing or empty token are left out, so the map can hold fewer
            // entries than the input array.
            val result: MutableMap<Int?, String?> = HashMap()
            enabledRowTypes.forEach { typeInt ->
                val token =
                    PreferenceStore.getString(changesTokenKey(linkId, typeInt), "")
                if (!StringUtils.isNullOrEmpty(token)) {
                    result[typeInt] = token
                }
            }
            return result
        }

        @JvmStatic
        fun clear(linkId: String) {
            // Get all the key pairs out of the rowTypeSet to delete them
            val rowTypes = loadRowTypeSet(linkId)?.toList()?.map {
                // Entries that are not valid integers are skipped; when no index is stored, the
                // elvis return leaves all preferences untouched.
                it.toIntOrNull()
            }?.filterNotNull() ?: return

            rowTypes.forEach { typeInt ->
                val key = changesTokenKey(linkId, typeInt)
                PreferenceStore.remove(key)
            }

            removeRowTypeSet(linkId)
        }

        @JvmStatic
        fun save(linkId: String, rowType: Int, changesToken: String?) {
            // A later call for the same link and row type overwrites the earlier token under the
            // same key.
            PreferenceStore.putString(changesTokenKey(linkId, rowType), changesToken)
            val rowTypeSet = loadRowTypeSet(linkId) ?: HashSet()
            // A row type is recorded in the stored set, which is created here when missing, so
            // clear can find every saved token.
            if (!rowTypeSet.contains(rowType.toString())) {
                // The index is written back only when the row type is new, so repeated saves do
                // not rewrite it.
                rowTypeSet.add("$rowType")
                saveRowTypeSet(linkId, rowTypeSet)
            }
        }
    }
}
