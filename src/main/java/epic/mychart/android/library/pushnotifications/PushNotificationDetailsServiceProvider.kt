/*
 * Builds the web service request that fetches a push notification's details by its ID. The user
 * context for the current server chooses the base URL, the token type and the headers, and the
 * same context goes to the response processor. The request is only built here: the caller sends
 * it. A shared instance is returned by getInstance.
 */
package epic.mychart.android.library.pushnotifications

import android.net.Uri
import com.brivitra.patientengagement.authentication.models.GetPushNotificationDetailsResponse
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.UrlProvider
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

/**
 * Builds the Interconnect request that loads the details (deep link and focus person) of a push
 * notification by its ID.
 */
class PushNotificationDetailsServiceProvider private constructor() {

    companion object {
        /**
         * One instance is created eagerly when the companion loads, and getInstance always returns
         * it.
         */
        private val instance = PushNotificationDetailsServiceProvider()

        @JvmStatic
        fun getInstance() = instance
    }

    fun buildRequest(user: WPUser?, pushNotificationId: String?): IWebService<GetPushNotificationDetailsResponse> {
        val webService = WebService<GetPushNotificationDetailsResponse>(true)
        // The user and the organization may both be null here, and every later use of them is
        // guarded.
        val userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, user)
        val person = userContext?.user
        // The user's Interconnect URL is preferred; otherwise the shared one is used.
        var baseUrl = person?.getWebServiceUrl(UrlType.Interconnect)
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect)
        }
        // A base of "X" becomes "X_2019/GetPushNotificationDetails", because appendEncodedPath
        // puts a slash between the path segments.
        webService.setUrl(Uri.Builder().encodedPath(baseUrl + "_2019").appendEncodedPath("GetPushNotificationDetails").build().toString())
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
        // The legacy ticket and the "MyChart " prefix are the defaults; any other prefix switches to OAuth2.
        var prefix = "MyChart "
        var tokenType = TokenType.MyChartLegacyTicket
        // If the application component is not registered, the defaults stay in place and the
        // legacy ticket is sent with the "MyChart " prefix.
        ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.let {
            prefix = it.getTokenType().authHeaderPrefix
            if (prefix != "MyChart ") {
                tokenType = TokenType.OAuth2
            }
        }
        // With no person, the request goes out with no Authorization, locale or device ID header.
        // The cookie is added only when it is non-empty, so a blank Cookie header is never sent.
        if (person != null) {
            webService.setAuthorization(prefix + person.getToken(tokenType))
            webService.addHeader("X-Epic-Locale", person.commandLocaleString)
            webService.addHeader("X-Epic-DeviceID", person.deviceID)
            if (!StringUtils.isNullOrEmpty(person.sessionAffinityCookie)) {
                webService.addHeader("Cookie", person.sessionAffinityCookie)
            }
        }
        // The website name header is added only when the context has an organization, and it is
        // added whether or not a person is known.
        userContext?.organization?.let { webService.addHeader("X-Epic-WebsiteName", it.websiteName) }
        webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetPushNotificationDetailsResponse::class.java, userContext))
        // The notification ID is the only parameter. A JSON request processor is set, so it is
        // serialized as JSON.
        webService.addParameter("PushNotificationId", pushNotificationId)
        return webService
    }
}
