package epic.mychart.android.library.prelogin.phonebook

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The database containing all the data in the MyChart phonebook.
 **/
@Database(entities = [PhonebookEntry::class, Phonebook::class], version = 1)
internal abstract class PhonebookDatabase : RoomDatabase() {

    /**
     * Get the dao used to manipulate phonebook entries.
     **/
    abstract val phonebookEntryDao: PhonebookEntryDao

    /**
     * Get the dao used to get phonebooks and phonebook information.
     **/
    abstract val phonebookDao: PhonebookDao

    companion object {
        /**
         * The instance of the loaded database.
         **/
        @Volatile
        private var instance: PhonebookDatabase? = null

        /**
         * Get the database.
         *
         * @param application The application.
         **/
        fun getDatabase(application: Application): PhonebookDatabase {
            // The unlocked read lets calls after the first skip the lock. The null check inside
            // stops two threads that both saw null from building two databases.
            return instance ?: synchronized(this) {
                if (instance == null) {
                    // If the schema version changes and no migration is given, Room drops and
                    // recreates the tables, so cached phonebooks are lost instead of the open
                    // failing.
                    instance =
                        Room.databaseBuilder(
                            application,
                            PhonebookDatabase::class.java,
                            "MyChart-Phonebook-Database"
                        ).fallbackToDestructiveMigration().build()
                }
                return instance!!
            }
        }
    }
}
