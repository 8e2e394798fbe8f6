package epic.mychart.android.library.prelogin.phonebook

import android.app.Application
import androidx.room.withTransaction

/**
 * Repository to handle the phonebook database and its entries and IDs.
 */
class PhonebookRepository(application: Application) {
    private val database = PhonebookDatabase.getDatabase(application)

    private suspend fun findOrInsertId(url: String) : Int {
        // Find or insert the phonebook based on the URL.
        val id = database.phonebookDao.findIdByUrl(url.lowercase())

        // If the URL hasn't been inserted yet, then create it with  default values. Otherwise,
        // return the ID that we found.
        return id ?: run {
            database.phonebookDao.insertPhonebook(Phonebook(url = url.lowercase(), lastUpdated = null)).toInt()
        }
    }

    /**
     * Upserts a phonebook with the specified entries or updates the entries of an existing phonebook.
     *
     * @param forceCreate [Boolean] on whether or not the phonebook should be created or updated. If
     * passed in as true, then if the phonebook already exists, the entries will be deleted, and both the
     * phonebook and its entries will be recreated.
     *
     * @throws [IllegalStateException] if trying to update a phonebook that does not exist.
     */
    suspend fun upsertPhonebook(url: String, entries: Map<String, String>, lastUpdated: String?, forceCreate: Boolean) {
        // Everything below runs as one transaction. A throw, including the missing-phonebook case,
        // rolls back the delete and any entries already inserted.
        database.withTransaction {
            // If we are deleting the phonebook, delete it based on the url, then find or insert
            // the ID. Otherwise, if we are only updating a phonebook, we should throw an exception
            // if we can't find the id for a url.
            val id = if (forceCreate) {
                // Deleting first lets the entity's cascading foreign key drop every old entry.
                // Without it, orgIds absent from the new map would survive the recreate.
                deletePhonebookByUrl(url)
                findOrInsertId(url)
            } else {
                // Unlike the forceCreate path, url is not lowercased here; the NOCASE lookup makes
                // that immaterial for finding the row.
                database.phonebookDao.findIdByUrl(url) ?:
                    throw IllegalStateException("Phonebook does not exist but caller requested an update operation")
            }

            // This rewrites url with the caller's casing, even over the lowercased value just
            // inserted, and always overwrites lastUpdated, including with null.
            database.phonebookDao.updatePhonebook(Phonebook(id, url, lastUpdated))
            // Entries are keyed by (phonebookId, orgId) and inserted with REPLACE. On the update
            // path, an existing orgId gets the new webServerXml, other orgIds are kept, and
            // nothing is removed. An empty map changes only lastUpdated.
            entries.forEach { (orgId, webServerXml) ->
                database.phonebookEntryDao.insertEntry(PhonebookEntry(id, orgId, webServerXml))
            }
        }
    }

    /**
     * Deletes a phonebook from the database based on [url]. This function deletes the [Phonebook] row,
     * and its [PhonebookEntry] rows go with it through the cascading foreign key.
     */
    suspend fun deletePhonebookByUrl(url: String): Unit? {
        // Returns null when no phonebook matches the URL and Unit after a delete. Called from
        // upsertPhonebook, it joins that caller's transaction.
        return database.withTransaction {
            // Find the ID in the database based on the url
            val id = database.phonebookDao.findIdByUrl(url)

            // if the id is null, that means the phonebook doesn't exist in our database yet.
            // In this case we should just return.
            id ?: return@withTransaction null

            // If it exists in the database, then we should delete it based on the [phonebookId].
            database.phonebookDao.deleteById(id)
        }
    }

    /**
     * Retrieves a list of webServerXml based on a [url].
     */
    suspend fun getEntriesByUrl(url: String) : List<String> {
        // An unknown URL yields an empty list rather than an error. Entry order is whatever SQLite
        // returns, since the query has no ORDER BY.
        return database.withTransaction t@{
            // Find the ID in the table:
            val id = database.phonebookDao.findIdByUrl(url)

            // If we cannot find it, then it doesn't exist in the database yet.
            id ?: return@t emptyList()

            // Retrieve the entries and convert it into a list of webServerXml.
            return@t database.phonebookEntryDao.getEntriesByPhonebookId(id).map { it.webServerXml }
        }
    }

    /**
     * Retrieves the [Phonebook] from [PhonebookDatabase] and returns the
     * [Phonebook.lastUpdated] string.
     */
    suspend fun getLastUpdatedByUrl(url: String): String? {
        // Null means either no phonebook for the URL or a phonebook whose lastUpdated is null;
        // callers cannot tell these apart.
        return database.withTransaction t@{
            // Find the ID in the table:
            val id = database.phonebookDao.findIdByUrl(url)

            // If we cannot find it, then it doesn't exist in the database yet.
            id ?: return@t null

            // Retrieve the phonebook lastUpdated field.
            return@t database.phonebookDao.getLastUpdated(id)
        }
    }
}
