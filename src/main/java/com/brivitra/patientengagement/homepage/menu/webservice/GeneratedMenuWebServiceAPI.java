/*
 * Builds, but does not run, the request that fetches home page menus. getApi hands out one lazily
 * created implementation. Its getMenus resolves the server root, sets the URL, user agent,
 * authorization and context headers, picks JSON request and response processors, and adds three
 * request parameters. The configured request goes back to the caller, which attaches listeners and
 * runs it, as MenusLiveModel does.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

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

import java.util.List;

/**
 * Web service API implementation for making calls for menu data.
 * Wraps web service calls in 'interface by contract' design style api.
 */
public class GeneratedMenuWebServiceAPI {
    /**
     * The shared implementation, created on the first getApi call and returned on every later
     * call.
     */
    private static IMenuWebServiceAPI _instance;

    public static IMenuWebServiceAPI getApi() {
        if(_instance == null) {
            _instance = new DefaultMenuWebServiceAPI();
        }
        return _instance;
    }

    private static class DefaultMenuWebServiceAPI implements IMenuWebServiceAPI{

        /**
         * Each call builds a new request from the current user context. A null context yields a
         * request with no authorization or context headers.
         */
        @Override
        public IWebService<GetMenusResponse> getMenus(UserContext in_loadContext, int in_shortcutButtons, List<String> in_supportedApps, boolean in_isDynamicPatientAccessListActive) {
            IWebService<GetMenusResponse> webService = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();
            String appServerRoot = null;
            // The user's own Interconnect URL is preferred when a user is present.
            if (in_loadContext != null && StringUtils.isNullOrEmpty(null) && in_loadContext.getUser() != null) {
                appServerRoot = in_loadContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            // Falls back to the app-wide Interconnect URL when there is no user or the user's URL
            // is null or empty.
            if(StringUtils.isNullOrEmpty(appServerRoot)) {
                appServerRoot = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // A fixed suffix goes on the root before the endpoint path. The final URL is root plus
            // suffix, then "/homepage/getmenus".
            appServerRoot = appServerRoot + "_2019";

            // encodedPath takes the root as already encoded, so characters in it are not escaped
            // again.
            builder.encodedPath(appServerRoot);

            builder.appendEncodedPath("homepage/getmenus");

            webService.setUrl(builder.build().toString());

            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // The defaults are the legacy ticket token and its prefix. They are used when no
            // application component API is registered.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authPrefix = "MyChart ";
            if (applicationComponentAPI != null) {
                authPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
                // Any auth prefix other than the legacy one selects the OAuth2 token. The header
                // then reads that prefix followed by the user's OAuth2 token.
                if (!authPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // Authorization is only set when a user is present, because the token comes from the
            // user.
            if(in_loadContext != null && in_loadContext.getUser() != null) {
                webService.setAuthorization(authPrefix + in_loadContext.getUser().getToken(tokenType));
            }

            // Locale and device-ID headers come from the user. The affinity cookie is sent only
            // when non-empty, and the website name only when an organization is present.
            if(in_loadContext != null) {
                if(in_loadContext.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", in_loadContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", in_loadContext.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(in_loadContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", in_loadContext.getUser().getSessionAffinityCookie());
                    }
                }
                if(in_loadContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", in_loadContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // The response JSON is parsed into GetMenusResponse, with the load context passed to
            // the processor.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetMenusResponse.class, in_loadContext));

            // The shortcut count (4 or 6, chosen by the caller), the supported application keys
            // and the dynamic access list flag are sent as JSON parameters.
            webService.addParameter("TotalShortcutButtons", in_shortcutButtons);
            webService.addParameter("SupportedApplications", in_supportedApps);
            webService.addParameter("IsDynamicPatientAccessListActive", in_isDynamicPatientAccessListActive);

            return webService;
        }
        
        
    }
}
