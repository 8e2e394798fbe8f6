/*
 * Builds web services that request a WebUrl (an extensible link for inline education), one from an
 * encounter context and one from a patient context. Both builders follow the same steps: resolve a
 * base path from the most specific context object that has one, append a suffix and the
 * patient-index path, then set the user agent, authorization, user and organization headers, and
 * JSON request and response processors. getInstance hands out one shared implementation, and every
 * call to a builder returns a new, independent service.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.model.WebUrl;
import com.brivitra.patientengagement.core.session.EncounterContext;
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
 * A factory that provides a valid instance to the {@link IInlineEducationWebServiceAPI} interface.
 */

public class GeneratedInlineEducationWebServiceAPI {
    /**
     * Holds no fields, so the single shared instance can build any number of services, each one
     * separate from the others.
     */
    private static class InlineEducationWebServiceAPIImpl implements IInlineEducationWebServiceAPI {
        /**
         * Generate an {@link IWebService} with the parameters represented by the given {@link EncounterContext}.
         *
         * @param context An encounter context which contains the necessary information to service the returned object.
         * @return A web service with the needed parameters applied.
         */
        @Override
        public IWebService createEncounterService(EncounterContext context) {
            // The WebUrl type argument matches the WebUrl.class given to the response processor at
            // the end of this method.
            IWebService service = new WebService<WebUrl>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            // region - encodedPath

            String encodedPath = null;

            // The base path is taken from the encounter, then the patient, then the user; each
            // later source is asked only while the path is still null or empty. For example, if
            // the encounter gives "" and the patient gives a URL, the patient's URL is used.
            if (context != null) {
                if (context.getEncounter() != null) {
                    encodedPath = context.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(encodedPath) && context.getPatient() != null) {
                    encodedPath = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(encodedPath) && context.getUser() != null) {
                    encodedPath = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // The app-wide Interconnect URL is the last fallback, and it is also used when the
            // context itself is null.
            if (StringUtils.isNullOrEmpty(encodedPath)) {
                encodedPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The suffix is added after the fallback, so it ends up on the base path whichever
            // source supplied it.
            encodedPath += "_2016";

            // endregion

            uriBuilder.encodedPath(encodedPath);

            // The placeholder is filled in only when the patient implements IPEPatientIndex;
            // otherwise the literal "{PatientIndex}" segment stays in the path. With an index of 3
            // the result is "3/Extensibility/GetExtensibleLink".
            String encodedAppendPath = "{PatientIndex}/Extensibility/GetExtensibleLink";

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                encodedAppendPath = encodedAppendPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) context.getPatient()).getPatientIndex());
            }

            // Appended as already-encoded text, so the Uri builder does not escape any characters
            // in it.
            uriBuilder.appendEncodedPath(encodedAppendPath);

            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // If no application component is registered, the default prefix and the legacy ticket
            // type below stay in effect.
            IApplicationComponentAPI appComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            // The default prefix goes with the legacy ticket. Any other prefix reported by the
            // application's token type switches the user token to OAuth2.
            String authHeaderPrefix = "MyChart ";
            TokenType tokenType = TokenType.MyChartLegacyTicket;

            if (appComponentAPI != null) {
                authHeaderPrefix = appComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // The patient token is always requested as a legacy ticket, whatever tokenType was
            // chosen. The user token, of type tokenType, is used only when the patient yields no
            // token.
            String token = context.getPatient() != null ? context.getPatient().getToken(TokenType.MyChartLegacyTicket) : null;
            if (StringUtils.isNullOrEmpty(token) && context.getUser() != null) {
                token = context.getUser().getToken(tokenType);
            }

            service.setAuthorization(authHeaderPrefix + token);

            // The Cookie header is added only when the user has a non-empty session affinity
            // cookie, so no empty cookie is ever sent.
            if (context.getUser() != null) {
                service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                    service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                }
            }

            // The website-name header depends only on the organization, separately from whether a
            // user is present.
            if (context.getOrganization() != null) {
                service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            }

            // region - requestprocessor
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // endregion

            // region - responseprocessor
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, WebUrl.class, context));
            // endregion

            return service;
        }

        /**
         * Generate an {@link IWebService} with the parameters represented by the given {@link PatientContext}.
         *
         * @param context A patient context which contains the necessary information to service the returned object.
         * @return A web service with the needed parameters applied.
         */
        @Override
        public IWebService createPatientService(PatientContext context) {
            // Mirrors createEncounterService, except that a patient context has no encounter to
            // consult.
            IWebService service = new WebService<WebUrl>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            // region - encodedPath

            String encodedPath = null;

            // The base path comes from the patient, then the user, then the app-wide URL below,
            // with each step taken only while the path is still null or empty.
            if (context != null) {
                if (context.getPatient() != null) {
                    encodedPath = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(encodedPath) && context.getUser() != null) {
                    encodedPath = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(encodedPath)) {
                encodedPath = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            encodedPath += "_2016";

            // endregion

            uriBuilder.encodedPath(encodedPath);

            String encodedAppendPath = "{PatientIndex}/Extensibility/GetExtensibleLink";

            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                encodedAppendPath = encodedAppendPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) context.getPatient()).getPatientIndex());
            }

            uriBuilder.appendEncodedPath(encodedAppendPath);

            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            IApplicationComponentAPI appComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            String authHeaderPrefix = "MyChart ";
            TokenType tokenType = TokenType.MyChartLegacyTicket;

            if (appComponentAPI != null) {
                authHeaderPrefix = appComponentAPI.getTokenType().getAuthHeaderPrefix();

                if (!authHeaderPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // Unlike the encounter variant, authorization here comes only from the user's token,
            // and no authorization is set when the context or the user is null.
            if (context != null && context.getUser() != null) {
                service.setAuthorization(authHeaderPrefix + context.getUser().getToken(tokenType));
            }

            // The null check on the context covers the headers as well, so a null context yields a
            // service carrying only the URL, user agent, authorization state and processors.
            if (context != null) {
                if (context.getUser() != null) {
                    service.addHeader("X-Epic-Locale", context.getUser().getCommandLocaleString());
                    service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(context.getUser().getSessionAffinityCookie())) {
                        service.addHeader("Cookie", context.getUser().getSessionAffinityCookie());
                    }
                }

                if (context.getOrganization() != null) {
                    service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
                }
            }

            // region - requestprocessor
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // endregion

            // region - responseprocessor
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, WebUrl.class, context));
            // endregion

            return service;
        }
    }

    /**
     * Shared implementation, filled in lazily by getInstance.
     */
    private static IInlineEducationWebServiceAPI instance;

    /**
     * Gets an instance of {@link IInlineEducationWebServiceAPI}.
     */
    public static IInlineEducationWebServiceAPI getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new InlineEducationWebServiceAPIImpl();
        }

        return instance;
    }
}
