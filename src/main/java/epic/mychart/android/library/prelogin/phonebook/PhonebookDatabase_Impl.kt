/*
 * Implements the abstract PhonebookDatabase for Room by supplying the two DAOs, an open delegate
 * and the invalidation and clearing hooks over the PhonebookEntry and Phonebook tables. When Room
 * opens the file it calls the delegate, which creates both tables and their indices on first use,
 * turns on foreign keys for each opened connection and checks that the tables on disk match the
 * expected layout. PhonebookEntry rows are keyed by orgId and phonebookId and cascade on update or
 * delete of their Phonebook row. Each DAO is built lazily and at most once per database object.
 */
package epic.mychart.android.library.prelogin.phonebook

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "CONFLICTING_OVERLOADS")
internal class PhonebookDatabase_Impl : PhonebookDatabase() {
    /**
     * The default lazy is synchronized, so threads that touch the DAO for the first time at once
     * still share one PhonebookDaoImpl bound to this database.
     */
    private val phonebookDaoHolder: Lazy<PhonebookDao> =
        lazy { PhonebookDaoImpl(this) }

    private val phonebookEntryDaoHolder: Lazy<PhonebookEntryDao> =
        lazy { PhonebookEntryDaoImpl(this) }

    override val phonebookEntryDao: PhonebookEntryDao
        get() = phonebookEntryDaoHolder.value

    override val phonebookDao: PhonebookDao
        get() = phonebookDaoHolder.value

