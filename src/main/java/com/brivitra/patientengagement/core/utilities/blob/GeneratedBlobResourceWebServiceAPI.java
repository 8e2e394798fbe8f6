/*
 * Builds request objects that fetch a binary resource by ticket, either for a patient context or
 * for a user context. A lazily created singleton hands out the one implementation. Each method
 * resolves a base URL, appends a fixed path, and sets the user agent, the authorization token, and
 * the locale, device and website headers. It then attaches a JSON request processor and a raw-data
 * response processor bound to the context, adds the ticket and external organization ID as
 * parameters, and returns the IWebService to the caller.
 */
package com.brivitra.patientengagement.core.utilities.blob;

import android.net.Uri;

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
     * Created on the first getInstance call and reused by every later call; the implementation
     * holds no fields, so one instance serves all callers.
     */
    private static IBlobResourceWebServiceAPI instance;

    public static IBlobResourceWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new BlobResourceWebServiceAPIImpl();
        }
        return instance;
    }

    /**
     * Each call builds a new WebService, so two returned requests never share URL, headers or
     * parameters.
     */
    private static class BlobResourceWebServiceAPIImpl implements IBlobResourceWebServiceAPI {

        @Override
        public IWebService<byte[]> getBlobResourceForPatient(PatientContext patientContext, String blobResourceTicket, String externalOrganizationId) {
            IWebService<byte[]> webService = new WebService<>(true);
            String baseUrl = null;
            Uri.Builder builder = new Uri.Builder();
            // Base URL lookup falls through three sources: the patient's own URL, then the user's,
            // then the global UrlProvider value. Because isNullOrEmpty treats "" like null, a
            // patient URL of "" still falls through to the user's URL.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // encodedPath takes the base URL as already encoded, and the fixed suffix is joined
            // directly onto its last segment with no slash.
            builder.encodedPath(baseUrl + "_2023");
            // When the patient implements IPEPatientIndex, its index replaces the placeholder, so
            // index 3 yields "3/Utilities/getBlobResource". Otherwise the template text is
            // appended unchanged. appendEncodedPath supplies the slash between the suffix and this
            // segment.
            builder.appendEncodedPath((patientContext != null && (patientContext.getPatient() instanceof IPEPatientIndex)) ? "{PatientIndex}/Utilities/getBlobResource".replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex()) : "{PatientIndex}/Utilities/getBlobResource");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Uses the user on the patient context; the token follows a fixed scheme word.
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Data format with byte[] makes the response body come back as raw bytes, processed in
            // the context of this patient.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.Data, byte[].class, patientContext));
            webService.addParameter("BlobResourceTicket", blobResourceTicket);
            webService.addParameter("ExternalOrganizationID", externalOrganizationId);
            return webService;
        }

        @Override
        public IWebService<byte[]> getBlobResourceForUser(UserContext userContext, String blobResourceTicket, String externalOrganizationId) {
            IWebService<byte[]> webService = new WebService<>(true);
            String baseUrl = null;
            Uri.Builder builder = new Uri.Builder();
            // Only the user's own URL is tried before the global UrlProvider fallback below.
            if (userContext != null && StringUtils.isNullOrEmpty(null) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            builder.encodedPath(baseUrl + "_2023");
            // Appended as a fixed segment with no placeholder, since a user context carries no
            // patient index.
            builder.appendEncodedPath("Utilities/getBlobResource");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.Data, byte[].class, userContext));
            webService.addParameter("BlobResourceTicket", blobResourceTicket);
            webService.addParameter("ExternalOrganizationID", externalOrganizationId);
            return webService;
        }
    }
}
