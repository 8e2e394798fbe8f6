/*
 * Implements PhonebookDao on Room's SQLite connection API. Each public suspend method runs a block
 * through performSuspending: writes ask for a writable connection inside a transaction, and reads
 * ask for a read-only one with no transaction. The block then calls a prebuilt adapter or a
 * private helper that prepares a statement, binds values by 1-based index, steps it and closes it
 * in finally. Callers look up a phonebook's id from its url first, and the other methods key on
 * that id.
 */
package epic.mychart.android.library.prelogin.phonebook

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class PhonebookDaoImpl(private val db: RoomDatabase) : PhonebookDao {

    /**
     * nullif turns a bound id of 0 into NULL, so an entity with id 0 is inserted with a NULL id
     * for the database to fill in. OR ABORT makes a constraint conflict fail the statement and
     * throw rather than overwrite a row.
     */
    private val entryInsertAdapter = object : EntityInsertAdapter<Phonebook>() {
        protected override fun createQuery(): String {
            return "INSERT OR ABORT INTO `Phonebook` (`id`,`url`,`lastUpdated`) VALUES (nullif(?, 0),?,?)"
        }

        protected override fun bind(statement: SQLiteStatement, entity: Phonebook) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.url)
            // lastUpdated is nullable, so it is bound as SQL NULL explicitly, while url is always
            // bound as text.
            val _tmpLastUpdated: String? = entity.lastUpdated
            if (_tmpLastUpdated == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, _tmpLastUpdated)
            }
        }
    }


    /**
     * Parameter 4 repeats the entity id in the WHERE clause, so the matched row keeps its id while
     * url and lastUpdated are rewritten. OR REPLACE deletes any other row that would clash on a
     * unique constraint instead of failing, and an id with no row updates nothing.
     */
    private val entryUpdateAdapter = object : EntityDeleteOrUpdateAdapter<Phonebook>() {
        protected override fun createQuery(): String {
            return "UPDATE OR REPLACE `Phonebook` SET `id` = ?,`url` = ?,`lastUpdated` = ? WHERE `id` = ?"
        }

        protected override fun bind(statement: SQLiteStatement, entity: Phonebook) {
            statement.bindLong(1, entity.id.toLong())
            statement.bindText(2, entity.url)
            val _tmpLastUpdated: String? = entity.lastUpdated
            if (_tmpLastUpdated == null) {
                statement.bindNull(3)
            } else {
                statement.bindText(3, _tmpLastUpdated)
            }
            statement.bindLong(4, entity.id.toLong())
        }
    }

    public override suspend fun insertPhonebook(phonebook: Phonebook): Long {
        // The value returned is the rowid that insertAndReturnId reports for the new row.
        return performSuspending(db, false, true, object : Function1<SQLiteConnection, Long> {
            public override fun invoke(_connection: SQLiteConnection): Long {
                return insertAndReturnId(phonebook, _connection)
            }
        })
    }

    public override suspend fun findIdByUrl(url: String): Int? {
        return performSuspending(db, true, false, object : Function1<SQLiteConnection, Int?> {
            public override fun invoke(_connection: SQLiteConnection): Int? {
                var _result: Int? = null
                // NOCASE makes the match ignore ASCII letter case, so a url of A.org finds a row
                // stored as a.org. Only the first row stepped is read, and when no row matches the
                // result stays null.
                val _stmt: SQLiteStatement = _connection.prepare("SELECT id FROM Phonebook WHERE url = ? COLLATE NOCASE")
                try {
                    var _argIndex: Int = 1
                    _stmt.bindText(_argIndex, url)
                    if (_stmt.step()) {
                        val _tmp: Int?
                        if (_stmt.isNull(0)) {
                            _tmp = null
                        } else {
                            // toInt keeps only the low 32 bits of the stored 64-bit integer.
                            _tmp = _stmt.getLong(0).toInt()
                        }
                        _result = _tmp
                    }
                    return _result
                } finally {
                    _stmt.close()
                }
            }
        })
    }

    public override suspend fun updatePhonebook(phonebook: Phonebook) {
        return performSuspending(db, false, true, object : Function1<SQLiteConnection, Unit> {
            public override fun invoke(_connection: SQLiteConnection) {
                executeUpdate(phonebook, _connection)
            }
        })
    }

    public override suspend fun deleteById(id: Int) {
        return performSuspending(db, false, true, object : Function1<SQLiteConnection, Unit> {
            public override fun invoke(_connection: SQLiteConnection) {
                // When no row has this id the delete changes nothing, and the result of step is
                // not checked.
                executeDeleteById("DELETE FROM Phonebook WHERE id = ? COLLATE NOCASE", id, _connection)
            }
        })
    }

    public override suspend fun getLastUpdated(id: Int): String? {
        return performSuspending(db, true, false, object : Function1<SQLiteConnection, String?> {
            public override fun invoke(_connection: SQLiteConnection): String? {
                return queryLastUpdated("SELECT lastUpdated FROM Phonebook WHERE id = ? COLLATE NOCASE", id, _connection)
            }
        })
    }

    private fun insertAndReturnId(phonebook: Phonebook, _connection: SQLiteConnection): Long {
        return entryInsertAdapter.insertAndReturnId(_connection, phonebook)
    }

    private fun executeUpdate(phonebook: Phonebook, _connection: SQLiteConnection) {
        entryUpdateAdapter.handle(_connection, phonebook)
    }

    private fun executeDeleteById(sql: String, id: Int, _connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id.toLong())
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Returns null both when no row has this id and when that row's lastUpdated is NULL.
     */
    private fun queryLastUpdated(sql: String, id: Int, _connection: SQLiteConnection): String? {
        var _result: String? = null
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id.toLong())
            if (_stmt.step()) {
                val _tmp: String?
                if (_stmt.isNull(0)) {
                    _tmp = null
                } else {
                    _tmp = _stmt.getText(0)
                }
                _result = _tmp
            }
            return _result
        } finally {
            _stmt.close()
        }
    }

    companion object {
        /**
         * No type converters are needed, because every column is bound as plain text or integer.
         */
        fun getRequiredConverters(): List<KClass<*>> {
            return emptyList<KClass<*>>()
        }
    }
}
