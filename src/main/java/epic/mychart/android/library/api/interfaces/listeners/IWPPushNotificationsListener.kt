package epic.mychart.android.library.api.interfaces.listeners

import epic.mychart.android.library.api.enums.WPAPIPushNotificationsStatus
import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult

/**
 * Receives the push notification status, or the result of turning push notifications on or off.
 */
interface IWPPushNotificationsListener {
    fun onPushNotificationsStatusReturned(status: WPAPIPushNotificationsStatus)

    fun onSetPushNotificationsStatusResultReturned(result: WPAPISetPushNotificationsStatusResult)
}
