/*
 * Builds request objects for three server routes: a URL lookup, a login-token lookup, and a
 * user-only login-token lookup, all sent through one shared, lazily created
 * IWebSessionWebServiceAPI. Each builder method assembles an IWebService but does not send it. It
 * resolves a base path from the most specific context that has one, falling back to UrlProvider,
 * and then appends a version suffix and a route segment. It then picks the authorization prefix
 * and token type from the application component and adds the locale, device, cookie and website
 * headers. Last, it attaches a JSON request processor and a typed response processor bound to the
 * context, plus the id, the end flag and the request parameters. The methods share no state beyond
 * the singleton, and each call returns a new object.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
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

import java.util.List;

/**
 * Hands out one IWebSessionWebServiceAPI instance. The implementing class is private, so callers
 * see only the interface, and every builder works with local variables only, so sharing the
 * instance carries no per-request state between calls.
 */
public class GeneratedWebSessionWebServiceAPI {

    /**
     * The shared instance of the WebServiceAPI.
     */
    private static IWebSessionWebServiceAPI webSessionWebServiceAPI;

    /**
     * Get-only property for the shared instance of the WebServiceAPI.
     * @return The WebServiceAPI.
     */
    public static IWebSessionWebServiceAPI getWebSessionWebServiceAPI() {
        // The instance is created on the first call and reused for every later call. Nothing here
        // resets the field, so the same object lives for the rest of the process.
        if(webSessionWebServiceAPI == null){
            webSessionWebServiceAPI = new WebSessionWebServiceAPIImpl();
        }
        return webSessionWebServiceAPI;
    }

    /**
     * WebServiceAPI is a class that implements the WebService setup calls that happen elsewhere in the application.
     */
    private static class WebSessionWebServiceAPIImpl implements IWebSessionWebServiceAPI
    {

