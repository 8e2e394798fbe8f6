package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * The organizations (phonebook entries) loaded for the login screen. [retrievedFromCache] tells that
 * they came from the saved phonebook, and [cacheSourceChanged] that the saved phonebook no longer
 * matches its source, so organizations built from an earlier load must be dropped.
 */
class LoadPhonebookEntriesResponse(
    val phonebookEntries: List<IPEPhonebookEntry>,
    val retrievedFromCache: Boolean,
    val cacheSourceChanged: Boolean,
)