    override fun createOpenDelegate(): RoomOpenDelegate {
        val delegate =
            object : RoomOpenDelegate(1,
                    "a1b5d16615349367f61bf1ab7bbcea55",
                    "bc1faf6da19e8d41c030c401f7ac7db4") {
            override fun createAllTables(connection: SQLiteConnection) {
                // PhonebookEntry can be created before Phonebook because SQLite resolves a foreign
                // key's parent table only when rows are written. Deleting or re-keying a Phonebook
                // row cascades to its entries.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `PhonebookEntry` (`phonebookId` INTEGER NOT NULL, `orgId` TEXT NOT NULL, `webServerXml` TEXT NOT NULL, PRIMARY KEY(`orgId`, `phonebookId`), FOREIGN KEY(`phonebookId`) REFERENCES `Phonebook`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )")
                connection.execSQL(
                        "CREATE INDEX IF NOT EXISTS `index_PhonebookEntry_phonebookId` ON `PhonebookEntry` (`phonebookId`)")
                connection.execSQL(
                        "CREATE INDEX IF NOT EXISTS `index_PhonebookEntry_orgId` ON `PhonebookEntry` (`orgId`)")
                // AUTOINCREMENT backs autoGenerate on Phonebook.id, so SQLite never hands out the
                // id of a deleted phonebook again.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `Phonebook` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `lastUpdated` TEXT)")
                // The unique url index makes a second Phonebook row with the same url a constraint
                // conflict.
                connection.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_Phonebook_url` ON `Phonebook` (`url`)")
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single identity row however often this runs.
                connection.execSQL(
                        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a1b5d16615349367f61bf1ab7bbcea55')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // The child table is dropped first, so dropping Phonebook has no referencing rows
                // left to cascade into.
                connection.execSQL("DROP TABLE IF EXISTS `PhonebookEntry`")
                connection.execSQL("DROP TABLE IF EXISTS `Phonebook`")
            }

            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Room's helper clears any FTS sync triggers before a migration runs; neither
                // table here is FTS.
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Tables are checked in order, and the first mismatch returns at once, so a failure
            // reports only that one table.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    val _columnsPhonebookEntry: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                    // The fourth argument is the primary key position: orgId is 1 and phonebookId
                    // is 2, matching PRIMARY KEY(orgId, phonebookId), while webServerXml uses 0
                    // because it is not part of the key.
                    _columnsPhonebookEntry.put("phonebookId",
                            TableInfo.Column("phonebookId", "INTEGER", true, 2, null,
                            TableInfo.CREATED_FROM_ENTITY))
                    _columnsPhonebookEntry.put("orgId", TableInfo.Column("orgId", "TEXT", true, 1, null,
                            TableInfo.CREATED_FROM_ENTITY))
                    _columnsPhonebookEntry.put("webServerXml", TableInfo.Column("webServerXml", "TEXT",
                            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysPhonebookEntry: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
                    _foreignKeysPhonebookEntry.add(TableInfo.ForeignKey("Phonebook", "CASCADE",
                            "CASCADE", listOf("phonebookId"), listOf("id")))
                    val _indicesPhonebookEntry: MutableSet<TableInfo.Index> = LinkedHashSet()
                    _indicesPhonebookEntry.add(TableInfo.Index("index_PhonebookEntry_phonebookId", false,
                            listOf("phonebookId"), listOf("ASC")))
                    _indicesPhonebookEntry.add(TableInfo.Index("index_PhonebookEntry_orgId", false,
                            listOf("orgId"), listOf("ASC")))
                    val _infoPhonebookEntry: TableInfo = TableInfo("PhonebookEntry",
                            _columnsPhonebookEntry, _foreignKeysPhonebookEntry, _indicesPhonebookEntry)
                    val _existingPhonebookEntry: TableInfo = TableInfo.read(connection, "PhonebookEntry")
                    // TableInfo equality compares columns, foreign keys and indices, so a missing
                    // index alone is enough to fail validation.
                    if (!_infoPhonebookEntry.equals(_existingPhonebookEntry)) {
                        return RoomOpenDelegate.ValidationResult(false,
                                """
                                |PhonebookEntry(epic.mychart.android.library.prelogin.phonebook.PhonebookEntry).
                                | Expected:
                                |""".trimMargin() + _infoPhonebookEntry + """
                                |
                                | Found:
                                |""".trimMargin() + _existingPhonebookEntry)
                    }
                    val _columnsPhonebook: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                    _columnsPhonebook.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                            TableInfo.CREATED_FROM_ENTITY))
                    _columnsPhonebook.put("url", TableInfo.Column("url", "TEXT", true, 0, null,
                            TableInfo.CREATED_FROM_ENTITY))
                    // notNull is false here because lastUpdated is the only nullable column,
                    // matching the TEXT column without NOT NULL.
                    _columnsPhonebook.put("lastUpdated", TableInfo.Column("lastUpdated", "TEXT", false,
                            0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysPhonebook: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                    val _indicesPhonebook: MutableSet<TableInfo.Index> = LinkedHashSet()
                    _indicesPhonebook.add(TableInfo.Index("index_Phonebook_url", true, listOf("url"),
                            listOf("ASC")))
                    val _infoPhonebook: TableInfo = TableInfo("Phonebook", _columnsPhonebook,
                            _foreignKeysPhonebook, _indicesPhonebook)
                    val _existingPhonebook: TableInfo = TableInfo.read(connection, "Phonebook")
                    if (!_infoPhonebook.equals(_existingPhonebook)) {
                        return RoomOpenDelegate.ValidationResult(false,
                                """
                                |Phonebook(epic.mychart.android.library.prelogin.phonebook.Phonebook).
                                | Expected:
                                |""".trimMargin() + _infoPhonebook + """
                                |
                                | Found:
                                |""".trimMargin() + _existingPhonebook)
                    }
                    // Reached only when both tables match what the entities declare.
                    return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return delegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // Both tables are tracked by name; the shadow-table and view maps are empty because no FTS
        // tables or views are declared.
        return InvalidationTracker(this, shadowTablesMap, viewTables, "PhonebookEntry", "Phonebook")
    }

    override fun clearAllTables() {
        // Empties both tables, passing true because PhonebookEntry carries a foreign key to
        // Phonebook.
        super.performClear(true, "PhonebookEntry", "Phonebook")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Each DAO class is paired with the converter classes its implementation reports.
        _typeConvertersMap.put(PhonebookDao::class, PhonebookDaoImpl.getRequiredConverters())
        _typeConvertersMap.put(PhonebookEntryDao::class, PhonebookEntryDaoImpl.getRequiredConverters())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        // No auto-migration specs are declared. Together with fallbackToDestructiveMigration in
        // getDatabase, a version change with no migration rebuilds the tables.
        return _autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        // The list stays empty, so only explicitly added migrations, of which getDatabase adds
        // none, could move the schema forward.
        return _autoMigrations
    }
}