        /***
         * Gets a fully constructed IWebService.
         * @param patient The PatientContext to retrieve any patient-related session data from.
         * @param id The request identifier.
         * @param shouldEnd A value indicating whether the session should end after this call.
         * @param mode The mode, or called pages.
         * @param applicationName The application name or brand.
         * @param access The data access ID.
         * @param parameters The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getPatientWebService(PatientContext patient, String id, boolean shouldEnd, String mode, String applicationName, String access, List parameters)
        {
            // A new WebService is built on every call, so each caller owns its returned request
            // and can change it without affecting requests built earlier or later.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            // Stays null until one of the contexts below supplies a non-empty value. Only then
            // does the global default apply.
            String interconnectPath = null;

            // Lookup order is the patient's own URL, then the user's, then the global one. A null
            // context skips straight to the global default.
            if (patient != null) {

                if (patient.getPatient() != null) {
                    interconnectPath = patient.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                // isNullOrEmpty rather than a null check: an empty string from the patient also
                // falls through to the user's URL instead of producing an empty base path.
                if (StringUtils.isNullOrEmpty(interconnectPath) && patient.getUser() != null) {
                    interconnectPath = patient.getUser().getWebServiceUrl(UrlType.Interconnect);
                }

            }

            // Reached when there is no patient context, or when neither the patient nor the user
            // yields a non-empty value. The process-wide Interconnect URL from UrlProvider is then
            // the base.
            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is glued onto the base string rather than added as its own segment: a
            // base of "/svc" becomes "/svc_2018". Because encodedPath takes the value as already
            // encoded, any characters in the stored URL are used unchanged.
            builder.encodedPath(interconnectPath + "_2018");

            // appendEncodedPath adds a separator before the segment, so "/svc_2018" becomes
            // "/svc_2018/GetMyChartUrl". This route has no patient-index segment.
            builder.appendEncodedPath("GetMyChartUrl");

            // No scheme or authority is set on the builder, so the string is the stored base value
            // plus the suffix and segment. Whatever host part the base holds is carried inside it.
            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // The application component may be absent. In that case the two defaults below stay in
            // force, and the request uses the legacy ticket prefix and token type.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            // Default prefix and token type, used unchanged unless the application component
            // reports a different prefix. The trailing space separates the prefix from the token
            // in the header.
            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if(applicationComponentAPI != null) {
                // The prefix is taken as the token type reports it. The comparison below is an
                // exact string match, trailing space included, so a prefix differing only in case
                // or spacing counts as different.
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                // Any prefix other than the default switches the token lookup to OAuth2, while the
                // reported prefix is still what goes into the header. For example, a component
                // whose prefix equals the default keeps the legacy ticket; any other prefix pairs
                // that prefix with the user's OAuth2 token.
                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            if (patient != null && patient.getUser() != null) {
                // The header value is prefix plus token with nothing in between. With no user, no
                // Authorization value is set on the request at all.
                result.setAuthorization(authorizationPrefix + patient.getUser().getToken(authorizationTokenType));
            }

            if (patient != null) {
                if (patient.getUser() != null) {
                    // The locale and device-ID headers come only from the user. Without a user
                    // both are omitted, while the website header below may still be added.
                    result.addHeader("X-Epic-Locale", patient.getUser().getCommandLocaleString());
                    result.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceID());

                    // The affinity cookie is sent only when non-empty, so requests without one
                    // carry no Cookie header.
                    if (!StringUtils.isNullOrEmpty(patient.getUser().getSessionAffinityCookie())) {
                        result.addHeader("Cookie", patient.getUser().getSessionAffinityCookie());
                    }
                }

                // The organization check is independent of the user check: a context with an
                // organization but no user still sends the website name.
                if (patient.getOrganization() != null) {
                    result.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());
                }
            }

            // The request body is serialized as JSON, matching the JSON response processor below.
            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // The response is parsed into the URL response type and the processor receives the
            // patient context, so response handling can use the same session data the request was
            // built from.
            result.setResponseProcessor(WebProcessorProvider.<GetMyChartUrlResponse>createResponseProcessorForContext(ResponseFormat.JSON, GetMyChartUrlResponse.class, patient));

            // The id and end-of-session flag are stored as given; this builder does not interpret
            // them.
            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            // The caller's applicationName is sent under the WebsiteName key, separate from the
            // organization's website header set above.
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("Access", access);
            // The list is passed through as one parameter value. Null or empty lists are stored as
            // they are.
            result.addParameter("Parameters", parameters);

            return result;
        }
        /***
         * Gets a fully constructed IWebService.
         * @param patient The PatientContext to retrieve any patient-related session data from.
         * @param id The request identifier.
         * @param shouldEnd A value indicating whether the session should end after this call.
         * @param mode The mode, or called pages.
         * @param parameters The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */

