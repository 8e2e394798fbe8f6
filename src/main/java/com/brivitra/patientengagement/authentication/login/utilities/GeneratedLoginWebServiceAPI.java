/*
 * Builds unsent IWebService requests for the login endpoints declared in ILoginWebServiceAPI, one
 * method per endpoint, all following the same steps. Each method takes the service root from the
 * user's Interconnect URL, or from the app-wide UrlProvider when that is missing. It then adds a
 * suffix and the endpoint path, the user agent, an Authorization header whose prefix and token
 * type come from the Application component, and locale, device ID, cookie and website headers.
 * Finally it attaches a JSON response processor bound to the user context. getApi lazily creates
 * one shared implementation, and the caller runs the returned service.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.GetOIDCFederatedLogoutResponse;
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.LegacyGetPatientAccessesResponse;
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
 * Callers reach the private implementation only through getApi.
 */
public class GeneratedLoginWebServiceAPI {
    /**
     * Keeps no state, so one instance serves every caller; each method returns a new WebService
     * built for that call.
     */
    private static class LoginWebServiceAPIImpl implements ILoginWebServiceAPI {


        /**
         * /authentication/getFederatedOIDCLogout
         * @param userContext The users current context
         * @return The WebService
         */
        @Override public IWebService<GetOIDCFederatedLogoutResponse> getFederatedOIDCLogout(UserContext userContext) {
            // Three of the four endpoints pass true here; legacyGetPatientAccesses passes false.
            IWebService<GetOIDCFederatedLogoutResponse> webService = new WebService<GetOIDCFederatedLogoutResponse>(true);

            Uri.Builder uriBuilder = new Uri.Builder();
            String serviceRootUrl = null;
            // serviceRootUrl is null at this point, so the emptiness check always passes. The
            // user's own Interconnect URL is used whenever there is a user.
            if (userContext != null && StringUtils.isNullOrEmpty(serviceRootUrl) && userContext.getUser() != null) {
                serviceRootUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(serviceRootUrl)) {
                // Falls back to the app-wide Interconnect URL when there is no context, no user,
                // or the user's URL is empty.
                serviceRootUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is joined to the root string itself, not added as a path segment. For
            // example, a root R becomes R_2024.
            uriBuilder.encodedPath(serviceRootUrl + "_2024");
            // A "/" is inserted when the current path does not end with one, and the segment is
            // not re-encoded, giving R_2024/authentication/getFederatedOIDCLogout.
            uriBuilder.appendEncodedPath("authentication/getFederatedOIDCLogout");

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appComponent = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // Defaults to the legacy ticket with the MyChart prefix. Any other prefix reported by
            // the Application component switches the token to OAuth2 and keeps that prefix.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (appComponent != null) {
                tokenPrefix = appComponent.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (userContext != null && userContext.getUser() != null) {
                // The header is the prefix followed directly by the token, so the prefix must
                // carry its own trailing space, as the default does.
                webService.setAuthorization(tokenPrefix + userContext.getUser().getToken(tokenType));
            }

            // Each header group depends only on its own source: user headers need a user, and the
            // website header needs an organization.
            if (userContext != null) {
                if (userContext.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                    // The Cookie header is added only when the user has a non-empty session
                    // affinity cookie.
                    if (!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
                    }
                }
                if (userContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }

            }

            // This is the only endpoint with a JSON request format; the other three use Get.
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON,
                    GetOIDCFederatedLogoutResponse.class,
                    userContext
            ));
            return webService;
        }

