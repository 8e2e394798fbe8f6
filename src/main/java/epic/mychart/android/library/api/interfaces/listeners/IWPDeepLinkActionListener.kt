package epic.mychart.android.library.api.interfaces.listeners

import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson

/**
 * Lets a host app take part in deep links: it may handle a link itself or allow a link to switch to another
 * person.
 */
interface IWPDeepLinkActionListener {
    /**
     * @return true to let the link switch to [person] and run.
     */
    fun shouldExecuteDeepLink(deepLink: IWPDeepLink, person: IWPPerson): Boolean

    /**
     * @return true if the host handled the link itself, so the app launches nothing.
     */
    fun onDeepLinkInvoked(deepLink: IWPDeepLink, person: IWPPerson?): Boolean
}
