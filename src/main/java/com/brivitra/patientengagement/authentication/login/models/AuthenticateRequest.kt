/*
 * Builds the parameters for an authentication web-service call from login data held in the
 * constructor. Subclasses supply only the name under which the token is sent. addParameters writes
 * every field into a WebService. When a deep link is present, it also adds target account
 * identifiers taken from the link's typed parameters, falling back to its URL query string.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.utilities.getQueryParameterIgnoreCase
import com.brivitra.patientengagement.core.webservice.WebService
import com.google.gson.annotations.SerializedName

internal abstract class AuthenticateRequest(private val username: String, private val token: String,
                                            private val deviceId: String, private val appId: String, private val websiteName: String?,
                                            private val screenWidth: Int, private val screenHeight: Int,
                                            private val usernameEncrypted: Boolean, private val useLegacyAuthentication: Boolean,
                                            private val deepLink: IDeepLink?, private var isSparseSession: Boolean = false, private var codeVerifier: String? = null) {

    /**
     * Returns null with no deep link. Otherwise each id prefers a String-typed link parameter and
     * only then the query value. For example, a link with no WprId parameter but "?wprId=7" gives
     * a defaultAccountId of "7".
     */
    private fun getAccountIdentifiers(): TargetAccountIdentifiers? {
        return deepLink?.let { deepLinkNonNull ->
            val parsedDeepLink = Uri.parse(deepLinkNonNull.url)
            TargetAccountIdentifiers(
                    deepLinkNonNull.parameters[DeepLinkParam.WprId] as? String
                            ?: parsedDeepLink.getQueryParameterIgnoreCase("wprId"),
                    deepLinkNonNull.parameters[DeepLinkParam.EncryptedAccountId] as? String
                            ?: parsedDeepLink.getQueryParameterIgnoreCase("eAccountId"),
                    deepLinkNonNull.pushNotificationId()
            )
        }
    }

    private fun IDeepLink.pushNotificationId(): String? {
        // Yields an id only when the Context parameter is a PushNotification context. Any other
        // context, or none, gives null.
        return ((parameters[DeepLinkParam.Context] as? DeepLinkContext) as? DeepLinkContext.PushNotification)?.id
    }

    open fun addParameters(service: WebService<AuthenticateResponse>) {
        service.addParameter("Username", username)
        service.addParameter(this.tokenTag, token)
        service.addParameter("DeviceID", deviceId)
        service.addParameter("AppID", appId)
        service.addParameter("WebsiteName", websiteName)
        service.addParameter("ScreenWidth", screenWidth)
        service.addParameter("ScreenHeight", screenHeight)
        service.addParameter("UsernameEncrypted", usernameEncrypted)
        // UseBlobResourceTicket is sent as true on every request.
        service.addParameter("UseBlobResourceTicket", true)
        service.addParameter("TargetAccountIdentifiers", this.getAccountIdentifiers())
        // When false, this flag is left out of the request rather than sent as false.
        if (useLegacyAuthentication) {
            service.addParameter("UseLegacyAuthentication", useLegacyAuthentication)
        }
        service.addParameter("IsSparseSession", isSparseSession)
        service.addParameter("CodeVerifier", codeVerifier)
    }

    /**
     * Read inside addParameters, so each subclass's value picks the parameter name that carries
     * the token.
     */
    abstract val tokenTag: String

    /**
     * The SerializedName annotations give the Gson keys. The wprId value goes out as
     * DefaultAccountId.
     */
    private data class TargetAccountIdentifiers(
            @SerializedName("DefaultAccountId") val defaultAccountId: String?,
            @SerializedName("EncryptedAccountId") val encryptedAccountId: String?,
            @SerializedName("PushNotificationId") val pushNotificationId: String?
    )
}
