/*
 * Builds the web service that calls the GetMyChartCentralLinkStatus endpoint, sending a JSON
 * request and parsing the JSON reply into GetMyChartCentralLinkStatusResponse. Callers get the
 * factory from getFactory and call createService with a UserContext. Each call returns a new
 * IWebService whose URL, user agent, authorization and extra headers come from that context,
 * falling back to app-wide providers for the URL when the context supplies none. The factory is
 * created once and kept in a static field shared by every caller.
 */
package epic.mychart.android.library.accountsettings;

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

/**
 * Provides a way to request the GetMyChartCentralLinkStatus service.
 */
public class CentralLinkStatusServiceProvider {

    /**
     * Stays null until getFactory first runs; after that it holds the one factory every caller
     * receives.
     */
    private static CentralLinkStatusServiceFactory factory;

    /**
     * Creates the default factory lazily on the first call and returns that same instance on every
     * later call.
     */
    public static CentralLinkStatusServiceFactory getFactory() {
        if (factory == null) {
            factory = new DefaultCentralLinkStatusService();
        }
        return factory;
    }

    private static class DefaultCentralLinkStatusService implements CentralLinkStatusServiceFactory {

        @Override
        public IWebService createService(UserContext overrideActiveContext) {

            IWebService webService = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            // The context user's Interconnect URL is tried first; with no context, no user, or a
            // null or empty URL, the app-wide Interconnect URL from UrlProvider is used instead.
            String centralLinkServiceUrl = null;
            if (overrideActiveContext != null &&
                    StringUtils.isNullOrEmpty(null) &&
                    overrideActiveContext.getUser() != null) {
                centralLinkServiceUrl = overrideActiveContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }

            if (StringUtils.isNullOrEmpty(centralLinkServiceUrl)) {
                centralLinkServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The version suffix is glued onto the base string itself, not added as a new segment,
            // and the endpoint name follows after a slash, so a base of BASE becomes
            // BASE_2025/GetMyChartCentralLinkStatus.
            uriBuilder.encodedPath(centralLinkServiceUrl + "_2025");
            uriBuilder.appendEncodedPath("GetMyChartCentralLinkStatus");
            webService.setUrl(uriBuilder.build().toString());

            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            // Get the IApplicationComponentAPI to get the token type for the context.
            IApplicationComponentAPI api = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            // These defaults apply when no application component API is registered: a legacy
            // ticket token with the "MyChart " prefix.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            // Set the correct token type and auth header prefix according to IApplicationComponentAPI.
            // Otherwise, use MyChartLegacyTicket as the default.
            if (api != null) {
                // The registered prefix picks the token type: "MyChart " keeps the legacy ticket,
                // any other prefix switches to OAuth2, and the same prefix starts the
                // authorization value.
                authHeaderPrefix = api.getTokenType().getAuthHeaderPrefix();
                // If the auth prefix is "MyChart ", keep the tokenType as MyChartLegacyTicket.
                // Otherwise, use OAuth2.
                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // Get the authorization token
            if (overrideActiveContext != null &&
                    overrideActiveContext.getUser() != null) {

                // Without a context user setAuthorization is never called, so the service has no
                // authorization value.
                webService.setAuthorization(authHeaderPrefix + overrideActiveContext.getUser().getToken(tokenType));
            }

            if (overrideActiveContext != null) {
                if (overrideActiveContext.getUser() != null) {

                    webService.addHeader("X-Epic-Locale",overrideActiveContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID",overrideActiveContext.getUser().getDeviceID());
                    // The session-affinity cookie is added only when present, so an empty Cookie
                    // header is not sent.
                    if (!StringUtils.isNullOrEmpty(overrideActiveContext.getUser().getSessionAffinityCookie())){
                        webService.addHeader("Cookie",overrideActiveContext.getUser().getSessionAffinityCookie());
                    }
                }


                // The website-name header depends only on the organization, so it is added even
                // when the context has no user.
                if (overrideActiveContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName",overrideActiveContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor is bound to the same context passed in, which may be null.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetMyChartCentralLinkStatusResponse.class, overrideActiveContext));
            return webService;
        }
    }
}
