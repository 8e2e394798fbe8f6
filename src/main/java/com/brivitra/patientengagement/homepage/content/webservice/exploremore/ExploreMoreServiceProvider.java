/*
 * Hands out one lazily created ExploreMoreServiceApi whose two builders assemble, but do not run,
 * an IWebService aimed at the homepage AuditExploreMoreView endpoint. Both follow the same order:
 * resolve the Interconnect base URL, fill the patient index into the path, set the user agent and
 * authorization, then add locale, device, cookie and website headers from the context. Last they
 * attach the JSON processors and the request. They differ only in where the base URL and patient
 * index are looked up, and the caller runs the returned service.
 */
package com.brivitra.patientengagement.homepage.content.webservice.exploremore;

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
import com.brivitra.patientengagement.homepage.content.webservice.AuditExploreMoreViewRequest;

public class ExploreMoreServiceProvider {

    /**
     * Created on the first getInstance call and then shared; the implementation keeps no fields,
     * so all callers can use one object.
     */
    private static ExploreMoreServiceApi instance = null;

    public static ExploreMoreServiceApi getInstance() {
        if (instance == null) {
            instance = new DefaultExploreMoreServiceImpl();
        }
        return instance;
    }

    private static class DefaultExploreMoreServiceImpl implements ExploreMoreServiceApi {
        @Override
        public IWebService createPatientService(
                PatientContext context,
                AuditExploreMoreViewRequest request) {
            IWebService service = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();
            // Base URL order: the patient's Interconnect URL, then the user's, then the app-wide
            // one from UrlProvider. A blank value counts as missing at each step.
            String baseUrl = null;
            if (context != null) {
                if (context.getPatient() != null) {
                    baseUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isNullOrWhiteSpace(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // The suffix goes on whichever base won, so a base B becomes B_2019 before the path is
            // joined to it.
            baseUrl = (StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl) + "_2019";
            builder.encodedPath(baseUrl);

            // With a patient index of 2 the path becomes homepage/2/AuditExploreMoreView, and the
            // later replace then finds no placeholder and does nothing.
            String path = "homepage/{PatientIndex}/AuditExploreMoreView";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex index = (IPEPatientIndex)context.getPatient();
                path = path.replace("{PatientIndex}", "" + index.getPatientIndex());
            }
            // The placeholder is still present here only when the patient has no index, which
            // gives homepage/-1/AuditExploreMoreView.
            path = path.replace("{PatientIndex}", "-1");
            builder.appendEncodedPath(path);

            // No scheme or authority is set, so the built Uri's string is just the joined base and
            // path.
            service.setUrl(builder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI app = ComponentAPIProvider.
                    getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // The defaults are the legacy ticket token and its literal prefix. When the
            // application component exists its prefix wins, and any prefix not exactly equal to
            // the literal, trailing space included, switches the token to OAuth2.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (app != null) {
                tokenPrefix = app.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // Without a user, no Authorization header is set at all.
            if (context != null && context.getUser() != null) {
                service.setAuthorization(tokenPrefix + context.getUser().getToken(tokenType));
            }

            if(context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    // The affinity cookie is forwarded only when it is non-blank, so no empty
                    // Cookie header is sent.
                    if (!StringUtils.isNullOrWhiteSpace(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The reply is mapped to EmptyResponse, and the context is passed to the processor as
            // well.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, EmptyResponse.class, context));
            // The whole audit request object goes under the single parameter name Request.
            service.addParameter("Request", request);

            return service;
        }

        /**
         * Same steps as createPatientService, but the base URL comes only from the user. The
         * patient index is used only when the passed context is also a PatientContext.
         */
        @Override
        public IWebService createUserService(
                UserContext context,
                AuditExploreMoreViewRequest request) {
            IWebService service = new WebService<>(true);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (context != null) {
                // No patient is consulted here, so the user's URL is the only source before the
                // app-wide fallback.
                if (StringUtils.isNullOrWhiteSpace(baseUrl) && context.getUser() != null) {
                    baseUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            baseUrl = (StringUtils.isNullOrWhiteSpace(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl) + "_2019";
            builder.encodedPath(baseUrl);

            String path = "homepage/{PatientIndex}/AuditExploreMoreView";
            // A plain UserContext falls through to the -1 index below.
            if (context != null && context instanceof PatientContext) {
                PatientContext patientContext = (PatientContext)context;
                if (patientContext.getPatient() instanceof IPEPatientIndex) {
                    IPEPatientIndex index = (IPEPatientIndex)patientContext.getPatient();
                    path = path.replace("{PatientIndex}", "" + index.getPatientIndex());
                }
            }
            path = path.replace("{PatientIndex}", "-1");
            builder.appendEncodedPath(path);

            service.setUrl(builder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI app = ComponentAPIProvider.
                    getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // Token choice matches the patient variant: the legacy ticket is used unless the
            // application's prefix differs from the literal.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (app != null) {
                tokenPrefix = app.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            if (context != null && context.getUser() != null) {
                service.setAuthorization(tokenPrefix + context.getUser().getToken(tokenType));
            }

            if(context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if (!StringUtils.isNullOrWhiteSpace(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Here the UserContext itself is handed to the response processor.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, EmptyResponse.class, context));
            service.addParameter("Request", request);

            return service;
        }
    }
}
