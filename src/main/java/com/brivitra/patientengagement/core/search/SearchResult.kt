package com.brivitra.patientengagement.core.search

/**
 * The term of an item that matched a query: [searchText] is the term and [matchFlags] holds, for
 * each of its characters, whether the character is part of the match.
 */
class SearchResult(val searchText: String, val matchFlags: BooleanArray)
