/*
 * Supplies the factory that builds the community update status call. getFactory creates
 * DefaultWebServiceFactory on first use and then keeps returning it. Its createService resolves a
 * base URL and adds the endpoint path. It then sets the user agent, authorization, headers, JSON
 * processors and two parameters, and returns the service without starting it.
 * CommunityUpdateManager attaches listeners and runs it.
 */
package epic.mychart.android.library.community;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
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

import java.util.List;

/**
 * A WebService Provider that provides access to the community update status web service.
 */

public class CommunityWebServiceProvider {

    /**
     * Filled on the first getFactory call; only the default implementation is ever created in this
     * file.
     */
    private static WebServiceFactory factory;

    /**
     * Get WebServiceFactory for the community service.
     * @return the web service factory.
     */
    public static WebServiceFactory getFactory() {
        if (factory == null) {
            factory = new DefaultWebServiceFactory();
        }

        return factory;
    }

    private static class DefaultWebServiceFactory implements WebServiceFactory {

        @Override
        public IWebService createService(PatientContext context, List ids, String featureName) {
            IWebService service = new WebService(false);

            //Build and set the URL.
            String urlString = null;
            // The URL is resolved in order: the patient, then the user, then the global
            // UrlProvider, and each later step runs only while the URL is still null or empty.
            if (context != null) {
                if (context.getPatient() != null) {
                    urlString = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(urlString) && context.getUser() != null) {
                    urlString = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(urlString)) {
                urlString = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            Uri.Builder builder = new Uri.Builder();
            // "_2019" is appended straight onto the base string, then the endpoint follows as a
            // new segment, so base "/svc" becomes "/svc_2019/getCommunityUpdateStatus".
            builder.encodedPath(urlString + "_2019");
            builder.appendEncodedPath("getCommunityUpdateStatus");
            service.setUrl(builder.build().toString());

            //Set the user agent.
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            //Set up authorization.
            IApplicationComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // Defaults are the legacy ticket type and its prefix, and they are used when no
            // application component API is registered.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (api != null) {
                tokenPrefix = api.getTokenType().getAuthHeaderPrefix();
                // Any prefix other than the legacy one switches to OAuth2 tokens while keeping the
                // API's own prefix.
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // The Authorization value is the prefix followed by the user's token; without a user,
            // no Authorization header is set.
            if (context != null && context.getUser() != null) {
                String userTicket = tokenPrefix + context.getUser().getToken(tokenType);
                service.setAuthorization(userTicket);
            }

            //Set patient specific headers (like locale) if we have a patient context.
            if (context != null) {
                //Set locale.
                if (context.getUser() != null) {
                    // Locale and device id are sent whenever a user exists, even if they are
                    // empty.
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

                    // The session affinity cookie is only forwarded when it is non-empty.
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            //Set the request/response processors.
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // JSON replies are mapped onto GetCommunityUpdateStatusResponse, which is what the
            // complete listener later receives.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetCommunityUpdateStatusResponse.class, context));

            //Set up parameters.
            service.addParameter("DxoIds", ids);
            // Both parameters go through the JSON request processor; the id list is sent as
            // DxoIds.
            service.addParameter("Feature", featureName);

            // The service is returned unstarted; the caller must attach listeners and call run.
            return service;
        }
    }
}
