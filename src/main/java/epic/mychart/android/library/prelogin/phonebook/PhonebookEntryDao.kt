package epic.mychart.android.library.prelogin.phonebook

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Dao for the entries (one organization's web server XML) of a phonebook.
 **/
@Dao
internal interface PhonebookEntryDao {
    @Query("SELECT * FROM PhonebookEntry WHERE phonebookId = :id")
    suspend fun getEntriesByPhonebookId(id: Int): List<PhonebookEntry>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(entry: PhonebookEntry)
}
