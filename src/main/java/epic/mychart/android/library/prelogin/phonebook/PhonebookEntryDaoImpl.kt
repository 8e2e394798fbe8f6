/*
 * Reads and writes PhonebookEntry rows through Room's SQLite connection API. insertEntry runs in a
 * writable transaction via performSuspending and hands the entity to an adapter that binds
 * phonebookId, orgId and webServerXml in column order. getEntriesByPhonebookId runs on a read-only
 * connection and maps every matching row back into a PhonebookEntry. Each statement is prepared,
 * bound, stepped and closed in finally.
 */
package epic.mychart.android.library.prelogin.phonebook

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class PhonebookEntryDaoImpl(private val db: RoomDatabase) : PhonebookEntryDao {

    /**
     * With the composite key phonebookId plus orgId, OR REPLACE means that inserting the same pair
     * again, for example (3, org1) twice, deletes the old row and keeps the newer webServerXml.
     */
    private val entryInsertAdapter = object : EntityInsertAdapter<PhonebookEntry>() {
        protected override fun createQuery(): String {
            return "INSERT OR REPLACE INTO `PhonebookEntry` (`phonebookId`,`orgId`,`webServerXml`) VALUES (?,?,?)"
        }

        protected override fun bind(statement: SQLiteStatement, entity: PhonebookEntry) {
            statement.bindLong(1, entity.phonebookId.toLong())
            statement.bindText(2, entity.orgId)
            statement.bindText(3, entity.webServerXml)
        }
    }

    public override suspend fun getEntriesByPhonebookId(id: Int): List<PhonebookEntry> {
        return performSuspending(db, true, false, object : Function1<SQLiteConnection, List<PhonebookEntry>> {
            public override fun invoke(_connection: SQLiteConnection): List<PhonebookEntry> {
                return queryEntriesByPhonebookId("SELECT * FROM PhonebookEntry WHERE phonebookId = ?", id, _connection)
            }
        })
    }

    public override suspend fun insertEntry(entry: PhonebookEntry) {
        return performSuspending(db, false, true, object : Function1<SQLiteConnection, Unit> {
            public override fun invoke(_connection: SQLiteConnection) {
                insertEntity(entry, _connection)
            }
        })
    }

    private fun queryEntriesByPhonebookId(
        sql: String,
        id: Int,
        _connection: SQLiteConnection
    ): List<PhonebookEntry> {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id.toLong())
            // Column positions are looked up by name because SELECT * leaves their order to the
            // table definition, and a missing column throws before any row is read.
            val _columnIndexOfPhonebookId: Int = getColumnIndexOrThrow(_stmt, "phonebookId")
            val _columnIndexOfOrgId: Int = getColumnIndexOrThrow(_stmt, "orgId")
            val _columnIndexOfWebServerXml: Int = getColumnIndexOrThrow(_stmt, "webServerXml")
            val _result: MutableList<PhonebookEntry> = ArrayList()
            // Steps until no rows remain and collects every match, so a phonebook with no entries
            // yields an empty list rather than null.
            while (_stmt.step()) {
                val _item: PhonebookEntry
                val _tmpPhonebookId: Int = _stmt.getLong(_columnIndexOfPhonebookId).toInt()
                val _tmpOrgId: String
                _tmpOrgId = _stmt.getText(_columnIndexOfOrgId)
                val _tmpWebServerXml: String
                _tmpWebServerXml = _stmt.getText(_columnIndexOfWebServerXml)
                _item = PhonebookEntry(_tmpPhonebookId, _tmpOrgId, _tmpWebServerXml)
                _result.add(_item)
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    private fun insertEntity(entry: PhonebookEntry, _connection: SQLiteConnection) {
        entryInsertAdapter.insert(_connection, entry)
    }

    companion object {
        /**
         * No type converters are needed, because all three columns map to plain integer or text
         * values.
         */
        fun getRequiredConverters(): List<KClass<*>> {
            return emptyList<KClass<*>>()
        }
    }
}