        @Override
        public IWebService getPatientWebServiceWithOptions(PatientContext patient, String id, boolean shouldEnd, String mode, List parameters, String access, String webSiteName, boolean isExternal, String orgid, Boolean usePayerWebsite)
        {
            // Same assembly as getPatientWebService, but for the login-token route. It differs in
            // the version suffix, in a path carrying the patient index, in the response type, and
            // in the extra option parameters added at the end.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // Same patient-then-user-then-global lookup as in the other patient builders. A null
            // patient goes straight to the global default.
            if (patient != null) {

                if (patient.getPatient() != null) {
                    interconnectPath = patient.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && patient.getUser() != null) {
                    interconnectPath = patient.getUser().getWebServiceUrl(UrlType.Interconnect);
                }

            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // This route uses the "_2015" suffix, so a base of "/svc" becomes "/svc_2015" before
            // the index segment is added.
            builder.encodedPath(interconnectPath + "_2015");
            // Template for the route segment. The placeholder is replaced with the patient index
            // when one can be read, turning it into a path such as "42/GetMyChartLoginToken" for
            // index 42.
            String encodedPath = "{PatientIndex}/GetMyChartLoginToken";

            if(patient != null){
                // The index is read only from patients that implement IPEPatientIndex. The
                // instanceof test also covers a null patient, since null is never an instance.
                if (patient.getPatient() instanceof IPEPatientIndex) {
                    // Concatenating with "" turns the index into its decimal text before it
                    // replaces the placeholder.
                    encodedPath = encodedPath.replace("{PatientIndex}", ((IPEPatientIndex) patient.getPatient()).getPatientIndex() + "");
                }
            }

            // Appended with a separator, giving for example "/svc_2015/42/GetMyChartLoginToken"
            // for base "/svc" and index 42.
            builder.appendEncodedPath(encodedPath);

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Same prefix and token-type selection as the other builders: the default pair unless
            // the component reports a different prefix, which selects OAuth2.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if(applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // As in getPatientWebService, the token comes only from the user, so a patient context
            // without a user gets no Authorization value.
            if (patient != null && patient.getUser() != null) {
                result.setAuthorization(authorizationPrefix + patient.getUser().getToken(authorizationTokenType));
            }

            if (patient != null) {
                if (patient.getUser() != null) {
                    result.addHeader("X-Epic-Locale", patient.getUser().getCommandLocaleString());
                    result.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceID());

                    if (!StringUtils.isNullOrEmpty(patient.getUser().getSessionAffinityCookie())) {
                        result.addHeader("Cookie", patient.getUser().getSessionAffinityCookie());
                    }
                }

                if (patient.getOrganization() != null) {
                    result.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());
                }
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // This route returns login-token data, so the processor is typed to
            // GetLoginTokenResponse instead of the URL response type, and it is still bound to the
            // patient context.
            result.setResponseProcessor(WebProcessorProvider.<GetLoginTokenResponse>createResponseProcessorForContext(ResponseFormat.JSON, GetLoginTokenResponse.class, patient));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            result.addParameter("Parameters", parameters);
            result.addParameter("Access", access);
            result.addParameter("WebsiteName", webSiteName);
            // isExternal is a primitive and is boxed when added. usePayerWebsite is a Boolean
            // object and is passed on as given, including null.
            result.addParameter("IsExternal", isExternal);
            result.addParameter("OrgID", orgid);
            result.addParameter("UsePayerWebsite", usePayerWebsite);

            return result;
        }

