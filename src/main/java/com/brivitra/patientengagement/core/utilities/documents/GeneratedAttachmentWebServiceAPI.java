/*
 * Builds a configured IWebService that sends JSON parameters identifying a document and parses the
 * JSON reply into DocumentResponse. A static accessor lazily creates one shared implementation.
 * Its single factory method resolves the base URL, fills the patient index into the path and picks
 * the authorization scheme from the application component. It then adds session headers from the
 * patient context and attaches processors and parameters. The returned service is only configured
 * here; sending it is left to the caller.
 */
package com.brivitra.patientengagement.core.utilities.documents;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.documents.models.DocumentResponse;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class GeneratedAttachmentWebServiceAPI {
    /**
     * Created on the first accessor call and reused afterwards; the implementation has no fields,
     * so one instance can serve every caller.
     */
    private static IAttachmentWebServiceAPI attachmentWebServiceAPI;

    public static IAttachmentWebServiceAPI getAttachmentWebServiceAPI() {
        if (attachmentWebServiceAPI == null) {
            attachmentWebServiceAPI = new AttachmentWebServiceAPIImpl();
        }
        return attachmentWebServiceAPI;
    }

    private static class AttachmentWebServiceAPIImpl implements IAttachmentWebServiceAPI {
        @Override
        public IWebService createAttachmentWebService(PatientContext patientContext, String dcsiD, String orgID, boolean isExternal, boolean useSourceEncryption, boolean useBlobResourceTicket){
            WebService<DocumentResponse> webService = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            // The base URL falls back in order: the patient's interconnect URL, then the user's,
            // then the app-wide UrlProvider value. Null and empty both count as missing at each
            // step, so a patient with an empty URL still falls through to the user.
            String webServiceUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) webServiceUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(webServiceUrl) && patientContext.getUser() != null) webServiceUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(webServiceUrl)) {
                webServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is concatenated to the raw string rather than added as a path segment, so
            // it extends the last segment of the base URL; encodedPath keeps the string as already
            // encoded.
            uriBuilder.encodedPath(webServiceUrl+"_2019");


            // When there is no context, or the patient does not implement IPEPatientIndex, the
            // placeholder stays in the path literally; with patient index 3 the endpoint becomes
            // 3/Document/getDocument.
            String endpoint = "{PatientIndex}/Document/getDocument";
            if (patientContext!=null && patientContext.getPatient() instanceof IPEPatientIndex) {
                endpoint = endpoint.replace("{PatientIndex}", ""+((IPEPatientIndex)patientContext.getPatient()).getPatientIndex());
            }

            // Adds the endpoint as further path segments after the suffixed base.
            uriBuilder.appendEncodedPath(endpoint);

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            // These defaults, the legacy ticket and its fixed header prefix, apply when no
            // application component is registered.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            if (appApi != null) {
                authHeaderPrefix = appApi.getTokenType().getAuthHeaderPrefix();
                // Any prefix other than the legacy one switches the token request to OAuth2, while
                // the header still uses whatever prefix the component returned.
                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // Without a user no Authorization header is set, so the request carries no credential.
            if (patientContext!=null && patientContext.getUser()!=null) {
                webService.setAuthorization(authHeaderPrefix + patientContext.getUser().getToken(tokenType));
            }
            if (patientContext != null){
                if (patientContext.getUser() != null){
                    webService.addHeader("X-Epic-Locale", patientContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
                    // A null or empty affinity cookie is skipped so that no blank Cookie header is
                    // sent.
                    if (!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
                    }
                }

                if (patientContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // JSON is used both for the request and for the response, and replies are mapped onto
            // DocumentResponse, matching the WebService type parameter.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, DocumentResponse.class, patientContext));
            // Each argument is added under a fixed parameter name with no null or empty check, and
            // the boolean flags are added as boolean values rather than as text.
            webService.addParameter("DcsId",dcsiD);
            webService.addParameter("OrgID",orgID);
            webService.addParameter("IsExternal",isExternal);
            webService.addParameter("UseSourceEncryption",useSourceEncryption);
            webService.addParameter("UseBlobResourceTicket",useBlobResourceTicket);
            return webService;

        }
    }
}
