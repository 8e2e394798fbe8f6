/*
 * Builds the web service that sets the user's preview-features opt-in status through the
 * PreviewFeatures/SetPreviewFeaturesStatus endpoint, using JSON for both the request and the reply
 * parsed into PreviewFeaturesSetResponse. Callers obtain the factory from getFactory and pass a
 * UserContext plus the opt-in flag to createService. Each call yields a new IWebService configured
 * with URL, user agent, authorization, locale, device, cookie and website headers, and the flag as
 * the IsOptedIn parameter. The factory instance is created on demand and then reused from a static
 * field.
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

public class PreviewFeaturesServiceProvider {

    /**
     * Null until the first getFactory call; afterwards it holds the shared default factory.
     */
    private static PreviewFeaturesServiceFactory factory;

    /**
     * Lazily creates the default factory once and hands out that same object on every call.
     */
    public static PreviewFeaturesServiceFactory getFactory() {
        if (factory == null) {
            factory = new DefaultPreviewFeaturesService();
        }
        return factory;
    }

    private static class DefaultPreviewFeaturesService implements PreviewFeaturesServiceFactory {

        @Override
        public IWebService createService(UserContext overrideActiveContext, boolean isOptedIn) {

            IWebService webService = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            // The URL comes from the context user when a context and user exist and the URL is
            // non-empty; otherwise UrlProvider supplies the app-wide Interconnect URL.
            String interconnectServiceUrl = null;
            if (overrideActiveContext != null &&
                    StringUtils.isNullOrEmpty(null) &&
                    overrideActiveContext.getUser() != null) {
                interconnectServiceUrl = overrideActiveContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }

            if (StringUtils.isNullOrEmpty(interconnectServiceUrl)) {
                interconnectServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is appended directly to the base string, then the two-segment endpoint
            // follows after a slash: BASE becomes
            // BASE_2024/PreviewFeatures/SetPreviewFeaturesStatus.
            uriBuilder.encodedPath(interconnectServiceUrl + "_2024");
            uriBuilder.appendEncodedPath("PreviewFeatures/SetPreviewFeaturesStatus");
            webService.setUrl(uriBuilder.build().toString());

            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            // Get the IApplicationComponentAPI to get the token type for the context.
            IApplicationComponentAPI api = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            // Fallback credentials when no application component API is available: the legacy
            // ticket with the "MyChart " prefix.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            // Set the correct token type and auth header prefix according to IApplicationComponentAPI.
            // Otherwise, use MyChartLegacyTicket as the default.
            if (api != null) {
                // Any prefix other than "MyChart " selects the OAuth2 token, and that prefix is
                // also the start of the authorization value built below.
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

                // A context without a user leaves the service with no authorization value.
                webService.setAuthorization(authHeaderPrefix + overrideActiveContext.getUser().getToken(tokenType));
            }

            if (overrideActiveContext != null) {
                if (overrideActiveContext.getUser() != null) {

                    webService.addHeader("X-Epic-Locale",overrideActiveContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID",overrideActiveContext.getUser().getDeviceID());
                    // The Cookie header is included only when the user has a non-empty
                    // session-affinity cookie.
                    if (!StringUtils.isNullOrEmpty(overrideActiveContext.getUser().getSessionAffinityCookie())){
                        webService.addHeader("Cookie",overrideActiveContext.getUser().getSessionAffinityCookie());
                    }
                }


                // This header needs only the organization, so it is set even for a context with no
                // user.
                if (overrideActiveContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName",overrideActiveContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, PreviewFeaturesSetResponse.class, overrideActiveContext));
            // The opt-in flag is the only request parameter added; it is sent under the name
            // IsOptedIn.
            webService.addParameter("IsOptedIn", isOptedIn);
            return webService;
        }
    }
}
