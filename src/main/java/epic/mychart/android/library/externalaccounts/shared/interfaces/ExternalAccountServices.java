/*
 * Builds the external account web service requests: account info, link and unlink. Callers get the
 * factory through getInstance, which creates the default implementation lazily and keeps it in a
 * static field. Each method builds its request the same way. It resolves a base URL from the
 * patient, then the user, then the global provider, and appends a versioned path for the patient
 * index. It then adds the authorization, locale, device, cookie and website headers, sets JSON
 * request and response processors, and adds the method's own parameters. The configured request is
 * returned to the caller, and none of these methods sends it.
 */
package epic.mychart.android.library.externalaccounts.shared.interfaces;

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

import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;

/**
 * The entry point for retrieving web services related to external accounts.
 */

public class ExternalAccountServices {
    /**
     * Created on the first getInstance call and then shared by every later caller.
     */
    private static ExternalAccountRequestFactory instance;

    /**
     * Retrieves a singleton instance of an ExternalAccountRequestFactory.
     */
    public static ExternalAccountRequestFactory getInstance() {
        // The null check means one default factory is built and reused from then on.
        if (instance == null) {
            instance = new DefaultExternalAccountRequestFactory();
        }
        return instance;
    }

    /**
     * The three methods differ only in the path's last segment, the response type and the
     * parameters added at the end.
     */
    private static class DefaultExternalAccountRequestFactory implements ExternalAccountRequestFactory {
        @Override
        public IWebService getExternalAccountInfo(PatientContext context, String deviceId, String linkId, String devicePlatform) {
            WebService<ExternalAccountInfoResponse> service = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            // The base URL is resolved in priority order: the patient's URL, then the user's, then
            // the global provider's. For example, if the patient's URL is empty but the user's is
            // set, the user's URL is used.
            String patientUrl = null;

            if (context != null) {
                if (context.getPatient() != null) {
                    patientUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                // The user is consulted only when the patient gave no URL, with null and empty
                // treated the same way.
                if (StringUtils.isNullOrEmpty(patientUrl) && context.getUser() != null) {
                    patientUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // This covers a null context as well as a context where neither the patient nor the
            // user supplied a URL.
            if (StringUtils.isNullOrEmpty(patientUrl)) {
                patientUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is joined directly onto the base URL with no separator, so a base ending
            // in "/Svc" becomes "/Svc_2017".
            builder.encodedPath(patientUrl + "_2017");

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                // For example, a patient index of 3 gives "3/Flowsheets/ExternalAccount/Info", and
                // appendEncodedPath inserts the slash between it and the base.
                builder.appendEncodedPath("{PatientIndex}/Flowsheets/ExternalAccount/Info".replace("{PatientIndex}", ((IPEPatientIndex) context.getPatient()).getPatientIndex() + ""));
            } else {
                // Without an indexed patient, the path keeps the literal {PatientIndex} segment.
                builder.appendEncodedPath("{PatientIndex}/Flowsheets/ExternalAccount/Info");
            }

             service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // These are the defaults when no application component API is available: the legacy
            // ticket token type with its fixed header prefix.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String prefix = "MyChart ";
            if (appApi != null) {
                prefix = appApi.getTokenType().getAuthHeaderPrefix();
                // Any prefix other than the legacy one switches the request to an OAuth2 token,
                // while the prefix itself comes from the application's token type.
                if (!prefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (context != null && context.getUser() != null) {
                // No authorization header is set when there is no context or no user.
                service.setAuthorization(prefix + context.getUser().getToken(tokenType));
            }

            if (context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    // The cookie header is added only when the session affinity cookie is
                    // non-empty.
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }

            }

            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor is typed to this method's response class and is given the
            // context.
            service.setResponseProcessor(WebProcessorProvider.<ExternalAccountInfoResponse>createResponseProcessorForContext(ResponseFormat.JSON, ExternalAccountInfoResponse.class, context));
            // Sent as request parameters, together with the link ID and platform below.
            service.addParameter("DeviceID", deviceId);
            service.addParameter("LinkID", linkId);
            service.addParameter("DevicePlatform", devicePlatform);

            return service;
        }

        @Override
        public IWebService linkDevice(PatientContext context, LinkedDevice device) {
            WebService<LinkExternalAccountResponse> service = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String patientUrl = null;

            if (context != null) {
                if (context.getPatient() != null) {
                    patientUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                // As in getExternalAccountInfo, the user's URL is used only when the patient's URL
                // is null or empty.
                if (StringUtils.isNullOrEmpty(patientUrl) && context.getUser() != null) {
                    patientUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(patientUrl)) {
                patientUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The same unseparated suffix is added to the base as in getExternalAccountInfo.
            builder.encodedPath(patientUrl + "_2017");

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                // The patient index replaces the placeholder only for patients that implement
                // IPEPatientIndex.
                builder.appendEncodedPath("{PatientIndex}/Flowsheets/ExternalAccount/Link".replace("{PatientIndex}", ((IPEPatientIndex) context.getPatient()).getPatientIndex() + ""));
            } else {
                builder.appendEncodedPath("{PatientIndex}/Flowsheets/ExternalAccount/Link");
            }

            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String prefix = "MyChart ";
            if (appApi != null) {
                prefix = appApi.getTokenType().getAuthHeaderPrefix();
                // The prefix check works the same way as in getExternalAccountInfo: any non-legacy
                // prefix selects OAuth2.
                if (!prefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (context != null && context.getUser() != null) {
                service.setAuthorization(prefix + context.getUser().getToken(tokenType));
            }

            if (context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                // The website header depends only on the organization, so it can be sent even
                // without a user.
                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }

            }

            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.<LinkExternalAccountResponse>createResponseProcessorForContext(ResponseFormat.JSON, LinkExternalAccountResponse.class, context));
            // The device is passed as a single parameter and serialized by the JSON request
            // processor.
            service.addParameter("Device", device);

            return service;
        }

        @Override
        public IWebService unlinkDevice(PatientContext context, String deviceId, String devicePlatform) {
            WebService<ExternalAccountResponse> service = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String patientUrl = null;

            if (context != null) {
                if (context.getPatient() != null) {
                    patientUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                // The same patient, then user, then global fallback order applies as in the other
                // two methods.
                if (StringUtils.isNullOrEmpty(patientUrl) && context.getUser() != null) {
                    patientUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(patientUrl)) {
                patientUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(patientUrl + "_2017");

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                // Ends in Unlink and uses the same index substitution as the other two paths.
                builder.appendEncodedPath("{PatientIndex}/Flowsheets/ExternalAccount/Unlink".replace("{PatientIndex}", ((IPEPatientIndex) context.getPatient()).getPatientIndex() + ""));
            } else {
                builder.appendEncodedPath("{PatientIndex}/Flowsheets/ExternalAccount/Unlink");
            }

            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String prefix = "MyChart ";
            if (appApi != null) {
                prefix = appApi.getTokenType().getAuthHeaderPrefix();
                // The same legacy-versus-OAuth2 decision is made as in the other methods.
                if (!prefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            if (context != null && context.getUser() != null) {
                service.setAuthorization(prefix + context.getUser().getToken(tokenType));
            }

            if (context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    // The cookie header is again added only when the session affinity cookie is
                    // non-empty.
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }

            }

            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Parsed as the general ExternalAccountResponse rather than one of the info or link
            // response types.
            service.setResponseProcessor(WebProcessorProvider.<ExternalAccountResponse>createResponseProcessorForContext(ResponseFormat.JSON, ExternalAccountResponse.class, context));
            service.addParameter("DeviceID", deviceId);
            service.addParameter("DevicePlatform", devicePlatform);

            return service;
        }
    }
}
