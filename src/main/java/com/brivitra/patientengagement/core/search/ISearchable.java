package com.brivitra.patientengagement.core.search;

import java.util.List;

/**
 * An item that can be found by a search: it offers the terms a query is matched against.
 */
public interface ISearchable {
    List<String> getSearchTerms();
}
