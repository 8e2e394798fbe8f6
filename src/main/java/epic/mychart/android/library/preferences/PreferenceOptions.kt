package epic.mychart.android.library.preferences

/**
 * A preferences section: its title string ID (index) and the preferences it lists
 */
class PreferenceOptions(val index: Int, val items: List<BasePreference>)
