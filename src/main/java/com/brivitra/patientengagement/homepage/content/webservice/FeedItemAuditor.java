/*
 * Builds the home page feed's web service calls without sending them, and getInstance hands out
 * one lazily created instance. Each call goes through create, which resolves the base URL and
 * fills {PatientIndex} in the path. It also sets the user agent, the authorization, the headers,
 * and JSON request and response processing, after which the callers add their parameters. The feed
 * and audit calls use the version "_2019", which is joined to the base URL, while action and offer
 * paths get an empty version.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.EmptyResponse;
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
 * Builds the unsent web service calls of the home page feed: loading the feed, carrying out and
 * auditing a card action, and answering a FastPass offer.
 */
public class FeedItemAuditor {

    private static FeedItemAuditor _instance;

    /**
     * Lazy singleton: the first call creates the instance and later calls return that same one.
     */
    public static FeedItemAuditor getInstance() {
        if (_instance == null) {
            _instance = new FeedItemAuditor();
        }
        return _instance;
    }

    /**
     * homepage/getmixeditemfeed: the feed of the user and each person the user can access.
     */
    public IWebService<GetMixedItemFeedResponse> getMixedItemFeed(UserContext context, GetItemFeedRequest request) {
        IWebService<GetMixedItemFeedResponse> webService = create(context, "_2019", "homepage/getmixeditemfeed", GetMixedItemFeedResponse.class);
        webService.addParameter("Request", request);
        return webService;
    }

    /**
     * Posts a card action: the action's epichttp path (without "epichttp://").
     */
    public IWebService<EmptyResponse> performFeedItemAction(UserContext context, String action, boolean isExternal, String organizationId) {
        // The empty version puts the action path right after the base URL; IsExternal and
        // OrganizationID go as parameters.
        IWebService<EmptyResponse> webService = create(context, "", action, EmptyResponse.class);
        webService.addParameter("IsExternal", isExternal);
        webService.addParameter("OrganizationID", organizationId);
        return webService;
    }

    /**
     * Records that the user selected an action of a feed card.
     */
    public IWebService<EmptyResponse> auditFeedItem(UserContext context, AuditFeedItemRequest request) {
        // With a PatientContext whose patient has an index of 3, the path becomes
        // homepage/3/AuditFeedItem; with any other context it becomes homepage/-1/AuditFeedItem.
        IWebService<EmptyResponse> webService = create(context, "_2019", "homepage/{PatientIndex}/AuditFeedItem", EmptyResponse.class);
        webService.addParameter("Request", request);
        return webService;
    }

    /**
     * Answers a FastPass offer through the offer's path (without "epichttp://").
     */
    public IWebService<RespondToOfferResponse> respondToFastPassOffer(PatientContext context, String offerPath) {
        // Takes a PatientContext so that {PatientIndex} in the offer path can be filled from the
        // patient; no parameters are added.
        return create(context, "", offerPath, RespondToOfferResponse.class);
    }

    /**
     * A JSON web service call to the given path of the organization's Interconnect server, with the user's
     * authorization and headers; {PatientIndex} in the path is the patient's index, or -1.
     */
    public static <T> IWebService<T> create(UserContext context, String version, String path, Class<T> responseClass) {
        IWebService<T> webService = new WebService<>(true);
        // The user's own URL for this type wins; a null or empty one falls back to the app-wide
        // URL from UrlProvider.
        String baseUrl = null;
        if (context != null && context.getUser() != null) {
            baseUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
        }
        // Only a PatientContext whose patient is an IPEPatientIndex supplies a real index; the
        // replacement that follows turns any {PatientIndex} still left into -1.
        if (context instanceof PatientContext && ((PatientContext) context).getPatient() instanceof IPEPatientIndex) {
            path = path.replace("{PatientIndex}", ((IPEPatientIndex) ((PatientContext) context).getPatient()).getPatientIndex() + "");
        }
        path = path.replace("{PatientIndex}", "-1");
        Uri.Builder builder = new Uri.Builder();
        // The version is joined to the base URL with no separator, and appendEncodedPath then adds
        // the path after a slash as a further segment.
        builder.encodedPath(baseUrl + version);
        builder.appendEncodedPath(path);
        webService.setUrl(builder.build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Defaults to the legacy ticket token with the default prefix. When the application
        // component is registered, its token type supplies the prefix, and any prefix other than
        // the default selects the OAuth2 token.
        TokenType tokenType = TokenType.MyChartLegacyTicket;
        String authPrefix = "MyChart ";
        if (applicationComponentAPI != null) {
            authPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
            if (!authPrefix.equals("MyChart ")) {
                tokenType = TokenType.OAuth2;
            }
        }
        if (context != null) {
            // The authorization and user headers are set only when there is a user, and the cookie
            // header only when the session affinity cookie is non-empty; a null context gets none
            // of them.
            if (context.getUser() != null) {
                webService.setAuthorization(authPrefix + context.getUser().getToken(tokenType));
                webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                    webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                }
            }
            // The website name header needs an organization, whether or not there is a user.
            if (context.getOrganization() != null) {
                webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            }
        }
        webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
        // Responses are parsed as JSON into responseClass, and the context is handed to the
        // response processor.
        webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, responseClass, context));
        return webService;
    }
}
