package epic.mychart.android.library.prelogin.phonebook

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Representation of a phonebook in the cache in the phonebook database.
 **/
@Entity(indices = [Index(value = ["url"], unique = true)], tableName = "Phonebook")
internal data class Phonebook(
    /**
     * The ID of this phonebook.
     **/
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    /**
     * The URL of this phonebook.
     **/
    @ColumnInfo(name = "url")
    val url: String,

    /**
     * The time the phonebook was last updated.
     **/
    @ColumnInfo(name = "lastUpdated")
    val lastUpdated: String?
)
