package epic.mychart.android.library.location.services;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.location.models.ArrivalEvent;

/**
 * This class provides the instance of ArrivalAuditService that should be used by the app. Defaults to posting audits directly to Interconnect.
 */
public class ArrivalAuditServiceProvider {
    private static ArrivalAuditService provider;

    /**
     * Gets the ArrivalAuditService handling calls to post audits, creating the default one on first use.
     * @return The event handling service. Defaults to posting audits directly to Interconnect.
     */
    public static ArrivalAuditService getProvider() {
        //Not thread safe!
        if (provider == null) {
            provider = new DefaultArrivalAuditService();
        }
        return provider;
    }

    /**
     * This class implements ArrivalAuditService, and posts audits to Interconnect directly via the AuditArrivalEvent web request.
     */
    private static class DefaultArrivalAuditService implements ArrivalAuditService {

        /**
         * Creates an IWebService which will make a request to visits/AuditArrivalEvent with the payload contained in arrivalEvents. The response type of the web service is:
         *      T: ArrivalAuditResponse
         *
         * @param userContext The user context to use when creating the web request. May be null.
         * @param arrivalEvents The events to post.
         * @return The fully-configured web service ArrivalAuditService will hit.
         */
        @Override
        public IWebService createAuditRequest(UserContext userContext, ArrivalEvent[] arrivalEvents) {
            IWebService service = new WebService<>(true);

            //set the url
            Uri.Builder urlBuilder = new Uri.Builder();
            String ilUrl = null;
            // A user-specific Interconnect URL is preferred; otherwise the global one is used.
            if (userContext != null && StringUtils.isNullOrEmpty(null) && userContext.getUser() != null) {
                ilUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            String webServiceUrl = StringUtils.isNullOrEmpty(ilUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : ilUrl;
            // The suffix is appended directly to the base path. For example, "IC" becomes
            // "IC_2022/visits/AuditArrivalEvent". encodedPath does not re-encode it.
            urlBuilder.encodedPath(webServiceUrl + "_2022");
            urlBuilder.appendEncodedPath("visits/AuditArrivalEvent");
            Uri uri = urlBuilder.build();
            service.setUrl(uri.toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appApi = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            String typePrefix = "MyChart ";
            TokenType type = TokenType.MyChartLegacyTicket;
            if (appApi != null) {
                typePrefix = appApi.getTokenType().getAuthHeaderPrefix();
                // Any prefix other than exactly "MyChart " (trailing space included) switches the
                // token to OAuth2. With no application API, the legacy ticket is used.
                type = !typePrefix.equals("MyChart ") ? TokenType.OAuth2 : type;
            }
            if (userContext != null && userContext.getUser() != null) {
                // The header value is the prefix immediately followed by the token, with no
                // separator added.
                service.setAuthorization(typePrefix + userContext.getUser().getToken(type));
            }
            // add any additional headers that are requested
            if (userContext != null) {
                if (userContext.getUser() != null) {
                    service.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());

                    // The affinity cookie is sent only when present, so an empty Cookie header is
                    // never added.
                    if (!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
                    }
                }
                if (userContext.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }
            }

            //set the request and response processors.
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The JSON response is parsed into ArrivalAuditResponse in the same user context.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, ArrivalAuditService.ArrivalAuditResponse.class, userContext));

            // All events are sent together under the single "ArrivalEvents" parameter.
            service.addParameter("ArrivalEvents", arrivalEvents);

            return service;
        }
    }
}
