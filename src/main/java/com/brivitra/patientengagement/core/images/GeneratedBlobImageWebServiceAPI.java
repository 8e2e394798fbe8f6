/*
 * Builds, without running, a web request that fetches a provider's photo and parses the JSON reply
 * into a ProviderBlobPhotoResponse. getInstance hands out one lazily created implementation, which
 * fills in the URL, user agent, authorization, headers, processors and parameters from the patient
 * context. The caller attaches listeners and runs the request, as the image loader does. With a
 * null context, only the default base URL, user agent, processors and parameters are set.
 */
package com.brivitra.patientengagement.core.images;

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

public class GeneratedBlobImageWebServiceAPI {

    /**
     * Null until the first getInstance call, then reused by every later call.
     */
    private static IBlobImageWebServiceAPI _blobImageWebServiceAPI;

    /**
     * Returns an instance of {@link IBlobImageWebServiceAPI}
     */
    public static IBlobImageWebServiceAPI getInstance() {
        if (_blobImageWebServiceAPI == null) {
            _blobImageWebServiceAPI = new BlobImageWebServiceAPIImpl();
        }
        return _blobImageWebServiceAPI;
    }

    private static class BlobImageWebServiceAPIImpl implements IBlobImageWebServiceAPI {

        @Override
        public IWebService<ProviderBlobPhotoResponse> fetchImageService(PatientContext context, String providerId,
                                                                        String serviceName, boolean noPrimary, boolean isProviderIdEncrypted,
                                                                        boolean isOauthTokenAvailable) {
            IWebService<ProviderBlobPhotoResponse> ret;
            ret = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String interconnectUrl = null;
            // The patient's Interconnect URL wins; the user's is tried only when the patient gives
            // none or an empty one.
            if (context != null) {
                if (context.getPatient() != null) {
                    interconnectUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(interconnectUrl) && context.getUser() != null) {
                    interconnectUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // If neither gives a URL, the app-wide Interconnect URL is used, and "_2016" is added
            // to whichever base was picked; for example, base B with patient index 7 ends up as
            // B_2016/7/Shared/GetProviderBlobPhoto.
            builder.encodedPath((StringUtils.isNullOrEmpty(interconnectUrl)
                    ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect)
                    : interconnectUrl) + "_2016");
            String uri = "{PatientIndex}/Shared/GetProviderBlobPhoto";
            // The placeholder is replaced only when the patient implements IPEPatientIndex;
            // otherwise the literal "{PatientIndex}" segment stays in the path.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                uri = uri.replace("{PatientIndex}", ((IPEPatientIndex) context.getPatient()).getPatientIndex() + "");
            }
            builder.appendEncodedPath(uri);
            ret.setUrl(builder.build().toString());
            ret.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Defaults to the legacy ticket with the "MyChart " prefix when no application
            // component is registered.
            TokenType type = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider
                    .getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null) {
                authHeaderPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
                // Any prefix other than "MyChart " switches the user's token lookup to OAuth2, so
                // the prefix and the token kind always match.
                if (!authHeaderPrefix.equals("MyChart ")) {
                    type = TokenType.OAuth2;
                }
            }
            // Without a user, no Authorization header is set and the request goes out
            // unauthenticated.
            if (context != null && context.getUser() != null) {
                ret.setAuthorization(authHeaderPrefix + context.getUser().getToken(type));
            } // No Else Case Necessary
            if (context != null) {
                if (context.getUser() != null) {
                    ret.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    ret.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    // The session affinity cookie is sent only when non-empty, so no blank Cookie
                    // header is added.
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        ret.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if (context.getOrganization() != null) {
                    ret.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }
            ret.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Passing the context lets the response processor handle the reply for this patient
            // context.
            ret.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON, ProviderBlobPhotoResponse.class, context));
            // noPrimary is sent as IsExternal; the image loader passes the organization's
            // isExternal flag here and always passes true for UseBlobResourceTicket.
            ret.addParameter("SerID", providerId);
            ret.addParameter("OrganizationID", serviceName);
            ret.addParameter("IsExternal", noPrimary);
            ret.addParameter("IsSerIdEncrypted", isProviderIdEncrypted);
            ret.addParameter("UseBlobResourceTicket", isOauthTokenAvailable);
            // Returned unrun; nothing is sent until the caller calls run.
            return ret;
        }
    }
}
