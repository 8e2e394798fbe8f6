package epic.mychart.android.library.prelogin.organizationSelection.models

/**
 * A country that organizations can be filtered by, with its states (US only).
 *
 * @param countryName The display name of the country
 * @param countryCode The two-letter country code
 * @param stateNameList The states of the country, or null if it has none
 */
class OrgSelectionLocation(
    val countryName: String,
    val countryCode: String,
    val stateNameList: List<String>? = null
) {
    /** The selected state, or null if none is selected */
    var stateCode: String? = null
}
