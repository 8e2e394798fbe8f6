/*
 * Builds JSON web service requests for fetching a document, uploading a file and fetching a blob
 * scan, exposed through a lazily created shared AttachmentService. Each request method follows the
 * same steps: pick the Interconnect base URL from the patient, then the user, then the app-wide
 * default; form the endpoint from the patient index and a fixed suffix; set the user agent,
 * authorization and context headers; attach JSON request and response processors; then add the
 * call's parameters. The methods differ only in resource path, suffix, response type and
 * parameters, and each returns the request without sending it.
 */
package epic.mychart.android.library.attachments;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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

import epic.mychart.android.library.testresults.GetBlobScanResponse;

/**
 * Provider for AttachmentService object
 */

public class AttachmentServiceProvider {
    /**
     * Shared instance, created by the first getInstance call and returned by later ones.
     */
    private static AttachmentService attachmentService;

    public static AttachmentService getInstance() {
        // Creates the default implementation on first use, so later calls reuse that object
        // instead of building a new one.
        if (attachmentService == null) {
            attachmentService = new DefaultAttachmentService();
        }
        return attachmentService;
    }

    /**
     * Default implementation that builds the web service requests for attachments.
     */
    private static class DefaultAttachmentService implements AttachmentService {
        /**
         * Builds the get-document request; a null context is accepted, and the URL, authorization
         * and context headers then fall back or are left out as traced below.
         */
        @Override
        public IWebService<GetDocumentResponse> getDocumentRequest(final PatientContext context, final String dcsId, final String orgId, final boolean isExternal, final boolean useSourceEncryption, final boolean useBlobResourceTicket) {
            IWebService webService = new WebService(false);

            // Set URL:
            Uri.Builder endpoint = new Uri.Builder();
            // The base URL is chosen in three tiers: the patient's Interconnect URL, then the
            // user's when that is null or empty, then the app-wide default. For example, a context
            // with no patient but a user with a URL uses the user's URL, while a null context goes
            // straight to the default.
            String url = null;
            if (context != null) {
                if (context.getPatient() != null) {
                    url = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url)) {
                    if (context.getUser() != null) {
                        url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }
            if (StringUtils.isNullOrEmpty(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            String resource = "{PatientIndex}/Document/getDocument";
            // The placeholder is filled only when the patient exposes an index; otherwise the
            // literal {PatientIndex} text stays in the path. With index 3 the resource becomes
            // 3/Document/getDocument.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                resource = resource.replace("{PatientIndex}", "" + ((IPEPatientIndex) context.getPatient()).getPatientIndex());
            }

            // The suffix is glued directly onto the base URL text, and appendEncodedPath puts a
            // slash before the resource, so a base ending in /api gives
            // .../api_2019/3/Document/getDocument. Both parts are treated as already encoded and
            // are not escaped.
            endpoint.encodedPath(url + "_2019");
            endpoint.appendEncodedPath(resource);
            webService.setUrl(endpoint.build().toString());

            // Set UserAgent header:
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Set Authorization header
            // Use OAuth 2 when the application's auth header prefix isn't the MyChart one, otherwise use the MyChart legacy ticket
            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI( ComponentAPIKey.Application, IApplicationComponentAPI.class );
            // With no application component registered, the MyChart prefix and a legacy ticket are
            // used. Otherwise the prefix comes from the app's token type, and any prefix other
            // than exactly "MyChart " (trailing space included) switches the token to OAuth 2.
            String tokenExtra = "MyChart ";
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            if(appApi != null) {
                tokenExtra = appApi.getTokenType().getAuthHeaderPrefix();
                if (!tokenExtra.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // The header is the prefix followed directly by the token with nothing added between,
            // so the prefix must carry its own trailing space; without a user no Authorization
            // header is set.
            if (context != null && context.getUser() != null) {
                webService.setAuthorization(tokenExtra + context.getUser().getToken(tokenType));
            }
            // Set other headers:
            if (context != null) {
                if(context.getUser() != null) {
                    // Locale and device ID are sent whenever a user is present; the session
                    // affinity cookie is added only when it is non-empty.
                    webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if(context.getOrganization() != null) {
                    // The website name comes from the organization and is skipped when the context
                    // has none.
                    webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            // Set RequestProcessor & ResponseProcessor instances
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor decodes the JSON reply into GetDocumentResponse and is given
            // the context as well.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetDocumentResponse.class, context));

            // Add parameters:
            webService.addParameter("DcsId", dcsId);
            // Each argument is added under its fixed parameter name, and the three flags are
            // passed through unchanged.
            webService.addParameter("OrgID", orgId);
            webService.addParameter("IsExternal",isExternal);
            webService.addParameter("UseSourceEncryption",useSourceEncryption);
            webService.addParameter("UseBlobResourceTicket",useBlobResourceTicket);

            // The request is returned fully configured but not sent; running it is left to the
            // caller.
            return webService;
        }

        /**
         * Same setup as getDocumentRequest, differing only in the upload resource path, the _2020
         * suffix, the UploadAttachmentResponse reply type and the file parameters.
         */
        @Override
        public IWebService<UploadAttachmentResponse> uploadFileRequest(final PatientContext context, String data64, int blobType, String blobKey, String fileName, String fileExtension, String prefixOverride, String patientDocStatus, boolean addToCache, String dcsSourceOverride) {
            IWebService webService = new WebService(false);

            // Set URL:
            Uri.Builder endpoint = new Uri.Builder();
            String url = null;
            // Same three-tier choice: patient URL, then user URL when that is null or empty, then
            // the app-wide default.
            if (context != null) {
                if (context.getPatient() != null) {
                    url = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url)) {
                    if (context.getUser() != null) {
                        url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrEmpty(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            String resource = "{PatientIndex}/Upload/uploadFile";
            // Filled the same way as the document path, so index 3 gives 3/Upload/uploadFile;
            // without an index the placeholder text remains.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                resource = resource.replace("{PatientIndex}", "" + ((IPEPatientIndex) context.getPatient()).getPatientIndex());
            }

            // A base ending in /api yields .../api_2020/3/Upload/uploadFile.
            endpoint.encodedPath(url + "_2020");
            endpoint.appendEncodedPath(resource);
            webService.setUrl(endpoint.build().toString());

            // Set UserAgent header:
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Set Authorization header
            // Use OAuth 2 when the application's auth header prefix isn't the MyChart one, otherwise use the MyChart legacy ticket
            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI( ComponentAPIKey.Application, IApplicationComponentAPI.class );
            // Same token choice as the document request: a legacy ticket for the MyChart prefix or
            // when no application component exists, OAuth 2 for any other prefix.
            String tokenExtra = "MyChart ";
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            if(appApi != null) {
                tokenExtra = appApi.getTokenType().getAuthHeaderPrefix();
                if (!tokenExtra.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // The Authorization header is set only when the context has a user.
            if (context != null && context.getUser() != null) {
                webService.setAuthorization(tokenExtra + context.getUser().getToken(tokenType));
            }
            // Set other headers:
            if (context != null) {
                if(context.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if(context.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            // Set RequestProcessor & ResponseProcessor instances
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The JSON reply is decoded into UploadAttachmentResponse.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, UploadAttachmentResponse.class, context));

            // Add parameters:
            webService.addParameter("Data64", data64);
            // The file content travels in the Data64 string next to its blob type, key, name and
            // extension. addToCache is sent under the name AddDCSToCache and dcsSourceOverride
            // under DCSSource, so the argument names do not match the wire names.
            webService.addParameter("BlobType", blobType);
            webService.addParameter("BlobKey", blobKey);
            webService.addParameter("FileName", fileName);
            webService.addParameter("FileExtension", fileExtension);
            webService.addParameter("PrefixOverride", prefixOverride);
            webService.addParameter("PatientDocStatus", patientDocStatus);
            webService.addParameter("AddDCSToCache", addToCache);
            webService.addParameter("DCSSource", dcsSourceOverride);

            // Returned configured and unsent, like the other requests.
            return webService;
        }

        /**
         * Same setup again, this time for the TestResults getBlobScan resource with the _2022
         * suffix and a GetBlobScanResponse reply.
         */
        @Override
        public IWebService<GetBlobScanResponse> getBlobScanRequest(final PatientContext context, String blobKey, String orderId, String externalOrganizationID, boolean useBlobResourceTicket) {
            IWebService webService = new WebService(false);

            // Set URL:
            Uri.Builder endpoint = new Uri.Builder();
            String url = null;
            if (context != null) {
                if (context.getPatient() != null) {
                    url = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(url)) {
                    if (context.getUser() != null) {
                        url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }

            if (StringUtils.isNullOrEmpty(url)) {
                url = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            String resource = "{PatientIndex}/TestResults/getBlobScan";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                resource = resource.replace("{PatientIndex}", "" + ((IPEPatientIndex) context.getPatient()).getPatientIndex());
            }

            // A base ending in /api with index 3 yields .../api_2022/3/TestResults/getBlobScan.
            endpoint.encodedPath(url + "_2022");
            endpoint.appendEncodedPath(resource);
            webService.setUrl(endpoint.build().toString());

            // Set UserAgent header:
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Set Authorization header
            // Use OAuth 2 when the application's auth header prefix isn't the MyChart one, otherwise use the MyChart legacy ticket
            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI( ComponentAPIKey.Application, IApplicationComponentAPI.class );
            String tokenExtra = "MyChart ";
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            if(appApi != null) {
                tokenExtra = appApi.getTokenType().getAuthHeaderPrefix();
                if (!tokenExtra.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // As in the other requests, there is no Authorization header unless a user is present,
            // and the prefix supplies its own separating space.
            if (context != null && context.getUser() != null) {
                webService.setAuthorization(tokenExtra + context.getUser().getToken(tokenType));
            }
            // Set other headers:
            if (context != null) {
                if(context.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if(context.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            // Set RequestProcessor & ResponseProcessor instances
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The reply is decoded into GetBlobScanResponse from the testresults package.
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetBlobScanResponse.class, context));

            // Add parameters:
            webService.addParameter("BlobKey", blobKey);
            // Blob key, order ID, external organization ID and the resource-ticket flag are the
            // only parameters this call adds.
            webService.addParameter("OrderID", orderId);
            webService.addParameter("ExternalOrganizationID", externalOrganizationID);
            webService.addParameter("UseBlobResourceTicket", useBlobResourceTicket);

            // Returned without being sent; the caller runs it and receives the decoded
            // GetBlobScanResponse.
            return webService;
        }
    }
}
