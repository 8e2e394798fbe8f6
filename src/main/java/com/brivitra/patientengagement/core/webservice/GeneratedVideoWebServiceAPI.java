/*
 * Builds, without sending, the JSON web service calls for three video endpoints that share one
 * recipe: take the base URL from the user or from UrlProvider, add a fixed suffix and a
 * patient-indexed path, then set user agent, authorization and context headers, JSON processors
 * and the Platform and Name parameters. The three methods differ only in the last path segment.
 * getInstance lazily creates one shared implementation, and callers receive a configured
 * IWebService to run themselves.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class GeneratedVideoWebServiceAPI {

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static IVideoWebServiceAPI _instance;

    public static IVideoWebServiceAPI getInstance() {
        if (_instance == null) {
            _instance = new VideoWebServiceAPIImpl();
        }
        return _instance;
    }

    private static class VideoWebServiceAPIImpl implements IVideoWebServiceAPI {

        @Override
        public IWebService getVideoLink(UserContext context, String platform, String name) {
            IWebService<VideoResponse> webService = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            // Starts null, so the user's own URL is tried first whenever a user is present.
            String base_url = null;
            boolean flag = true;
            //Resolve domain if necessary
            if (context != null && StringUtils.isNullOrEmpty(base_url)) {
                if (flag && context.getUser() != null) {
                    // A user-specific web service URL takes precedence over the global one.
                    base_url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(base_url)) {
                // Fallback when there is no context, no user, or the user's URL is empty.
                base_url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // Worked example: a base B becomes B_2020, and after appendEncodedPath the URL is
            // B_2020/42/GetVideoLink for patient index 42.
            base_url += "_2020";
            uriBuilder.encodedPath(base_url);
            // The placeholder survives only when the context is not a PatientContext or its
            // patient has no index.
            String encoded_path = "{PatientIndex}/GetVideoLink";
            if(context != null) {
                if(context instanceof PatientContext) {
                    if(((PatientContext) context).getPatient() instanceof IPEPatientIndex) {
                        // Concatenating with an empty string turns the index into text whatever
                        // its numeric type.
                        encoded_path = "{PatientIndex}/GetVideoLink".replace("{PatientIndex}", ((IPEPatientIndex) ((PatientContext) context).getPatient()).getPatientIndex()+"");
                    }
                }
            }
            // Without a patient index the placeholder becomes -1, giving B_2020/-1/GetVideoLink.
            encoded_path = encoded_path.replace("{PatientIndex}", "-1");
            uriBuilder.appendEncodedPath(encoded_path);
            // The builder holds only a path, so toString yields the base and path text as given,
            // without re-encoding.
            webService.setUrl(uriBuilder.build().toString());
            // The same shared user agent is used for every request, made from product name, app
            // version, model and OS.
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            IApplicationComponentAPI componentAPI = (IApplicationComponentAPI) (ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class));
            // These defaults keep the legacy ticket token and its prefix when no application API
            // is registered.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authorizationPrefix = "MyChart ";
            if(componentAPI != null) {
                authorizationPrefix = componentAPI.getTokenType().getAuthHeaderPrefix();
                // Any prefix other than the legacy one switches to the OAuth2 token, so the token
                // fetched matches the scheme the prefix names.
                if(!authorizationPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            if(context != null && context.getUser() != null) {
                // The header is the prefix followed directly by the token, so the prefix carries
                // its own trailing space; without a user no Authorization header is set.
                webService.setAuthorization(authorizationPrefix + context.getUser().getToken(tokenType));
            }
            if(context != null) {
                if(context.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    // The cookie header is added only when an affinity cookie exists, so an empty
                    // value is never sent.
                    if(!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if(context.getOrganization() != null) {
                    // The website name comes from the organization and is added even when there is
                    // no user.
                    webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response is parsed as JSON into VideoResponse with the same context as the
            // request.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, VideoResponse.class, context));
            webService.addParameter("Platform", platform);
            webService.addParameter("Name", name);
            return webService;
        }
        @Override
        public IWebService setVideoHandled(UserContext context, String platform, String name) {
            IWebService<VideoResponse> webService = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            String base_url = null;
            boolean flag = true;
            //Resolve domain if necessary
            if (context != null && StringUtils.isNullOrEmpty(base_url)) {
                if (flag && context.getUser() != null) {
                    base_url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(base_url)) {
                // Same fallback as getVideoLink: the global URL is used when no user URL is
                // available.
                base_url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            base_url += "_2020";
            uriBuilder.encodedPath(base_url);
            // Example with patient index 7: the URL ends in _2020/7/SetVideoHandled.
            String encoded_path = "{PatientIndex}/SetVideoHandled";
            if(context != null) {
                if(context instanceof PatientContext) {
                    if(((PatientContext) context).getPatient() instanceof IPEPatientIndex) {
                        encoded_path = "{PatientIndex}/SetVideoHandled".replace("{PatientIndex}", ((IPEPatientIndex) ((PatientContext) context).getPatient()).getPatientIndex()+"");
                    }
                }
            }
            // With no patient index the URL ends in _2020/-1/SetVideoHandled.
            encoded_path = encoded_path.replace("{PatientIndex}", "-1");
            uriBuilder.appendEncodedPath(encoded_path);
            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            IApplicationComponentAPI componentAPI = (IApplicationComponentAPI) (ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class));
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authorizationPrefix = "MyChart ";
            if(componentAPI != null) {
                authorizationPrefix = componentAPI.getTokenType().getAuthHeaderPrefix();
                // Same rule as getVideoLink: a non-legacy prefix selects the OAuth2 token.
                if(!authorizationPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            if(context != null && context.getUser() != null) {
                // No Authorization header is set when there is no user.
                webService.setAuthorization(authorizationPrefix + context.getUser().getToken(tokenType));
            }
            if(context != null) {
                if(context.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if(!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if(context.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Parsed into VideoResponse, the same model as the other two endpoints.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, VideoResponse.class, context));
            webService.addParameter("Platform", platform);
            webService.addParameter("Name", name);
            return webService;
        }
        @Override
        public IWebService logVideoView(UserContext context, String platform, String name) {
            IWebService<VideoResponse> webService = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            String base_url = null;
            boolean flag = true;
            //Resolve domain if necessary
            if (context != null && StringUtils.isNullOrEmpty(base_url)) {
                if (flag && context.getUser() != null) {
                    base_url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(base_url)) {
                base_url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            base_url += "_2020";
            uriBuilder.encodedPath(base_url);
            // Example with patient index 7: the URL ends in _2020/7/LogVideoView; without an index
            // it ends in _2020/-1/LogVideoView.
            String encoded_path = "{PatientIndex}/LogVideoView";
            if(context != null) {
                if(context instanceof PatientContext) {
                    if(((PatientContext) context).getPatient() instanceof IPEPatientIndex) {
                        encoded_path = "{PatientIndex}/LogVideoView".replace("{PatientIndex}", ((IPEPatientIndex) ((PatientContext) context).getPatient()).getPatientIndex()+"");
                    }
                }
            }
            encoded_path = encoded_path.replace("{PatientIndex}", "-1");
            uriBuilder.appendEncodedPath(encoded_path);
            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            IApplicationComponentAPI componentAPI = (IApplicationComponentAPI) (ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class));
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authorizationPrefix = "MyChart ";
            if(componentAPI != null) {
                authorizationPrefix = componentAPI.getTokenType().getAuthHeaderPrefix();
                // As in the other methods, the token type follows the prefix given by the
                // application API.
                if(!authorizationPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            if(context != null && context.getUser() != null) {
                webService.setAuthorization(authorizationPrefix + context.getUser().getToken(tokenType));
            }
            if(context != null) {
                if(context.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if(!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        // Sent only when the affinity cookie is non-empty.
                        webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if(context.getOrganization() != null) {
                    // Added whenever an organization is set, whether or not there is a user.
                    webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, VideoResponse.class, context));
            webService.addParameter("Platform", platform);
            webService.addParameter("Name", name);
            return webService;
        }
    }
}
