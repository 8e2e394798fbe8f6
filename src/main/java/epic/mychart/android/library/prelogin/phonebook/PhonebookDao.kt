/*
 * Room data access for the Phonebook table: each row has an id, a url and a lastUpdated value.
 */
package epic.mychart.android.library.prelogin.phonebook

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Dao for the phonebooks themselves (their URL and last-updated time).
 **/
@Dao
internal interface PhonebookDao {
    /**
     * Room returns the row id of the new row.
     */
    @Insert
    suspend fun insertPhonebook(phonebook: Phonebook): Long

    /**
     * Matches the url while ignoring case, and returns null when no phonebook has it.
     */
    @Query("SELECT id FROM Phonebook WHERE url = :url COLLATE NOCASE")
    suspend fun findIdByUrl(url: String): Int?

    @Update(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun updatePhonebook(phonebook: Phonebook)

    @Query("DELETE FROM Phonebook WHERE id = :id COLLATE NOCASE")
    suspend fun deleteById(id: Int)

    @Query("SELECT lastUpdated FROM Phonebook WHERE id = :id COLLATE NOCASE")
    suspend fun getLastUpdated(id: Int): String?
}
