package epic.mychart.android.library.deeplink

import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2023
import com.brivitra.patientengagement.authentication.models.GetPushNotificationDetailsResponse
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.pushnotifications.NotificationActivity
import epic.mychart.android.library.pushnotifications.PushNotificationDetailsServiceProvider
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.TextUtil
import java.io.Serializable
import org.json.JSONObject

/**
 * The [IDeepLinkLoader] implementation used to load the details required to build a deep link
 * from a push notification.
 */
class PushNotificationDeepLinkLoader(
    private val pushNotificationId: String,
    private val pushInfo: PushLinkInfo?,
    @Transient private var callback: DetailsCallback?
) : IDeepLinkLoader, Serializable {

    companion object {
        /**
         * A convenience methods used to attach specific details (managed by this loader)
         * to a generic deep link. This is so that callback pipelines can re-build the deep link.
         *
         * @param deepLink The deep link to attach data to.
         * @param pushDetails The push notification data to attach.
         */
        @JvmStatic
        fun buildDeepLink(deepLink: IDeepLink, pushDetails: PushNotificationDetails): DeepLink {
            // A missing URL becomes an empty string, so the rebuilt link always has a non-null
            // URL.
            val newUrl = pushDetails.deepLinkUrl ?: ""
            return DeepLink(deepLink.withUrl(newUrl)).apply {
                (StringUtils.nullIfEmpty(pushDetails.focusWpr))?.let {
                    parameters[DeepLinkParam.WprId] = it
                }
                // Clearing this tag and the loader below marks the link as resolved, so it is not
                // sent back through a loader again.
                tags.remove(DeepLinkOption.RetrieveExtraDataFromServer)
                parameters.remove(DeepLinkParam.DataLoader)
            }
        }

        /**
         * Builds a deep link from the payload of a push notification, or returns null if the payload can't be read.
         */
        fun parseRemoteMessage(remoteMessage: RemoteMessage): DeepLink? {
            try {
                // A missing "payload" entry becomes an empty string, which JSONObject rejects; the
                // catch then returns null.
                val json = JSONObject(remoteMessage.data["payload"] ?: "")
                // getString throws when the key is absent, so a payload without either ID also
                // ends in the catch.
                val customerId = json.getString("customerID") ?: throw Exception()
                val pushNotificationId = json.getString("notificationID") ?: throw Exception()
                val orgId = NotificationActivity.resolveOrgId(NotificationUtil.getIdSuffix(customerId))
                val wpId = if (json.has("siteID")) json.getString("siteID") else null

                // Create the deep link based on the notification payload.  Note that we use a custom deep link loader that
                // can load the notification info using the notification ID.
                // Note that the deep link url may come empty. We'll resolve the deep link later by getting it from the server.
                val pushInfo = NotificationUtil.parseDebugDeeplink(json)
                val parameters = mutableMapOf<DeepLinkParam, Any>(
                    DeepLinkParam.Context to DeepLinkContext.PushNotification(pushNotificationId, wpId),
                    DeepLinkParam.DataLoader to PushNotificationDeepLinkLoader(
                        pushNotificationId,
                        pushInfo,
                        null
                    ),
                    DeepLinkParam.AlertProvider to PnWrongOrgAlertProvider(orgId),
                    DeepLinkParam.OrgId to orgId
                )
                val tags = mutableSetOf(
                    DeepLinkOption.RetrieveExtraDataFromServer,
                    DeepLinkOption.ShowAlertForMismatchedOrg,
                    DeepLinkOption.ExternalDeepLink,
                    DeepLinkOption.AwaitSecurity,
                ).apply {
                    // Person-context switching is requested only when the user is not fully
                    // authenticated.
                    if (WPUser.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                        add(DeepLinkOption.SwitchPersonContext)
                    }
                }
                // optString gives an empty string, not null, when "deeplink" is absent, so the
                // link below can be built with an empty URL that the loader fills in later.
                val deepLinkUrl = json.optString("deeplink")
                // When the payload already carries a URL, no server lookup is needed, so the
                // loader and its tag are dropped.
                if (!deepLinkUrl.isNullOrBlank()) {
                    tags.remove(DeepLinkOption.RetrieveExtraDataFromServer)
                    parameters.remove(DeepLinkParam.DataLoader)
                }
                return DeepLink(deepLinkUrl!!, parameters, tags)
            } catch (_: Exception) {

            }
            return null
        }

        /**
         * Attempts to load the deep link details from either a locally built [PushLinkInfo]
         * or from hitting the server.
         */
        fun loadDetails(
            pushNotificationId: String?,
            pushInfo: PushLinkInfo?,
            onSuccess: (GetPushNotificationDetailsResponse?) -> Unit,
            onFailure: (WebServiceFailedException) -> Unit
        ) {
            // The server is asked only when there is no debug info or its URL is empty; otherwise
            // the debug info stands in for the response.
            if (pushInfo == null || TextUtil.isNullOrEmpty(pushInfo.deepLinkUrl)) {
                PushNotificationDetailsServiceProvider.getInstance()
                    .buildRequest(WPUser.getCurrentUser(), pushNotificationId)
                    .setCompleteListener {
                        onSuccess(it)
                    }
                    .setErrorListener {
                        onFailure(it!!)
                    }
                    .run()
            } else {
                /* Delay the locally built response */
                Handler(Looper.getMainLooper()).postDelayed({
                    // The local result is posted 100 ms later on the main thread, so callers get
                    // it asynchronously, as with a server response. isError turns the debug info
                    // into a failed request.
                    if (pushInfo.isError) {
                        onFailure(
                            WebServiceFailedException(
                                WebServiceExceptionType.WebUnknownError,
                                PushNotificationDeepLinkLoader.Companion::class.simpleName
                            )
                        )
                    } else {
                        // An empty focus WPR falls back to the current person's account ID, which
                        // may itself be null.
                        val focusWpr = StringUtils.nullIfEmpty(pushInfo.focusWPR)
                            ?: WPUser.getSelectedPerson()?.accountId
                        val details = PushNotificationDetails(
                            pushNotificationId,
                            focusWpr,
                            pushInfo.deepLinkUrl
                        )
                        onSuccess(GetPushNotificationDetailsResponse(details))
                    }
                }, 100)
            }
        }
    }

    /**
     * The push notification details once they have been loaded.
     */
    private var pushDetails: PushNotificationDetails? = null

    /**
     * Evaluated once, on the first load, and reused for the lifetime of this loader.
     */
    private val pushEnabled: Boolean by lazy {
        checkPushEnabled()
    }

    private fun onDetailsLoaded(
        callBack: (Boolean) -> Unit,
        link: IDeepLink,
        response: GetPushNotificationDetailsResponse?
    ) {
        pushDetails = response?.pushDetails
        // Exactly one of the two callbacks runs: a set callback gets the rebuilt link and is
        // cleared so it fires once; otherwise callBack(true) runs.
        callback?.onComplete(pushDetails, DeepLink(resolveDeepLink(link)))
            .also { callback = null } ?: run {
            callBack(true)
        }
    }

    private fun onDetailsFailed(
        callBack: (Boolean) -> Unit,
        link: IDeepLink,
        exception: WebServiceFailedException
    ) {
        // On failure the callback gets the original, unresolved link and null details; without a
        // callback, callBack(false) runs.
        callback?.onComplete(null, link)
            .also { callback = null } ?: run {
            callBack(false)
        }
    }

    private fun isPushEnabled(): Boolean {
        return pushEnabled
    }

    private fun checkPushEnabled(): Boolean {
        return WPUser.isFeatureAvailable(EpicServicesAvailable2023.DETAILED_PUSH_NOTIFICATIONS)
    }

    /**
     * Sets the [DetailsCallback] which is retrieved by this implementation. This is to give
     * a decoupled way to grab the details and build a deep link.
     * [DetailsCallback.onComplete] is guaranteed to be called if [loadDeepLink] is called.
     *
     * @param callback The callback to receive information.
     */
    fun setCallback(callback: DetailsCallback?) {
        // The field is @Transient, so a deserialized loader has no callback until this is called
        // again.
        this.callback = callback
    }

    override fun resolveDeepLink(deepLink: IDeepLink): IDeepLink {
        // Before details are loaded, the link is returned unchanged.
        val pushDetails = pushDetails ?: return deepLink

        return buildDeepLink(deepLink, pushDetails)
    }

    override fun loadDeepLink(deepLink: IDeepLink, callBack: (Boolean) -> Unit) {
        // Unlike the success and failure paths, here both the callback and callBack are invoked.
        if (TextUtil.isNullOrEmpty(pushNotificationId) || !isPushEnabled()) {
            callback?.onComplete(null, deepLink)
            callback = null
            callBack(false)
            return
        }
        loadDetails(pushNotificationId, pushInfo, onSuccess = { response ->
            onDetailsLoaded(callBack, deepLink, response)
        }, onFailure = { exception ->
            onDetailsFailed(callBack, deepLink, exception)
        })
    }

    /**
     * Contains the information for which a push notification can be faked for debugging purposes.
     */
    class PushLinkInfo(val deepLinkUrl: String, val focusWPR: String, val isError: Boolean) :
        Serializable

    /**
     * A callback method to receive the push notification details asynchronously.
     * This is used in some calling scenarios for post-processing.
     */
    fun interface DetailsCallback : Serializable {
        /**
         * details is null whenever loading failed or was skipped.
         */
        fun onComplete(details: PushNotificationDetails?, deepLink: IDeepLink)
    }
}
