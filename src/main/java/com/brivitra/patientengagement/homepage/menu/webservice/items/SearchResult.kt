package com.brivitra.patientengagement.homepage.menu.webservice.items

import com.brivitra.patientengagement.homepage.menu.MenuFeature

/**
 * A menu feature found by a menu search, with the description that matched the search term.
 */
class SearchResult(val feature: MenuFeature?, val matchedDescription: String?)
