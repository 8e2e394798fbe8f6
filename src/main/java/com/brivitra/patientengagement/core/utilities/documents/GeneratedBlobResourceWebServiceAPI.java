/*
 * Builds configured IWebService instances that request a blob by ticket and hand back the raw
 * reply bytes instead of parsed JSON. A lazily created shared implementation offers two factory
 * methods. One is driven by a PatientContext and can put the patient index in the path; the other
 * is driven by a UserContext, and its path never carries an index. Both resolve the base URL with
 * fallbacks, choose the authorization scheme from the application component and add session
 * headers. Both then use a JSON request with a Data response processor and add the ticket and
 * external organization ID as parameters.
 */
package com.brivitra.patientengagement.core.utilities.documents;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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

public class GeneratedBlobResourceWebServiceAPI {
    /**
     * Created on the first accessor call and reused afterwards; the implementation has no fields.
     */
    private static IBlobResourceWebServiceAPI blobResourceWebServiceAPI;

    public static IBlobResourceWebServiceAPI getBlobResourceWebServiceAPI() {
        if (blobResourceWebServiceAPI == null) {
            blobResourceWebServiceAPI = new BlobResourceWebServiceAPIImpl();
        }
        return blobResourceWebServiceAPI;
    }

    private static class BlobResourceWebServiceAPIImpl implements IBlobResourceWebServiceAPI {
        @Override
        public IWebService createBlobResourceWebService(PatientContext patientContext, String blobResourceTicket, String externalOrganizationID){
            // The byte[] type parameter matches the Data response processor set below, which
            // returns the body as bytes.
            WebService<byte[]> webService = new WebService<>(true);

            Uri.Builder uriBuilder = new Uri.Builder();

            // Patient URL first, then the user URL, then the app-wide interconnect URL; null and
            // empty both count as missing.
            String webServiceUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) webServiceUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                if (StringUtils.isNullOrEmpty(webServiceUrl) && patientContext.getUser() != null) webServiceUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(webServiceUrl)) {
                webServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // This suffix differs from the one the document service uses. It is appended to the
            // raw base string, extending its last segment rather than adding a new one.
            uriBuilder.encodedPath(webServiceUrl+"_2023");


            // The placeholder is replaced only for patients implementing IPEPatientIndex. With
            // index 7 the endpoint becomes 7/Utilities/getBlobResource; otherwise the literal
            // placeholder stays in the path.
            String endpoint = "{PatientIndex}/Utilities/getBlobResource";
            if (patientContext!=null && patientContext.getPatient() instanceof IPEPatientIndex) {
                endpoint = endpoint.replace("{PatientIndex}", ""+((IPEPatientIndex)patientContext.getPatient()).getPatientIndex());
            }

            uriBuilder.appendEncodedPath(endpoint);

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            // With no application component the legacy ticket and its prefix are used. Any other
            // prefix returned by the component requests an OAuth2 token and becomes the header
            // prefix.
            if (appApi != null) {
                authHeaderPrefix = appApi.getTokenType().getAuthHeaderPrefix();
                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // No Authorization header is set when the context has no user.
            if (patientContext!=null && patientContext.getUser()!=null) {
                webService.setAuthorization(authHeaderPrefix + patientContext.getUser().getToken(tokenType));
            }
            if (patientContext != null){
                if (patientContext.getUser() != null){
                    webService.addHeader("X-Epic-Locale", patientContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
                    // The Cookie header is added only for a non-empty affinity cookie.
                    if (!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
                    }
                }

                if (patientContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
                }
            }

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The request body is still JSON, but ResponseFormat.Data with byte[].class returns
            // the reply unparsed as bytes.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.Data, byte[].class, patientContext));
            // Both parameters are added as given, with no check for null or empty values.
            webService.addParameter("BlobResourceTicket",blobResourceTicket);
            webService.addParameter("ExternalOrganizationID",externalOrganizationID);
            return webService;

        }
        /**
         * Variant for callers that hold only a UserContext. With no patient, the URL lookup skips
         * the patient step and the endpoint has no index segment, giving the suffixed base
         * followed by Utilities/getBlobResource.
         */
        @Override
        public IWebService createBlobResourceWebServiceForUser(UserContext userContext, String blobResourceTicket, String externalOrganizationID){
            WebService<byte[]> webService = new WebService<>(true);

            Uri.Builder uriBuilder = new Uri.Builder();

            String webServiceUrl = null;
            if (userContext != null) {
                // Only the user's interconnect URL is consulted before the app-wide fallback
                // below.
                if (StringUtils.isNullOrEmpty(webServiceUrl) && userContext.getUser() != null) webServiceUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(webServiceUrl)) {
                webServiceUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            uriBuilder.encodedPath(webServiceUrl+"_2023");
            // A fixed path with no patient index placeholder, since this request is made at user
            // level.
            String endpoint = "Utilities/getBlobResource";
            uriBuilder.appendEncodedPath(endpoint);

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());


            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            if (appApi != null) {
                authHeaderPrefix = appApi.getTokenType().getAuthHeaderPrefix();
                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // Authorization, locale, device and cookie headers all come from the user. Without a
            // user only the website-name header can be added, from the context's organization.
            if (userContext!=null && userContext.getUser()!=null) {
                webService.setAuthorization(authHeaderPrefix + userContext.getUser().getToken(tokenType));
            }
            if (userContext != null){
                if (userContext.getUser() != null){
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

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The UserContext is passed to the response processor factory in place of a patient
            // context.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.Data, byte[].class, userContext));
            webService.addParameter("BlobResourceTicket",blobResourceTicket);
            webService.addParameter("ExternalOrganizationID",externalOrganizationID);
            return webService;

        }
    }
}