        /**
         * /getFullPatientAccessesAndVersion
         * @param userContext The user context
         * @return The WebService
         */
        @Override public IWebService<GetPatientAccessesResponse> getFullyFeaturedPatientAccesses(UserContext userContext) {
            // Built the same way as getFederatedOIDCLogout. It differs only in suffix, path, Get
            // request format and response type.
            IWebService<GetPatientAccessesResponse> webService = new WebService<GetPatientAccessesResponse>(true);

            Uri.Builder uriBuilder = new Uri.Builder();
            String serviceRootUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(serviceRootUrl) && userContext.getUser() != null) {
                serviceRootUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(serviceRootUrl)) {
                serviceRootUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // For example, root R gives R_2026/getFullPatientAccessesAndVersion.
            uriBuilder.encodedPath(serviceRootUrl + "_2026");
            uriBuilder.appendEncodedPath("getFullPatientAccessesAndVersion");

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appComponent = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (appComponent != null) {
                tokenPrefix = appComponent.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (userContext != null && userContext.getUser() != null) {
                webService.setAuthorization(tokenPrefix + userContext.getUser().getToken(tokenType));
            }

            if (userContext != null) {
                if (userContext.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
                    }
                }
                if (userContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }

            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON,
                    GetPatientAccessesResponse.class,
                    userContext
            ));
            return webService;
        }

        /**
         * /getFullPatientAccesses
         * @param userContext The user context
         * @return The WebService
         */
        @Override public IWebService<LegacyGetPatientAccessesResponse> legacyGetFullyFeaturedPatientAccesses(UserContext userContext) {
            // Same steps with the _2023 suffix, giving R_2023/getFullPatientAccesses, parsed into
            // the legacy response type.
            IWebService<LegacyGetPatientAccessesResponse> webService = new WebService<LegacyGetPatientAccessesResponse>(true);

            Uri.Builder uriBuilder = new Uri.Builder();
            String serviceRootUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(serviceRootUrl) && userContext.getUser() != null) {
                serviceRootUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(serviceRootUrl)) {
                serviceRootUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(serviceRootUrl + "_2023");
            uriBuilder.appendEncodedPath("getFullPatientAccesses");

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appComponent = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (appComponent != null) {
                tokenPrefix = appComponent.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (userContext != null && userContext.getUser() != null) {
                webService.setAuthorization(tokenPrefix + userContext.getUser().getToken(tokenType));
            }

            if (userContext != null) {
                if (userContext.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
                    }
                }
                if (userContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }

            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON,
                    LegacyGetPatientAccessesResponse.class,
                    userContext
            ));
            return webService;
        }

        /**
         * patientAccesses
         * @param userContext The user context
         * @param useBlobResourceTicket UseBlobResourceTicket
         * @param getRemoteSubjects GetRemoteSubjects
         * @return The WebService
         */
        @SuppressWarnings("WeakerAccess") @Override public IWebService<LegacyGetPatientAccessesResponse> legacyGetPatientAccesses(UserContext userContext,
                                                                                                                                   boolean useBlobResourceTicket,
                                                                                                                                   boolean getRemoteSubjects) {
            // The only endpoint built with false, and the only one that sends request parameters.
            IWebService<LegacyGetPatientAccessesResponse> webService = new WebService<LegacyGetPatientAccessesResponse>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            String serviceRootUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(serviceRootUrl) && userContext.getUser() != null) {
                serviceRootUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(serviceRootUrl)) {
                serviceRootUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // There is no version suffix here, so root R gives R/patientAccesses.
            uriBuilder.encodedPath("" + serviceRootUrl);
            uriBuilder.appendEncodedPath("patientAccesses");

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appComponent = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (appComponent != null) {
                tokenPrefix = appComponent.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (userContext != null && userContext.getUser() != null) {
                webService.setAuthorization(tokenPrefix + userContext.getUser().getToken(tokenType));
            }

            if (userContext != null) {
                if (userContext.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
                    }
                }
                if (userContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }

            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON,
                    LegacyGetPatientAccessesResponse.class,
                    userContext
            ));
            // Both flags are sent as parameters named exactly like the interface arguments.
            webService.addParameter("useBlobResourceTicket", useBlobResourceTicket);
            webService.addParameter("getRemoteSubjects", getRemoteSubjects);
            return webService;
        }

    }

    /**
     * Created on the first getApi call and reused after that.
     */
    private static ILoginWebServiceAPI _instance;

    /**
     * Method to get an instance of the ILoginWebServiceAPI
     * @return The static instance
     */
    public static ILoginWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new LoginWebServiceAPIImpl();
        }
        return _instance;
    }

}
