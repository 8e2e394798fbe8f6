package com.brivitra.patientengagement.core.search

/**
 * The items a search runs over.
 */
class SearchConfiguration {
    private val searchables = mutableListOf<ISearchable>()

    val items: List<ISearchable>
        get() = searchables

    fun add(item: ISearchable) {
        searchables.add(item)
    }
}
