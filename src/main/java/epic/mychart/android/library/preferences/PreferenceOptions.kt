package epic.mychart.android.library.preferences

/**
 * Holds the selected index and the options to display in a picker list
 */
class PreferenceOptions(val index: Int, val items: List<Pair<String, String>>)
