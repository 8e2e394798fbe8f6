/*
 * Builds the web service call that fetches appointment requests for a patient context, behind one
 * shared factory that is created on first use. The base URL comes from the patient, then the user,
 * then the global UrlProvider, whichever first gives a non-empty value, and a fixed suffix and
 * request path are added after it. Authorization, locale, device, cookie and website headers come
 * from whichever parts of the context are non-null. A null context still yields a service, using
 * the global URL and no authorization or context headers.
 */
package epic.mychart.android.library.appointments;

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

import epic.mychart.android.library.appointments.Services.AppointmentRequestsResponse;

/** Service locator class for obtaining an AppointmentRequestsServiceFactory. */

public class AppointmentRequestsServiceLocator {
    /**
     * The current service factory.
     */
    private static AppointmentRequestsServiceFactory instance;

    /**
     * Get the appointment requests factory instance;
     */
    public static AppointmentRequestsServiceFactory getInstance() {
        // The factory is created on the first call and the same object is returned on every later
        // call.
        if (instance == null) {
            instance = new DefaultAppointmentRequestsService();
        }

        return instance;
    }

    /**
     * Default class for providing appointment requests service
     */
    private static class DefaultAppointmentRequestsService implements  AppointmentRequestsServiceFactory {

        @Override
        public IWebService createService(PatientContext context) {
            // Each call builds a fresh WebService, so services are not shared between callers even
            // though the factory is.
            WebService<AppointmentRequestsResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            // A patient URL is preferred; the user URL is consulted only when the patient gives
            // none or an empty one.
            if (context != null && context.getPatient() != null) {
                baseUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isNullOrEmpty(baseUrl) && context != null && context.getUser() != null) {
                baseUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
            }

            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // For example, a base path "abc" and patient index 3 give
            // "abc_2022/3/GetAppointmentRequests", because appendEncodedPath inserts the
            // separating slash.
            builder.encodedPath(baseUrl + "_2022");

            // Substitute the patient index when the patient provides one
            String appointmentRequestsPath = context != null && (context.getPatient() instanceof IPEPatientIndex)
                    ? "{PatientIndex}/GetAppointmentRequests"
                        .replace("{PatientIndex}", ((IPEPatientIndex) context.getPatient()).getPatientIndex() + "")
                    : "{PatientIndex}/GetAppointmentRequests";

            builder.appendEncodedPath(appointmentRequestsPath);

            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add authorization header
            IApplicationComponentAPI applicationComponentApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            // The default is the legacy ticket with the "MyChart " prefix; when an application
            // component API is registered its prefix is used, and any prefix other than "MyChart "
            // switches the token requested from the user to OAuth2.
            String prefix = "MyChart ";
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            if (applicationComponentApi != null) {
                prefix = applicationComponentApi.getTokenType().getAuthHeaderPrefix();
                if (!prefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            if (context != null && context.getUser() != null) {
                // The header value is the prefix followed directly by the token, so the prefix
                // carries its own trailing space.
                service.setAuthorization(prefix + context.getUser().getToken(tokenType));
            }

            // Add headers if context exists.
            if (context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

                    // Add the session affinity cookie if present
                    if (!(StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie()))) {
                        // The cookie header is added only when the user has a non-empty session
                        // affinity cookie.
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }
                if (context.getOrganization() != null) {
                    // The website name header depends only on the organization, so it is sent even
                    // when there is no user.
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // JSON responses are parsed into AppointmentRequestsResponse, and the processor also
            // receives the context, which may be null.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, AppointmentRequestsResponse.class, context));

            return service;
        }
    }
}
