/*
 * Supplies the factory for after-visit web services and holds its default implementation, which
 * configures each service but does not run it. Both factory methods follow the same steps. They
 * resolve a base URL from the most specific context that has one, falling back to the app-wide
 * provider, then append a fixed suffix and a patient-indexed path. Next they choose the
 * authorization prefix and token type from the application component, add user and organization
 * headers, and set JSON processors. Last, they add the request parameters.
 */
package com.brivitra.patientengagement.visits;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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
import com.brivitra.patientengagement.visits.models.GetBedsideAfterVisitSummariesResponse;

public abstract class AfterVisitServiceProvider {
    /**
     * Created lazily on the first getInstance call and reused afterwards; nothing in this class
     * replaces it.
     */
    private static AfterVisitServiceFactory instance = null;

    public static AfterVisitServiceFactory getInstance() {
        if (instance == null)
            instance = new AfterVisitServiceProvider.DefaultAfterVisitServiceFactory();

        return instance;
    }

    private static class DefaultAfterVisitServiceFactory implements AfterVisitServiceFactory {

        @Override
        public IWebService createLogViewService(PatientContext patientContext, String applicationId, String dcsId, String encounterCSN, String encounterUCI) {
            IWebService ws = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String webServiceUrl = null;

            // The patient's URL wins. The user's URL is tried only when the patient's is null or
            // empty, and the app-wide Interconnect URL only when both fail, including when the
            // context is null.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    webServiceUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(webServiceUrl) && patientContext.getUser() != null) {
                    webServiceUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(webServiceUrl)) {
                webServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The fixed suffix is attached directly to the base string, with no separator, before
            // the whole string becomes the encoded path.
            webServiceUrl += "_2024";
            urlBuilder.encodedPath(webServiceUrl);

            String path = "{PatientIndex}/Appointments/LogViewAVS";

            // Only an IPEPatientIndex patient fills the placeholder; for example, index 42 gives
            // 42/Appointments/LogViewAVS. Otherwise the template text is appended as it stands.
            if ((patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex)) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "");
            }

            urlBuilder.appendEncodedPath(path);
            ws.setUrl(urlBuilder.build().toString());

            // User Agent
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // The default is the legacy ticket with its default prefix. When an application
            // component exists, its prefix is used instead, and any prefix other than the default
            // switches the token type to OAuth2.
            String tkType = "MyChart ";
            TokenType mobileTokenType = TokenType.MyChartLegacyTicket;

            IApplicationComponentAPI appComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (appComponentAPI != null) {
                tkType = appComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!tkType.equals("MyChart ")) {
                    mobileTokenType = TokenType.OAuth2;
                }
            }

            if (patientContext != null && patientContext.getUser() != null) {
                // The header value is the prefix followed directly by the user's token of the
                // chosen type; with no user, no authorization is set.
                ws.setAuthorization(tkType + patientContext.getUser().getToken(mobileTokenType));
            }

            // Headers
            if (patientContext != null) {
                if (patientContext.getUser() != null) {
                    ws.addHeader("X-Epic-Locale", patientContext.getUser().getCommandLocaleString());
                    ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());

                    // The cookie header is added only for a non-empty session affinity value.
                    if (!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
                        ws.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
                    }
                }

                if (patientContext.getOrganization() != null) {
                    ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
                }
            }

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, EmptyResponse.class, patientContext));

            // Parameters
            ws.addParameter("ApplicationID", applicationId);
            // Empty CSN and UCI values are still sent as parameters.
            ws.addParameter("DcsID", dcsId);
            ws.addParameter("NowEncounterCSN", encounterCSN);
            ws.addParameter("NowEncounterUCI", encounterUCI);

            return ws;
        }

        @Override
        public IWebService<GetBedsideAfterVisitSummariesResponse> createBedsideService(EncounterContext encounterContext, String applicationId, Boolean logAuditing) {
            IWebService ws = new WebService<>(false);

            Uri.Builder urlBuilder = new Uri.Builder();
            String webServiceUrl = null;

            // The encounter's URL comes first, then the patient's, then the user's. Each is tried
            // only when the one before it is null or empty, and the app-wide fallback is used
            // last.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    webServiceUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(webServiceUrl) && encounterContext.getPatient() != null) {
                    webServiceUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(webServiceUrl) && encounterContext.getUser() != null) {
                    webServiceUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(webServiceUrl)) {
                webServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            webServiceUrl += "_2024";
            urlBuilder.encodedPath(webServiceUrl);

            String path = "{PatientIndex}/Appointments/GetBedsideAVS";

            // Same substitution as the log-view path, but the patient is read from the encounter
            // context.
            if ((encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex)) {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)encounterContext.getPatient()).getPatientIndex() + "");
            }

            urlBuilder.appendEncodedPath(path);
            ws.setUrl(urlBuilder.build().toString());

            // User Agent
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            String tkType = "MyChart ";
            TokenType mobileTokenType = TokenType.MyChartLegacyTicket;

            IApplicationComponentAPI appComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (appComponentAPI != null) {
                tkType = appComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!tkType.equals("MyChart ")) {
                    mobileTokenType = TokenType.OAuth2;
                }
            }

            // Attempt to check patient context for valid token before using user's token
            String authTokenValue = null;
            // The patient's legacy ticket is tried first, whatever token type was chosen above.
            // The user's token of the chosen type is used only if the patient's ticket is null or
            // empty.
            if (encounterContext != null && encounterContext.getPatient() != null) {
                authTokenValue = encounterContext.getPatient().getToken(TokenType.MyChartLegacyTicket);
            }
            if (StringUtils.isNullOrEmpty(authTokenValue) && encounterContext != null && encounterContext.getUser() != null) {
                authTokenValue = encounterContext.getUser().getToken(mobileTokenType);
            }

            ws.setAuthorization(tkType + authTokenValue);

            // Headers
            if (encounterContext != null && encounterContext.getUser() != null) {
                ws.addHeader("X-Epic-Locale", encounterContext.getUser().getCommandLocaleString());
                ws.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());

                if (!StringUtils.isNullOrEmpty(encounterContext.getUser().getSessionAffinityCookie())) {
                    ws.addHeader("Cookie", encounterContext.getUser().getSessionAffinityCookie());
                }
            }

            // The website name header depends only on the organization, so it is added even when
            // there is no user.
            if (encounterContext != null && encounterContext.getOrganization() != null) {
                ws.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            }

            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Unlike the log-view service, the JSON response is parsed into the typed bedside
            // summaries model.
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetBedsideAfterVisitSummariesResponse.class, encounterContext));

            // Parameters
            ws.addParameter("ApplicationID", applicationId);
            // LogAuditing is sent as the caller's Boolean without conversion.
            ws.addParameter("LogAuditing", logAuditing);

            return ws;
        }
    }
}
