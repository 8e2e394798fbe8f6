package epic.mychart.android.library.prelogin.organizationSelection.models

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.brivitra.patientengagement.core.search.SearchConfiguration
import com.brivitra.patientengagement.core.search.SearchResult
import epic.mychart.android.library.R
import epic.mychart.android.library.prelogin.WebServer

/**
 * State of the organization selection screen, shared by the activity and its views.
 */
class OrgSelectionState {
    /** Focus target of the screen, given back focus when the location sheet closes */
    val focusRequester = FocusRequester()

    /** Whether the location sheet is open */
    val isSheetExpanded = mutableStateOf(false)

    /** All organizations of the phonebook */
    val locations = mutableStateListOf<WebServer>()

    /** The organizations already in the user's list */
    val phonebookList = mutableStateListOf<WebServer>()

    /** The organizations the user has checked */
    val selectedServers = mutableStateListOf<WebServer>()

    /** Logo URLs that failed to load; those cards show the organization name */
    val hiddenLogoUrls = mutableSetOf<String>()

    /** The text typed into the search bar */
    val searchText = mutableStateOf("")

    /** The organizations matching the search text and the location filter */
    val searchResults = mutableStateListOf<Pair<WebServer, SearchResult>>()

    /** The countries organizations can be filtered by */
    val countries = Countries()

    /** The location filter, or null when none is set */
    val selectedCountry = mutableStateOf<OrgSelectionLocation?>(null)

    /** The searchable organizations */
    val search = Search()

    /** Sets the location filter and searches again */
    fun setSelected(location: OrgSelectionLocation?) {
        selectedCountry.value = location
        performSearch()
    }

    /** The text of the location filter button: the selected state or country, or the prompt */
    fun getLocationFilterButtonText(context: Context): String {
        val location = selectedCountry.value ?: return context.getString(R.string.wp_org_selection_location_filter_button)
        return location.stateCode ?: location.countryName
    }

    /**
     * Fills the results with the organizations that match every word of the search text and lie
     * in the selected location. With no search text and no location the results are empty.
     */
    fun performSearch() {
        val text = searchText.value.trim()
        val location = selectedCountry.value
        searchResults.clear()
        if (text.isEmpty() && location == null) {
            return
        }
        search.getItems().forEach { server ->
            if (location != null && (server.country != location.countryCode ||
                        (location.stateCode != null && location.stateCode !in server.locations))
            ) {
                return@forEach
            }
            val matchFlags = search.match(server, text) ?: return@forEach
            searchResults.add(Pair(server, SearchResult(text, matchFlags)))
        }
    }

    /** Clears the search and the selection once organizations have been chosen */
    fun resetOrgState() {
        selectedServers.clear()
        searchText.value = ""
        searchResults.clear()
        selectedCountry.value = null
    }

    /** The countries shown in the location sheet */
    class Countries {
        val items = mutableStateListOf<OrgSelectionLocation>()

        fun setCountries(countries: List<OrgSelectionLocation>) {
            items.clear()
            items.addAll(countries)
        }

        fun hasCountry(countryCode: String?): Boolean = items.any { it.countryCode == countryCode }

        /** @throws NoSuchElementException if the country is not in the list */
        fun getCountry(countryCode: String?): OrgSelectionLocation = items.first { it.countryCode == countryCode }
    }

    /** Matches the search text against the search terms of the organizations */
    class Search {
        private var configuration = SearchConfiguration()

        fun setConfiguration(configuration: SearchConfiguration) {
            this.configuration = configuration
        }

        fun getItems(): List<WebServer> = configuration.items.filterIsInstance<WebServer>()

        /**
         * Returns, for each character of the text, whether it belongs to a word found in one of
         * the item's terms (ignoring case), or null if a word of the text is found in none.
         */
        fun match(server: WebServer, text: String): BooleanArray? {
            val flags = BooleanArray(text.length)
            val terms = server.searchTerms.filterIsInstance<String>()
            var start = 0
            for (word in text.split(" ")) {
                if (word.isNotEmpty()) {
                    if (terms.none { it.contains(word, ignoreCase = true) }) {
                        return null
                    }
                    flags.fill(true, start, start + word.length)
                }
                start += word.length + 1
            }
            return flags
        }
    }

    companion object {
        fun createDefault(): OrgSelectionState = OrgSelectionState()
    }
}
