package com.brivitra.patientengagement.homepage.audit

import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.homepage.menu.webservice.items.SearchResult
import com.google.gson.annotations.SerializedName

/**
  Holds information for submitting a menu event log.
 */

internal data class HomePageMenuAuditEvent(val _action: MenuActionType, @SerializedName("QueryTerm") var _queryTerm: String = "") {
    /**
     * Enum constant that represents Home Page Menu's Audit Action Type
     */
    internal enum class MenuActionType constructor(val value: Int, val didChangeMenuState: Boolean) {
        /**
         * The value is serialized as CurrentMenuAction, and the flag as MenuStateChanged.
         */
        MENU_OPEN(0, true),
        MENU_CLOSED(1, false),
        INPUT_ENTERED(2, true),
        INPUT_DELETED(3, true),
        INPUT_CLEARED(4, true),
        MENU_SCROLLED(5, false),
        MENU_SELECTED(6, false)
    }
    /**
     * Stays zero unless logEvent sets it from the current patient.
     */
    @SerializedName("PatientIndex") var _patientIndex = 0
    @SerializedName("MatchedMenus") val _matchedItems = ArrayList<HomePageMenuSearchItem>()
    @SerializedName("CurrentMenuAction") val _actionValue: Int = _action.value
    @SerializedName("MenuStateChanged") val _menuStateChanged = _action.didChangeMenuState
    /**
     * Set when the event is built, so it records when the action happened, not when the batch is
     * sent.
     */
    @SerializedName("EventTime") val _eventTime: Long = System.currentTimeMillis()
    @SerializedName("Locale") val _locale: String = LocaleUtil.getCurrentLocale().getLocaleString()
    @SerializedName("SelectedMenu") var _selectedMenu: HomePageMenuSearchItem? = null

    init {
        _matchedItems.clear()
        // Every constructor runs this, so a stored query term never holds more than 500
        // characters.
        _queryTerm = _queryTerm.take(500)
    }

    /**
     * Initializes the [HomePageMenuAuditEvent]
     * @param action The action type
     * @param queryTerm The query string used to search for Home Page Menu items
     * @param selectedItem The selected menu item
     */
    constructor(action: MenuActionType,
                queryTerm: String,
                selectedItem: HomePageMenuSearchItem): this(action, queryTerm) {
        _selectedMenu = selectedItem
    }

    /**
     * Initializes the [HomePageMenuAuditEvent] with the matched items of [searchResults].
     * Collecting stops at the first result that has no search item.
     */
    constructor(action: MenuActionType,
                queryTerm: String,
                searchResults: List<SearchResult>?): this(action, queryTerm) {
        // A null list leaves no matched items. The return leaves the constructor, so for results
        // [a, b-without-item, c] only a is kept.
        searchResults?.forEach { searchResult ->

            HomePageMenuSearchItem.getSearchItemFromSearchResult(searchResult)?.let {
                _matchedItems.add(it)
            } ?: return
        }
    }

    /**
     * Only the action and the query term count. Matched items, the selected menu, the patient
     * index and the time are ignored, and hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomePageMenuAuditEvent) return false
        if (_action != other._action) return false
        if (_queryTerm != other._queryTerm) return false
        return true
    }

    override fun hashCode(): Int {
        var result = _action.hashCode()
        result = 31 * result + _queryTerm.hashCode()
        return result
    }

    fun isTerminatingAction() : Boolean {
        // A terminating action makes HomePageMenuAuditEventUtils submit the pending batch at once.
        return _action == MenuActionType.MENU_CLOSED || _action == MenuActionType.MENU_SELECTED
    }
}
