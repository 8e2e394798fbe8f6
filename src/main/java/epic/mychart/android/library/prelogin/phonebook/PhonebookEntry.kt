/*
 * Stores one org's webServerXml per phonebook, keyed by phonebookId plus orgId, and deleting the
 * parent Phonebook row cascades to its entries.
 */
package epic.mychart.android.library.prelogin.phonebook

import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    primaryKeys = ["phonebookId", "orgId"],
    foreignKeys = [
        ForeignKey(
            entity = Phonebook::class,
            parentColumns = ["id"],
            childColumns = ["phonebookId"],
            onDelete = ForeignKey.CASCADE)
    ],
)
data class PhonebookEntry (
    val phonebookId: Int,
    val orgId: String,
    val webServerXml: String,
)
