/*
 * Builds configured web-service objects that fetch a patient's visit guide as JSON, and hands them
 * out through a lazily created shared provider instance. Both builder methods follow the same
 * path. They pick a base URL from the patient, then the user, then the global URL provider, and
 * append a version suffix and the patient-index path. They then set the user agent, authorization,
 * headers and processors from the patient context, and add request parameters. The returned
 * service is only configured here; nothing in these methods sends it.
 */
package epic.mychart.android.library.appointments.Services;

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

/**
 * A class to provide access to a {@link VisitGuideService}.
 */
public class VisitGuideServiceProvider {
    /**
     * The private instance available from this provider.
     */
    private static VisitGuideService instance;

    /**
     * Getter to access the VisitGuideService instance. Checks if it is <code>null</code>, and if so
     * instantiates it to be {@link DefaultVisitGuideService}. Returns a {@link VisitGuideService} in
     * all cases.
     *
     * @return An instance of {@link VisitGuideService}.
     */
    public static VisitGuideService getInstance() {
        // The default implementation is created only on the first call, while the field is still
        // null; later calls return that same object.
        if (instance == null) {
            instance = new DefaultVisitGuideService();
        }

        return instance;
    }

    /**
     * The default {@link VisitGuideService} implementation.
     */
    private static class DefaultVisitGuideService implements VisitGuideService {
        /**
         * A null context is accepted because every context access below is guarded. It yields a
         * service with the global base URL, the literal placeholder left in the path, no
         * authorization and none of the context headers.
         */
        @Override
        public IWebService createVisitGuideService(PatientContext context, boolean useBlobResourceTicket) {
            IWebService visitGuideWebService = new WebService<GetVisitGuideResponse>(false);

            String visitGuideUrl = null;

            // The base URL lookup goes patient first, then user. Each later source is consulted
            // only while the URL is still null or empty.
            if (context != null) {
                if (context.getPatient() != null) {
                    visitGuideUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(visitGuideUrl) && context.getUser() != null) {
                    visitGuideUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // The global provider is the last fallback, used when the context is null or neither
            // the patient nor the user supplies a non-empty URL.
            if (StringUtils.isNullOrEmpty(visitGuideUrl)) {
                visitGuideUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The whole base URL plus suffix becomes the builder's encoded path, and no scheme or
            // authority is set on the builder. The built string is therefore that text with the
            // relative path appended after a slash: a base B with patient index 3 gives
            // B_2017/3/visits/guide.
            Uri.Builder uriBuilder = new Uri.Builder();
            //Specify the version of the service that we are using.
            uriBuilder.encodedPath(visitGuideUrl + "_2017");

            String path = "{PatientIndex}/visits/guide";
            // Only a patient implementing IPEPatientIndex fills the placeholder; otherwise the
            // literal {PatientIndex} text stays in the path, because appendEncodedPath does not
            // escape it. The + "" turns the index into its string form.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patientIndex = (IPEPatientIndex)context.getPatient();

                path = path.replace("{PatientIndex}", patientIndex.getPatientIndex() + "");
            }

            uriBuilder.appendEncodedPath(path);

            visitGuideWebService.setUrl(uriBuilder.build().toString());
            visitGuideWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // The token scheme comes from the application component. Without the component, the
            // legacy prefix and legacy ticket are used. With it, the component's prefix is used,
            // and any prefix other than the legacy literal switches the token type to OAuth2. The
            // prefix is concatenated directly with the token, so the legacy literal carries the
            // separating space.
            IApplicationComponentAPI appServiceAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            if (appServiceAPI != null) {
                authHeaderPrefix = appServiceAPI.getTokenType().getAuthHeaderPrefix();
                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            // The authorization value is set only when a user exists to supply the token;
            // otherwise the service carries no authorization.
            if (context != null && context.getUser() != null) {
                visitGuideWebService.setAuthorization(authHeaderPrefix + context.getUser().getToken(tokenType));
            }

            if (context != null) {
                if (context.getUser() != null) {
                    visitGuideWebService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    visitGuideWebService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

                    // The cookie header is added only for a non-empty session-affinity value, so
                    // an absent value never produces an empty cookie header.
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        visitGuideWebService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                if (context.getOrganization() != null) {
                    visitGuideWebService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            // Requests here use the Get format, while the CSN variant uses JSON; responses are
            // parsed as JSON into GetVisitGuideResponse with the context.
            visitGuideWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            visitGuideWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetVisitGuideResponse.class, context));

            //Adding the parameter for whether we should request a BlobResourceTicket for the resource URLs.
            visitGuideWebService.addParameter("useBlobResourceTicket", useBlobResourceTicket);

            return visitGuideWebService;
        }

        /**
         * Same construction as createVisitGuideService, with three differences: the version suffix
         * is _2025, the request processor uses the JSON format, and the parameters are named
         * UseBlobResourceTicket and Csn.
         */
        @Override
        public IWebService createVisitGuideServiceWithCsn(PatientContext context, boolean useBlobResourceTicket, String csn) {
            IWebService visitGuideWebService = new WebService<GetVisitGuideResponse>(false);

            String visitGuideUrl = null;

            if (context != null) {
                if (context.getPatient() != null) {
                    visitGuideUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(visitGuideUrl) && context.getUser() != null) {
                    visitGuideUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(visitGuideUrl)) {
                visitGuideUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            Uri.Builder uriBuilder = new Uri.Builder();
            //Specify the version of the service that we are using.
            uriBuilder.encodedPath(visitGuideUrl + "_2025");

            String path = "{PatientIndex}/visits/guide";
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patientIndex = (IPEPatientIndex)context.getPatient();

                path = path.replace("{PatientIndex}", patientIndex.getPatientIndex() + "");
            }

            uriBuilder.appendEncodedPath(path);

            visitGuideWebService.setUrl(uriBuilder.build().toString());
            visitGuideWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appServiceAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String authHeaderPrefix = "MyChart ";

            if (appServiceAPI != null) {
                authHeaderPrefix = appServiceAPI.getTokenType().getAuthHeaderPrefix();
                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }
            if (context != null && context.getUser() != null) {
                visitGuideWebService.setAuthorization(authHeaderPrefix + context.getUser().getToken(tokenType));
            }

            if (context != null) {
                if (context.getUser() != null) {
                    visitGuideWebService.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    visitGuideWebService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());

                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        visitGuideWebService.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                if (context.getOrganization() != null) {
                    visitGuideWebService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            visitGuideWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            visitGuideWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetVisitGuideResponse.class, context));

            // This parameter name starts with an uppercase letter, while createVisitGuideService
            // adds useBlobResourceTicket.
            visitGuideWebService.addParameter("UseBlobResourceTicket", useBlobResourceTicket);
            // The csn argument is added unchanged, with no null or empty check here.
            visitGuideWebService.addParameter("Csn", csn);

            return visitGuideWebService;
        }
    }
}
