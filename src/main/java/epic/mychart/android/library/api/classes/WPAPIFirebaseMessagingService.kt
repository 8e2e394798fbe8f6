package epic.mychart.android.library.api.classes

import android.util.Log
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.pushnotifications.CustomFcmListenerService
import epic.mychart.android.library.utilities.NotificationUtil

/**
 * This is a base class used to receive information from Firebase about a push notification that was just received.
 */
@Suppress("unused")
abstract class WPAPIFirebaseMessagingService : CustomFcmListenerService() {

    /**
     * Callback method for the event where a push notification has been received.
     *
     * @param remoteMessage The remote message object received from Firebase.
     * @param deepLinkIfAvailable The deep link associated with the notification. If this is null, that indicates there
     *   was not an associated deep link. If non-null, the referenced deep link was not executed.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage, deepLinkIfAvailable: IWPDeepLink?) {
        // The default hands the message to the CustomFcmListenerService handling. A super call is
        // not virtual, so it does not re-enter this class's final override.
        super.onMessageReceived(remoteMessage)
    }

    /**
     * Final implementation of the superclass method. Intermediates to [onMessageReceived].
     *
     * @param remoteMessage The remote message object received from Firebase.
     */
    final override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Guard against an implementation that keeps calling back into this overload.
        if (Thread.currentThread().stackTrace.count { it.className.contains(this.javaClass.simpleName) } > 100) {
            // Counts stack frames whose class name contains the runtime class's simple name. Past
            // 100 it assumes an override keeps calling the single-argument overload, which would
            // otherwise recurse until the stack overflows.
            Log.e("MyChart", "The system short-circuited an infinite loop caused by your code invoking " +
                    "WPAPIFirebaseMessagingService.onMessageReceived(RemoteMessage). Call super on the overload that " +
                    "takes the deepLinkIfAvailable parameter as well to avoid this warning.")
            // Breaks the loop by going straight to the superclass handling and skipping the deep
            // link lookup.
            super.onMessageReceived(remoteMessage)
            return
        }
        // Without full authentication, the message is delivered without a deep link.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
            // The deep link lookup is skipped entirely unless the user is fully authenticated.
            fallbackToPlainNotification(this, remoteMessage)
            return
        }

        // A missing or unreadable "payload", or a missing "notificationID", throws here and falls
        // back to a plain delivery.
        try {
            // Pull the specific data out of the fcm message payload that we want.
            val jsonObjectPayload = getJsonObjectPayload(remoteMessage.data["payload"])

            // Kept in a local because inside the apply block below, `this` is the deep link rather
            // than the service.
            val currentContext = this

            PushNotificationDeepLinkLoader.loadDetails(jsonObjectPayload.getString("notificationID"),
                    NotificationUtil.parseDebugDeeplink(jsonObjectPayload), onSuccess = { response ->
                        val deepLinkUrl = response?.pushDetails?.deepLinkUrl
                        if (deepLinkUrl != null) {
                            // Hand the deep link to the implementation; without one, deliver the plain message.
                            PushNotificationDeepLinkLoader.parseRemoteMessage(remoteMessage)?.withUrl(deepLinkUrl)
                                    ?.apply {
                                        // The push details were already fetched by
                                        // loadPushDetails, so the deep link is handed over without
                                        // this option.
                                        tags.remove(DeepLinkOption.RetrieveExtraDataFromServer)
                                        // apply returns its non-null receiver, so the fallback
                                        // runs only when deepLinkFromMessage or withUrl returns
                                        // null.
                                        currentContext.onMessageReceived(remoteMessage, DeepLink(this))
                                    } ?: fallbackToPlainNotification(currentContext, remoteMessage)
                        } else {
                            // No deep link is available, so deliver the message without one.
                            fallbackToPlainNotification(currentContext, remoteMessage)
                        }
                    },
                    onFailure = { _ ->
                        // The details could not be loaded, so deliver the message without a deep link.
                        fallbackToPlainNotification(currentContext, remoteMessage)
                    })
        } catch (e: Exception) {
            // Any failure while reading the payload still delivers the message, without a deep link.
            fallbackToPlainNotification(this, remoteMessage)
        }
    }

    /**
     * Called when a new push notification token is available.
     *
     * @param token The new push notification token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    companion object {
        private fun fallbackToPlainNotification(currentContext: WPAPIFirebaseMessagingService,
                                                remoteMessage: RemoteMessage) {
            // A null deep link means the message had none, as documented on the two-argument
            // overload.
            currentContext.onMessageReceived(remoteMessage, null)
        }
    }
}
