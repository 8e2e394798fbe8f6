/*
 * Builds the web service that fetches an encounter's medications. getInstance lazily creates one
 * DefaultMedicationsServiceFactory and keeps it in a static field. Its createMedicationsService
 * first picks a base URL, then appends a patient-index path. It then sets authorization from the
 * patient or user token, adds user and organization headers, and attaches JSON processors. The
 * returned service has no parameters or listeners; callers add those and run it.
 */
package com.brivitra.patientengagement.medications;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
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
import com.brivitra.patientengagement.medications.models.service.GetEncounterSpecificMedicationsResponse;

/**
 * A provider of MedicationsWebServices.
 */
public class MedicationsWebServiceProvider {

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static MedicationsServiceFactory instance;

    public static MedicationsServiceFactory getInstance() {
        if (instance == null) {
            instance = new DefaultMedicationsServiceFactory();
        }
        return instance;
    }

    private static class DefaultMedicationsServiceFactory implements MedicationsServiceFactory {
        @Override
        public IWebService createMedicationsService(EncounterContext encounterContext) {
            String requestUrl = null;

            IWebService webService = new WebService<GetEncounterSpecificMedicationsResponse>(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            // The base URL falls back in steps. The encounter's interconnect URL wins. A null or
            // empty one falls to the patient's, then to the user's, and last to the app-wide URL
            // from UrlProvider. For example, an encounter with no URL and a patient with one gives
            // the patient's URL.
            if(encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    requestUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(requestUrl) && encounterContext.getPatient() != null) {
                    requestUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(requestUrl) && encounterContext.getUser() != null) {
                    requestUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isNullOrEmpty(requestUrl)) {
                requestUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }

            // The fixed suffix is joined straight onto the base string with no separator, before
            // any path segment is added.
            requestUrl = requestUrl + "_2018";

            // Set as an already encoded path, so characters in the base are not escaped again.
            uriBuilder.encodedPath(requestUrl);
            String suffixUrl = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificMedications";

            // The placeholder is replaced only when the patient implements IPEPatientIndex;
            // otherwise the literal placeholder stays in the path. The index becomes text by
            // joining it with an empty string, so an index of 3 gives
            // 3/ClinicalInfo/GetEncounterSpecificMedications.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                suffixUrl = suffixUrl.replace("{PatientIndex}", ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex() + "");
            }

            // Appended as already encoded, so the slashes in the suffix stay path separators.
            uriBuilder.appendEncodedPath(suffixUrl);
            webService.setUrl(uriBuilder.build().toString());

            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            //This is the component API used to get the authorization prefix for oauth2
            IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

            //The auth string prefix indicating the token type (currently either for MyChart Legacy tickets or OAuth2 tokens)
            String authStringPrefix = "MyChart ";

            //The patient's token is read as a legacy ticket. If it is empty, the token is retrieved from the user
            //context instead, as an OAuth2 token when the prefix indicates one.
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            // Without the application component API, the prefix stays the legacy one and the user
            // token is read as a legacy ticket. Any returned prefix other than the legacy one
            // switches the user token lookup to OAuth2.
            if(applicationComponentAPI != null) {
                authStringPrefix = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();

                //If this is an oauth2 token type, use it for the user's token
                if (!authStringPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            String auth = encounterContext.getPatient() != null ? encounterContext.getPatient().getToken(TokenType.MyChartLegacyTicket) : null;
            if (StringUtils.isNullOrEmpty(auth) && encounterContext.getUser() != null) {
                auth = encounterContext.getUser().getToken(tokenType);
            }


            //Prepend the auth prefix. This will be "MyChart " if it's a legacy ticket or if no token type
            //is indicated.
            auth = authStringPrefix + auth;

            // The header is the prefix joined directly to the token. Because this is string
            // concatenation, a null token is appended as the text null.
            webService.setAuthorization(auth);

            // The locale and device id headers come from the user. The cookie header is added only
            // when the session affinity cookie is non-empty.
            if(encounterContext.getUser() != null) {
                webService.addHeader("X-Epic-Locale", encounterContext.getUser().getCommandLocaleString());
                webService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceID());
                if (!StringUtils.isNullOrEmpty(encounterContext.getUser().getSessionAffinityCookie())) {
                    webService.addHeader("Cookie", encounterContext.getUser().getSessionAffinityCookie());
                }
            }

            // The website name header is sent only when the context has an organization.
            if(encounterContext.getOrganization() != null) {
                webService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            }

            // JSON in both directions; the response processor is bound to the response class and
            // to the encounter context.
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, GetEncounterSpecificMedicationsResponse.class, encounterContext));

            return webService;
        }
    }
}
