package epic.mychart.android.library.api.interfaces

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier

/**
 * A deep link into the app as the API exposes it.
 */
interface IWPDeepLink {
    val url: String

    fun getApiActivity(): WPAPIActivityIdentifier?

    fun getOptions(): Set<WPAPIDeepLinkOption>

    fun getPerson(): IWPPerson?
}