        /**
         * Builds the login-token request for an encounter. It shares the suffix, the index path
         * and the option parameters with getPatientWebServiceWithOptions, but takes the URL,
         * token, headers and index from the encounter context.
         */
        @Override
        public IWebService getEncounterWebServiceWithOptions(EncounterContext encounter, String id, boolean shouldEnd, String mode, List parameters, String access, String webSiteName, boolean isExternal, String orgid, Boolean usePayerWebsite)
        {
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // These null checks guard only the choice of URL. The authorization step below reads
            // the encounter with no check, so this method needs a non-null encounter.
            if (encounter != null) {

                // Lookup order has three levels here: the encounter's own URL, then its patient's,
                // then its user's, each tried only if the previous one gave null or empty.
                if (encounter.getEncounter() != null) {
                    interconnectPath = encounter.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && encounter.getPatient() != null) {
                    interconnectPath = encounter.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && encounter.getUser() != null) {
                    interconnectPath = encounter.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // Same "_2015" suffix as the patient login-token builder.
            builder.encodedPath(interconnectPath + "_2015");
            String encodedPath = "{PatientIndex}/GetMyChartLoginToken";

            if(encounter != null){
                // The index comes from the encounter's patient. The encounter object itself is
                // used only for the URL, not for the index.
                if (encounter.getPatient() instanceof IPEPatientIndex) {
                    encodedPath = encodedPath.replace("{PatientIndex}", ((IPEPatientIndex) encounter.getPatient()).getPatientIndex() + "");
                }
            }

            builder.appendEncodedPath(encodedPath);

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Same prefix and token-type choice as the other builders. The chosen token type
            // applies only to the user token below; the patient token ignores it.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if(applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // The patient token is always requested as a legacy ticket; the user token falls back to the configured type.
            String patientToken = encounter.getPatient() != null ? encounter.getPatient().getToken(TokenType.MyChartLegacyTicket) : null;
            // A non-empty patient token wins even when a user exists. Only when the patient token
            // is null or empty and a user is present is the user's token used. Unlike the patient
            // and user builders, this line always sets an Authorization value.
            result.setAuthorization(authorizationPrefix + (StringUtils.isNullOrEmpty(patientToken) && encounter.getUser() != null ? encounter.getUser().getToken(authorizationTokenType) : patientToken));

            // Headers are read straight from the encounter's user and organization, with no outer
            // context check.
            if (encounter.getUser() != null) {
                result.addHeader("X-Epic-Locale", encounter.getUser().getCommandLocaleString());
                result.addHeader("X-Epic-DeviceID", encounter.getUser().getDeviceID());

                if (!StringUtils.isNullOrEmpty(encounter.getUser().getSessionAffinityCookie())) {
                    result.addHeader("Cookie", encounter.getUser().getSessionAffinityCookie());
                }
            }

            if (encounter.getOrganization() != null) {
                result.addHeader("X-Epic-WebsiteName", encounter.getOrganization().getWebsiteName());
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Bound to the encounter context rather than a patient context, with the same
            // login-token response type.
            result.setResponseProcessor(WebProcessorProvider.<GetLoginTokenResponse>createResponseProcessorForContext(ResponseFormat.JSON, GetLoginTokenResponse.class, encounter));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            // Same seven parameters and keys as getPatientWebServiceWithOptions, so the server
            // sees one parameter set from both builders.
            result.addParameter("Mode", mode);
            result.addParameter("Parameters", parameters);
            result.addParameter("Access", access);
            result.addParameter("WebsiteName", webSiteName);
            result.addParameter("IsExternal", isExternal);
            result.addParameter("OrgID", orgid);
            result.addParameter("UsePayerWebsite", usePayerWebsite);

            return result;
        }

        /***
         * Gets a fully constructed IWebService.
         * @param patient The PatientContext to retrieve any patient-related session data from.
         * @param id The request identifier.
         * @param shouldEnd A value indicating whether the session should end after this call.
         * @param mode The mode, or called pages.
         * @param applicationName The application name or brand.
         * @param access The data access ID.
         * @param parameters The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getPatientWebServiceForUrl(PatientContext patient, String id, boolean shouldEnd, String mode, String applicationName, String access, List parameters)
        {
            // Builds the URL request under the "_2023" suffix. Unlike getPatientWebService, the
            // path includes the patient index before the route segment.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // Same patient-then-user-then-global base lookup as the other patient builders.
            if (patient != null) {

                if (patient.getPatient() != null) {
                    interconnectPath = patient.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && patient.getUser() != null) {
                    interconnectPath = patient.getUser().getWebServiceUrl(UrlType.Interconnect);
                }

            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // With "_2023", a base of "/svc" becomes "/svc_2023", and the route below then gives
            // "/svc_2023/7/GetMyChartUrl" for index 7.
            builder.encodedPath(interconnectPath + "_2023");

            String encodedPath = "{PatientIndex}/GetMyChartUrl";

            if(patient != null){
                // The index is substituted only when the patient implements IPEPatientIndex. A
                // null patient also fails this test.
                if (patient.getPatient() instanceof IPEPatientIndex) {
                    encodedPath = encodedPath.replace("{PatientIndex}", ((IPEPatientIndex) patient.getPatient()).getPatientIndex() + "");

                }
            }

            builder.appendEncodedPath(encodedPath);

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if(applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // Authorization again comes from the user only, using the selected prefix and token
            // type.
            if (patient != null && patient.getUser() != null) {
                result.setAuthorization(authorizationPrefix + patient.getUser().getToken(authorizationTokenType));
            }

            if (patient != null) {
                if (patient.getUser() != null) {
                    result.addHeader("X-Epic-Locale", patient.getUser().getCommandLocaleString());
                    result.addHeader("X-Epic-DeviceID", patient.getUser().getDeviceID());

                    if (!StringUtils.isNullOrEmpty(patient.getUser().getSessionAffinityCookie())) {
                        result.addHeader("Cookie", patient.getUser().getSessionAffinityCookie());
                    }
                }

                if (patient.getOrganization() != null) {
                    result.addHeader("X-Epic-WebsiteName", patient.getOrganization().getWebsiteName());
                }
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Same URL response type as getPatientWebService, bound to the patient context.
            result.setResponseProcessor(WebProcessorProvider.<GetMyChartUrlResponse>createResponseProcessorForContext(ResponseFormat.JSON, GetMyChartUrlResponse.class, patient));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            // Same four parameters and keys as getPatientWebService; only the route path differs.
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("Access", access);
            result.addParameter("Parameters", parameters);

            return result;
        }

        /***
         * Gets a fully constructed IWebService.
         * @param encounter The EncounterContext to retrieve any session data from.
         * @param id The request identifier.
         * @param shouldEnd A value indicating whether the session should end after this call.
         * @param mode The mode, or called pages.
         * @param applicationName The application name or brand.
         * @param access The data access ID.
         * @param parameters The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getEncounterWebService(EncounterContext encounter, String id, boolean shouldEnd, String mode, String applicationName, String access, List parameters)
        {
            // Builds the URL request for an encounter under "_2018", with a fixed route segment
            // and no patient index in the path.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // As in the other encounter builders, the checks here only pick the URL. The
            // authorization step reads the encounter directly, so a null encounter throws there.
            if (encounter != null) {

                // Tries the encounter's URL first, then the patient's, then the user's, before the
                // global default below.
                if (encounter.getEncounter() != null) {
                    interconnectPath = encounter.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && encounter.getPatient() != null) {
                    interconnectPath = encounter.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && encounter.getUser() != null) {
                    interconnectPath = encounter.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is joined directly to the base string, as in getPatientWebService, giving
            // a path such as "/svc_2018/GetMyChartUrl".
            builder.encodedPath(interconnectPath + "_2018");

            builder.appendEncodedPath("GetMyChartUrl");

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Same component lookup and default pair; the selected token type is used only if the
            // user token is needed below.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if(applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // The patient token is always requested as a legacy ticket; the user token falls back to the configured type.
            String patientToken = encounter.getPatient() != null ? encounter.getPatient().getToken(TokenType.MyChartLegacyTicket) : null;
            // Same precedence as the other encounter builders: the encounter's patient token when
            // non-empty, otherwise the user's token if a user exists.
            result.setAuthorization(authorizationPrefix + (StringUtils.isNullOrEmpty(patientToken) && encounter.getUser() != null ? encounter.getUser().getToken(authorizationTokenType) : patientToken));

            if (encounter.getUser() != null) {
                result.addHeader("X-Epic-Locale", encounter.getUser().getCommandLocaleString());
                result.addHeader("X-Epic-DeviceID", encounter.getUser().getDeviceID());

                if (!StringUtils.isNullOrEmpty(encounter.getUser().getSessionAffinityCookie())) {
                    result.addHeader("Cookie", encounter.getUser().getSessionAffinityCookie());
                }
            }

            if (encounter.getOrganization() != null) {
                result.addHeader("X-Epic-WebsiteName", encounter.getOrganization().getWebsiteName());
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // The URL response type is bound to the encounter context.
            result.setResponseProcessor(WebProcessorProvider.<GetMyChartUrlResponse>createResponseProcessorForContext(ResponseFormat.JSON, GetMyChartUrlResponse.class, encounter));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            // Parameter keys match getPatientWebService, so the encounter and patient variants
            // send the same shape.
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("Access", access);
            result.addParameter("Parameters", parameters);

            return result;
        }

        /***
         * Gets a fully constructed IWebService.
         * @param encounter The EncounterContext to retrieve any session data from.
         * @param id The request identifier.
         * @param shouldEnd A value indicating whether the session should end after this call.
         * @param mode The mode, or called pages.
         * @param applicationName The application name or brand.
         * @param access The data access ID.
         * @param parameters The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getEncounterWebServiceForUrl(EncounterContext encounter, String id, boolean shouldEnd, String mode, String applicationName, String access, List parameters)
        {
            // Builds the URL request for an encounter under "_2023", with the patient index in the
            // path, mirroring getPatientWebServiceForUrl.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // The URL lookup tolerates a missing encounter, patient or user. The authorization
            // step further down needs the encounter, because it reads it directly.
            if (encounter != null) {

                // The encounter's own URL takes priority; the patient's and user's URLs are
                // fallbacks, in that order.
                if (encounter.getEncounter() != null) {
                    interconnectPath = encounter.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && encounter.getPatient() != null) {
                    interconnectPath = encounter.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(interconnectPath) && encounter.getUser() != null) {
                    interconnectPath = encounter.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // A base of "/svc" becomes "/svc_2023". The index segment is added next when one is
            // found.
            builder.encodedPath(interconnectPath + "_2023");

            String encodedPath = "{PatientIndex}/GetMyChartUrl";

            if(encounter != null){
                if (encounter.getPatient() instanceof IPEPatientIndex) {
                    // The index is read from the encounter's patient, and only when that patient
                    // implements IPEPatientIndex.
                    encodedPath = encodedPath.replace("{PatientIndex}", ((IPEPatientIndex) encounter.getPatient()).getPatientIndex() + "");

                }
            }

            builder.appendEncodedPath(encodedPath);

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Same component-driven prefix and token-type choice as every other builder here.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if(applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // The patient token is always requested as a legacy ticket; the user token falls back to the configured type.
            String patientToken = encounter.getPatient() != null ? encounter.getPatient().getToken(TokenType.MyChartLegacyTicket) : null;
            // A non-empty patient token takes precedence; the user's token of the selected type is
            // the fallback when one is needed.
            result.setAuthorization(authorizationPrefix + (StringUtils.isNullOrEmpty(patientToken) && encounter.getUser() != null ? encounter.getUser().getToken(authorizationTokenType) : patientToken));

            if (encounter.getUser() != null) {
                result.addHeader("X-Epic-Locale", encounter.getUser().getCommandLocaleString());
                result.addHeader("X-Epic-DeviceID", encounter.getUser().getDeviceID());

                if (!StringUtils.isNullOrEmpty(encounter.getUser().getSessionAffinityCookie())) {
                    result.addHeader("Cookie", encounter.getUser().getSessionAffinityCookie());
                }
            }

            if (encounter.getOrganization() != null) {
                result.addHeader("X-Epic-WebsiteName", encounter.getOrganization().getWebsiteName());
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Same URL response type, with the encounter passed as the processor's context.
            result.setResponseProcessor(WebProcessorProvider.<GetMyChartUrlResponse>createResponseProcessorForContext(ResponseFormat.JSON, GetMyChartUrlResponse.class, encounter));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("Access", access);
            result.addParameter("Parameters", parameters);

            return result;
        }

        /**
         * Gets a fully constructed IWebService.
         *
         * @param user          The UserContext to retrieve any session data from.
         * @param id            The request identifier.
         * @param shouldEnd     A value indicating whether the session should end after this call.
         * @param mode          The mode, or called pages.
         * @param applicationName The application name or brand.
         * @param access The data access ID.
         * @param parameters    The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getUserWebService(UserContext user, String id, boolean shouldEnd, String mode,
            String applicationName, String access, List parameters) {
            // Builds the URL request for a user context under "_2023". It resolves the patient
            // index when the context is also a PatientContext and otherwise falls back to -1.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // Only the user's URL is consulted; a UserContext is not asked for a patient or
            // encounter URL here, even when it is a PatientContext.
            if (user != null) {
                // interconnectPath is still null at this point, so the isNullOrEmpty test always
                // passes and only the user check decides.
                if (StringUtils.isNullOrEmpty(interconnectPath) && user.getUser() != null) {
                    interconnectPath = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // A base of "/svc" becomes "/svc_2023".
            builder.encodedPath(interconnectPath + "_2023");

            String encodedPath = "{PatientIndex}/GetMyChartUrl";

            if (user != null) {
                // The index is used only when the context is a PatientContext whose patient
                // implements IPEPatientIndex. Other user contexts keep the placeholder for the
                // next step.
                if (user instanceof PatientContext && ((PatientContext) user).getPatient() instanceof IPEPatientIndex) {
                    encodedPath = encodedPath
                        .replace("{PatientIndex}", ((IPEPatientIndex) ((PatientContext) user).getPatient()).getPatientIndex() + "");
                }
            }

            // If the placeholder is still present, it becomes "-1". A plain UserContext therefore
            // gets "/svc_2023/-1/GetMyChartUrl", while a patient context with index 7 gets
            // "/svc_2023/7/GetMyChartUrl". After a substitution this replace finds nothing and
            // changes nothing.
            builder.appendEncodedPath(encodedPath.replace("{PatientIndex}", -1 + ""));

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Same application-component lookup; without a component the default prefix and legacy
            // ticket are used.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider
                .getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if (applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // The token comes from the context's user; a null context or user means no
            // Authorization value is set.
            if (user != null && user.getUser() != null) {
                result.setAuthorization(authorizationPrefix + user.getUser().getToken(authorizationTokenType));
            }

            if (user != null) {
                if (user.getUser() != null) {
                    result.addHeader("X-Epic-Locale", user.getUser().getCommandLocaleString());
                    result.addHeader("X-Epic-DeviceID", user.getUser().getDeviceID());

                    if (!StringUtils.isNullOrEmpty(user.getUser().getSessionAffinityCookie())) {
                        result.addHeader("Cookie", user.getUser().getSessionAffinityCookie());
                    }
                }

                // The organization is read from the user context directly and is checked
                // separately from the user.
                if (user.getOrganization() != null) {
                    result.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());
                }
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // The URL response processor is bound to the user context passed in.
            result.setResponseProcessor(WebProcessorProvider.<GetMyChartUrlResponse>createResponseProcessorForContext(
                ResponseFormat.JSON, GetMyChartUrlResponse.class, user));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            // applicationName goes under WebsiteName, as in the patient and encounter URL
            // builders.
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("Access", access);
            result.addParameter("Parameters", parameters);

            return result;
        }

        /**
         * Gets a fully constructed IWebService.
         *
         * @param user          The UserContext to retrieve any session data from.
         * @param id            The request identifier.
         * @param shouldEnd     A value indicating whether the session should end after this call.
         * @param mode          The mode, or called pages.
         * @param applicationName The application name or brand.
         * @param access The data access ID.
         * @param parameters    The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getUserWebServiceForUrl(UserContext user, String id, boolean shouldEnd, String mode,
            String applicationName, String access, List parameters) {
            // Builds the URL request for a user context under "_2018", with a fixed route segment
            // and no patient-index handling, even when the context is a PatientContext.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // Base lookup considers only the user's URL before falling back to the global default.
            if (user != null) {
                if (StringUtils.isNullOrEmpty(interconnectPath) && user.getUser() != null) {
                    interconnectPath = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // Gives a path such as "/svc_2018/GetMyChartUrl" once the segment below is appended.
            builder.encodedPath(interconnectPath + "_2018");

            builder.appendEncodedPath("GetMyChartUrl");

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Prefix and token type are chosen exactly as in the other builders.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider
                .getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if (applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // Without a user the request carries no Authorization value.
            if (user != null && user.getUser() != null) {
                result.setAuthorization(authorizationPrefix + user.getUser().getToken(authorizationTokenType));
            }

            if (user != null) {
                if (user.getUser() != null) {
                    result.addHeader("X-Epic-Locale", user.getUser().getCommandLocaleString());
                    result.addHeader("X-Epic-DeviceID", user.getUser().getDeviceID());

                    if (!StringUtils.isNullOrEmpty(user.getUser().getSessionAffinityCookie())) {
                        result.addHeader("Cookie", user.getUser().getSessionAffinityCookie());
                    }
                }

                // The website header depends only on the organization being present.
                if (user.getOrganization() != null) {
                    result.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());
                }
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // The URL response type is bound to the user context.
            result.setResponseProcessor(WebProcessorProvider.<GetMyChartUrlResponse>createResponseProcessorForContext(
                ResponseFormat.JSON, GetMyChartUrlResponse.class, user));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            result.addParameter("Mode", mode);
            // Same four parameters as getUserWebService; only the suffix and path differ.
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("Access", access);
            result.addParameter("Parameters", parameters);

            return result;
        }

        /**
         * Gets a fully constructed IWebService.
         *
         * @param user          The UserContext to retrieve any session data from.
         * @param id            The request identifier.
         * @param shouldEnd     A value indicating whether the session should end after this call.
         * @param mode          The mode, or called pages.
         * @param parameters    The set of parameters for this web service call, if applicable.
         * @return The constructed IWebService.
         */
        @Override
        public IWebService getUserWebServiceWithOptions(UserContext user, String id, boolean shouldEnd, String mode,
            List parameters, String access, String applicationName, boolean isExternal, String orgId, Boolean usePayerWebsite) {
            // Builds the user login-token request on its own route under "_2018", with no patient
            // index. It carries the same option parameters as the patient and encounter
            // login-token builders.
            IWebService result = new WebService<Void>(false);

            Uri.Builder builder = new Uri.Builder();

            String interconnectPath = null;

            // Base lookup uses only the user's URL and then the global default.
            if (user != null) {
                if (StringUtils.isNullOrEmpty(interconnectPath) && user.getUser() != null) {
                    interconnectPath = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(interconnectPath)) {
                interconnectPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            builder.encodedPath(interconnectPath + "_2018");

            // A fixed segment with no placeholder, giving for example
            // "/svc_2018/GetMyChartLoginTokenForNpp".
            builder.appendEncodedPath("GetMyChartLoginTokenForNpp");

            result.setUrl(builder.build().toString());

            result.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Same component-driven prefix and token type as the other builders.
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider
                .getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authorizationPrefix = "MyChart ";
            TokenType authorizationTokenType = TokenType.MyChartLegacyTicket;

            if (applicationComponentAPI != null) {
                authorizationPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authorizationPrefix.equals("MyChart ")) {
                    authorizationTokenType = TokenType.OAuth2;
                }
            }

            // The token comes only from the user, with the selected token type.
            if (user != null && user.getUser() != null) {
                result.setAuthorization(authorizationPrefix + user.getUser().getToken(authorizationTokenType));
            }

            if (user != null) {
                if (user.getUser() != null) {
                    result.addHeader("X-Epic-Locale", user.getUser().getCommandLocaleString());
                    result.addHeader("X-Epic-DeviceID", user.getUser().getDeviceID());

                    if (!StringUtils.isNullOrEmpty(user.getUser().getSessionAffinityCookie())) {
                        result.addHeader("Cookie", user.getUser().getSessionAffinityCookie());
                    }
                }

                if (user.getOrganization() != null) {
                    result.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());
                }
            }

            result.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Uses the login-token response type, matching the other login-token builders, and is
            // bound to the user context.
            result.setResponseProcessor(WebProcessorProvider.<GetLoginTokenResponse>createResponseProcessorForContext(
                ResponseFormat.JSON, GetLoginTokenResponse.class, user));

            result.setId(id);
            result.setShouldEnd(shouldEnd);
            // Same seven keys as the patient and encounter login-token builders. The caller's
            // applicationName is sent under WebsiteName, and usePayerWebsite is passed on as
            // given, including null.
            result.addParameter("Mode", mode);
            result.addParameter("Parameters", parameters);
            result.addParameter("Access", access);
            result.addParameter("WebsiteName", applicationName);
            result.addParameter("IsExternal", isExternal);
            result.addParameter("OrgID", orgId);
            result.addParameter("UsePayerWebsite", usePayerWebsite);

            return result;
        }
    }
}
