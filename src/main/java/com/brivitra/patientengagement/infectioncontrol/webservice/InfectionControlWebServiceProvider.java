/*
 * Builds ready-to-run request objects for the infection-control calls; each factory returns a new
 * IWebService that the caller then executes. A static accessor lazily creates one shared,
 * field-free implementation. Every factory follows the same recipe. It resolves a base address
 * from the patient, then the user, then the app-wide UrlProvider, and appends a fixed suffix and a
 * patient-indexed route. It then sets the user agent, the Authorization value, the per-user and
 * per-organization headers, the JSON request and response processors, and finally the call's named
 * parameters. Apart from the singleton field, the methods share no state, so they may be called in
 * any order.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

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
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.GetCovidBarcodeResponse;
import com.brivitra.patientengagement.infectioncontrol.models.GetCovidPDFResponse;
import com.brivitra.patientengagement.infectioncontrol.models.GetCovidWalletExportResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryAndSyncExternalCovidVaccinesResponse;
import com.brivitra.patientengagement.infectioncontrol.models.QueryImmunizationRegistryResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconcileCovidVaccinationResponse;
import com.brivitra.patientengagement.infectioncontrol.models.ReconciledVaccine;

import java.util.List;

/**
 * A singleton provider for the InfectionControlWebService
 */
public class InfectionControlWebServiceProvider {

	/**
	 * Holds the single implementation handed out by getInstance; it stays null until the first
	 * call creates it.
	 */
	private static InfectionControlWebService instance;

	/**
	 * Creates the default implementation on the first call and returns that same object on every
	 * later call. Because the implementation has no fields, sharing it between callers shares no
	 * per-request data.
	 */
	public static InfectionControlWebService getInstance() {
		if(instance == null) {
			instance = new DefaultInfectionControlWebService();
		}
		return instance;
	}

	/**
	 * Implements each InfectionControlWebService factory by repeating one recipe. Each call builds
	 * its request only from its arguments and the global providers (UrlProvider,
	 * UserAgentProvider, ComponentAPIProvider), so two calls with equal inputs yield equivalent
	 * requests.
	 */
	private static class DefaultInfectionControlWebService implements InfectionControlWebService{

		@Override
		public IWebService createQueryImmunizationRegistryService(PatientContext patientContext, boolean dismissQueryBannerValue) {
			// Stays null unless the patient or the user supplies an address; the fallback further
			// down fills it in.
			String webServiceBaseUrl = null;

			// The type argument matches the class later passed to the response processor; keep the
			// two in step when changing the response model.
			IWebService<QueryImmunizationRegistryResponse> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				// The patient's own address is tried first, so a patient-specific address takes
				// precedence over the user's.
				if(null != patientContext.getPatient()) {
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				// Reached only when the patient gave a null or empty address, and only when a user
				// is present.
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			// This is the final fallback to the app-wide address. It is also the only source when
			// patientContext itself is null.
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// The base string is set as an already-encoded path, so it is not escaped, and the
			// suffix is joined with no separator. For a base B the path becomes "B_2021".
			urlBuilder.encodedPath(webServiceBaseUrl + "_2021");
			// The placeholder is replaced only for patients implementing IPEPatientIndex. For any
			// other patient, or a null context, the literal "{PatientIndex}" text stays in the
			// route as written.
			String iFdUrl = "{PatientIndex}/InfectionControl/QueryImmunizationRegistry";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// The index is turned into text by string concatenation. For example, index 3
				// gives "3/InfectionControl/QueryImmunizationRegistry".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			// Uri.Builder joins this segment to the existing path with a slash. In the example
			// above that gives "B_2021/3/InfectionControl/QueryImmunizationRegistry".
			urlBuilder.appendEncodedPath(iFdUrl);
			// The builder holds only a path, so the built string is that path, with the full base
			// address carried inside it.
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			// Looked up fresh on each call. A null result leaves both the default prefix and the
			// legacy-ticket token type in force.
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			// The token type and the prefix start as a matched pair and must change together; the
			// prefix string is compared literally below.
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart ";
			// The component's prefix decides which token is fetched. Any prefix other than the
			// default switches to OAuth2, so a "Bearer " prefix would yield "Bearer " followed by
			// the user's OAuth2 token.
			if (applicationComponentAPI != null) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				if (!authType.equals("MyChart ")) {
					tokenType = TokenType.OAuth2;
				}
			}
			// Without a user, no Authorization value is set at all; the token is read only after
			// the prefix and type are settled.
			if(null != patientContext && null != patientContext.getUser()) {
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					// The locale and device-ID headers come from the user, so they are added only
					// when a user exists.
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					// The cookie header is added only when the user holds a non-empty
					// session-affinity value; null and empty strings both skip it.
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					// The website-name header depends only on the organization and is added even
					// when there is no user.
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response processor receives the target class and the same patient context used
			// for the URL and headers, so parsing runs against that context.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,QueryImmunizationRegistryResponse.class, patientContext));

			// The URL carries no query string, so this flag goes out through the JSON request
			// processor set above. The key is a fixed string, and renaming it changes what is
			// sent.
			metric.addParameter("DismissQueryBanner", dismissQueryBannerValue);
			return metric;
		}

		/**
		 * Builds the COVID PDF request. It uses the same address, authorization and header steps
		 * as the registry query, with the same "_2021" suffix, and adds an external flag and an
		 * organization ID.
		 */
		@Override
		public IWebService createCovidPdfService(PatientContext patientContext, boolean isExternalValue, String organizationIDValue) {
			String webServiceBaseUrl = null;

			@SuppressWarnings("UnnecessaryLocalVariable")
			IWebService<GetCovidPDFResponse> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// The patient address is preferred. If it is empty, the user's address is
					// tried, and then the app-wide one.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// The suffix is appended directly to the resolved base, giving "B_2021" for base B.
			urlBuilder.encodedPath(webServiceBaseUrl + "_2021");
			String iFdUrl = "{PatientIndex}/InfectionControl/GetCovidPDF";
			// With a patient index of 5 the route becomes "5/InfectionControl/GetCovidPDF".
			// Without an indexed patient, the placeholder text remains.
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			// A missing application component keeps the default prefix with the legacy-ticket
			// token.
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart "; //Default
			if (applicationComponentAPI != null) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				// Only an exact match with the default prefix keeps the legacy ticket. Any other
				// prefix, including one that differs only in case or spacing, selects OAuth2.
				if (!authType.equals("MyChart "))
					tokenType = TokenType.OAuth2;
			}
			if(null != patientContext && null != patientContext.getUser()) {
				// The Authorization value is the prefix concatenated with the token, with no extra
				// separator, so the prefix must carry its own trailing space.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// Responses are parsed into GetCovidPDFResponse using the caller's patient context.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,GetCovidPDFResponse.class, patientContext));

			// The two arguments are sent under the keys "IsExternal" and "OrganizationID". The
			// organization ID string is passed through as given, even when it is null.
			metric.addParameter("IsExternal", isExternalValue);
			metric.addParameter("OrganizationID", organizationIDValue);
			return metric;
		}

		/**
		 * Builds the external-vaccine query-and-sync request. It differs from the other factories
		 * in using the "_2022" suffix and in sending six parameters.
		 */
		@Override
		public IWebService createQueryAndSyncExternalCovidVaccinesService(
				PatientContext patientContext,
				boolean dismissQueryBannerValue,
				boolean updateShouldIncludeHtgSyncValue,
				boolean updateShouldIncludeRegistryQueryValue,
				boolean isProcessKickOffValue,
				List providersValue,
				boolean hasVaccineSyncDisabledOrganizationsValue) {
			String webServiceBaseUrl = null;

			IWebService<QueryAndSyncExternalCovidVaccinesResponse> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// The patient-level address wins when it is non-empty.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// This call uses "_2022" where most others use "_2021" or "_2020"; the suffix is part
			// of the path, so changing it changes the endpoint reached.
			urlBuilder.encodedPath(webServiceBaseUrl + "_2022");
			String iFdUrl = "{PatientIndex}/InfectionControl/QueryAndSyncExternalCovidVaccines";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 2 the route becomes
				// "2/InfectionControl/QueryAndSyncExternalCovidVaccines".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			// The same component lookup as the other factories chooses between the default and
			// OAuth2 token types.
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart ";
			if (applicationComponentAPI != null) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				if (!authType.equals("MyChart ")) {
					tokenType = TokenType.OAuth2;
				}
			}
			if(null != patientContext && null != patientContext.getUser()) {
				// The token type chosen above is passed to the user, so the user object supplies
				// whichever token matches the prefix.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						// The session-affinity cookie is forwarded as a raw Cookie header only
						// when it is non-empty.
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into QueryAndSyncExternalCovidVaccinesResponse.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,QueryAndSyncExternalCovidVaccinesResponse.class, patientContext));

			// The parameters are added in this order. Each boolean is passed straight through
			// under its own fixed key.
			metric.addParameter("DismissQueryBanner", dismissQueryBannerValue);
			metric.addParameter("UpdateShouldIncludeHtgSync", updateShouldIncludeHtgSyncValue);
			metric.addParameter("UpdateShouldIncludeRegistryQuery", updateShouldIncludeRegistryQueryValue);
			metric.addParameter("IsProcessKickOff", isProcessKickOffValue);
			// The raw providers list goes out under the key "Organizations", not "Providers". How
			// its elements are encoded is left to the JSON request processor.
			metric.addParameter("Organizations", providersValue);
			metric.addParameter("HasVaccineSyncDisabledOrganizations", hasVaccineSyncDisabledOrganizationsValue);
			return metric;
		}

		/**
		 * Builds the wallet-export request. It takes separate external flags and organization IDs
		 * for the vaccine and the test result.
		 */
		@Override
		public IWebService createCovidWalletExportService(PatientContext patientContext, boolean isExternalVaccineValue, String vaccineOrganizationIDValue, boolean isExternalTestResultValue, String testResultOrganizationIDValue) {
			String webServiceBaseUrl = null;

			@SuppressWarnings("UnnecessaryLocalVariable")
			IWebService<GetCovidWalletExportResponse> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// The address resolution here matches the other factories: patient, then user,
					// then app-wide.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// With base B the path becomes "B_2021", and the route below is joined after a slash.
			urlBuilder.encodedPath(webServiceBaseUrl + "_2021");
			String iFdUrl = "{PatientIndex}/InfectionControl/GetCovidWalletExport";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 4 the route becomes "4/InfectionControl/GetCovidWalletExport".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			// The component lookup decides between the default prefix with the legacy ticket and
			// another prefix with OAuth2.
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart "; //Default
			if (applicationComponentAPI != null) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				if (!authType.equals("MyChart "))
					tokenType = TokenType.OAuth2;
			}
			if(null != patientContext && null != patientContext.getUser()) {
				// The Authorization value is set only when both the context and its user exist.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					// The organization's website name is sent whenever an organization is present,
					// independent of the user.
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into GetCovidWalletExportResponse.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,GetCovidWalletExportResponse.class, patientContext));

			// Argument names and keys differ: isExternalVaccineValue goes out as
			// "IsVaccineExternal", and testResultOrganizationIDValue as the plural
			// "TestResultsOrganizationID". Keep these keys when renaming arguments.
			metric.addParameter("IsVaccineExternal", isExternalVaccineValue);
			metric.addParameter("VaccineOrganizationID", vaccineOrganizationIDValue);
			metric.addParameter("IsTestResultExternal", isExternalTestResultValue);
			metric.addParameter("TestResultsOrganizationID", testResultOrganizationIDValue);
			return metric;
		}

		/**
		 * Builds the COVID status request with fixed legacy authorization. It has the same "_2020"
		 * path, route, response type and parameters as createCovidStatusService and
		 * createOAuthCovidStatusService.
		 */
		@Override
		public IWebService createLegacyCovidStatusService(PatientContext patientContext, String platformValue, boolean loadExternalValue, boolean clientSupportsHtgSyncValue) {
			String webServiceBaseUrl = null;

			IWebService<CovidStatus> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// The patient address is tried first, then the user's, and then the app-wide
					// default.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// This status route uses the "_2020" suffix, so for base B the path is "B_2020".
			urlBuilder.encodedPath(webServiceBaseUrl + "_2020");
			String iFdUrl = "{PatientIndex}/InfectionControl/GetCovidStatus";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 1 the route becomes "1/InfectionControl/GetCovidStatus".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			// The default prefix and legacy ticket are used as set here, whatever the application
			// component reports; nothing below changes them.
			String authType = "MyChart "; // This is the default
			if(null != patientContext && null != patientContext.getUser()) {
				// The header value is the default prefix followed by the user's legacy-ticket
				// token.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into CovidStatus, the same model as in the other two status
			// factories.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,CovidStatus.class, patientContext));

			// The platform string is passed as given. The two booleans are sent under
			// "LoadExternal" and "ClientSupportsHtgSync".
			metric.addParameter("Platform", platformValue);
			metric.addParameter("LoadExternal", loadExternalValue);
			metric.addParameter("ClientSupportsHtgSync", clientSupportsHtgSyncValue);
			return metric;
		}

		/**
		 * Builds the COVID status request with the authorization scheme taken from the application
		 * component. It is otherwise identical to the legacy and OAuth status factories.
		 */
		@Override
		public IWebService createCovidStatusService(PatientContext patientContext, String platformValue, boolean loadExternalValue, boolean clientSupportsHtgSyncValue) {
			String webServiceBaseUrl = null;

			IWebService<CovidStatus> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// A non-empty patient address wins; otherwise the user's address or the
					// app-wide one is used.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// The suffix is "_2020" here too, so all three status factories reach the same path.
			urlBuilder.encodedPath(webServiceBaseUrl + "_2020");
			String iFdUrl = "{PatientIndex}/InfectionControl/GetCovidStatus";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 8 the route becomes "8/InfectionControl/GetCovidStatus".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart ";
			// Both branches are written out, but the outcome matches the other factories. The
			// default prefix keeps the legacy ticket and any other prefix selects OAuth2.
			if(applicationComponentAPI != null ) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				if (authType.equals("MyChart "))
					tokenType = TokenType.MyChartLegacyTicket;
				else
					tokenType = TokenType.OAuth2;
			}
			if(null != patientContext && null != patientContext.getUser()) {
				// When there is no user, no Authorization value is set, even if the component
				// supplied a prefix.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						// The cookie header is added only for a non-empty session-affinity value.
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into CovidStatus with the caller's patient context.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,CovidStatus.class, patientContext));

			// The same three parameters as the other status factories are sent, under the same
			// keys.
			metric.addParameter("Platform", platformValue);
			metric.addParameter("LoadExternal", loadExternalValue);
			metric.addParameter("ClientSupportsHtgSync", clientSupportsHtgSyncValue);
			return metric;
		}

		/**
		 * Builds the COVID barcode request. It takes a flag for generating barcodes plus the
		 * vaccine and test-result source details.
		 */
		@Override
		public IWebService createCovidBarcodeService(PatientContext patientContext, boolean shouldGenerateBarcodesValue, boolean isExternalVaccineValue, String vaccineOrganizationIDValue, boolean isExternalTestResultValue, String testResultOrganizationIDValue) {
			String webServiceBaseUrl = null;

			@SuppressWarnings("UnnecessaryLocalVariable")
			IWebService<GetCovidBarcodeResponse> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// The patient address is used first; an empty one falls through to the user's,
					// and then to the app-wide address.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// With base B the path becomes "B_2021".
			urlBuilder.encodedPath(webServiceBaseUrl + "_2021");
			String iFdUrl = "{PatientIndex}/InfectionControl/GetCovidBarcode";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 6 the route becomes "6/InfectionControl/GetCovidBarcode".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			// The legacy ticket stays selected unless the component reports a prefix other than
			// the default.
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart "; //Default
			if (applicationComponentAPI != null) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				if (!authType.equals("MyChart "))
					tokenType = TokenType.OAuth2;
			}
			if(null != patientContext && null != patientContext.getUser()) {
				// The prefix and token are concatenated as-is into the Authorization value.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into GetCovidBarcodeResponse.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,GetCovidBarcodeResponse.class, patientContext));

			// The barcode flag comes first. The remaining four keys match the wallet export's,
			// including "IsVaccineExternal" and the plural "TestResultsOrganizationID".
			metric.addParameter("ShouldGenerateBarcodes", shouldGenerateBarcodesValue);
			metric.addParameter("IsVaccineExternal", isExternalVaccineValue);
			metric.addParameter("VaccineOrganizationID", vaccineOrganizationIDValue);
			metric.addParameter("IsTestResultExternal", isExternalTestResultValue);
			metric.addParameter("TestResultsOrganizationID", testResultOrganizationIDValue);
			return metric;
		}

		/**
		 * Builds the COVID status request with fixed OAuth2 authorization. It shares its path,
		 * route, response type and parameters with the other two status factories.
		 */
		@Override
		public IWebService createOAuthCovidStatusService(PatientContext patientContext, String platformValue, boolean loadExternalValue, boolean clientSupportsHtgSyncValue) {
			String webServiceBaseUrl = null;

			IWebService<CovidStatus> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// Address resolution is unchanged here: patient, then user, then app-wide.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// The same "_2020" suffix as the other status factories is used.
			urlBuilder.encodedPath(webServiceBaseUrl + "_2020");
			String iFdUrl = "{PatientIndex}/InfectionControl/GetCovidStatus";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 9 the route becomes "9/InfectionControl/GetCovidStatus".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			// The OAuth2 token type and the "Bearer " prefix are fixed here and are not changed by
			// the application component.
			TokenType tokenType = TokenType.OAuth2;
			String authType = "Bearer "; // This is the default
			if(null != patientContext && null != patientContext.getUser()) {
				// The Authorization value is "Bearer " followed by the user's OAuth2 token, and is
				// set only when a user exists.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into CovidStatus.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,CovidStatus.class, patientContext));

			// The same three status parameters are sent, so the server sees identical bodies from
			// all three status factories; only the authorization differs.
			metric.addParameter("Platform", platformValue);
			metric.addParameter("LoadExternal", loadExternalValue);
			metric.addParameter("ClientSupportsHtgSync", clientSupportsHtgSyncValue);
			return metric;
		}

		/**
		 * Builds the vaccination-reconcile request. It carries the reconciled vaccine, a reload
		 * flag and the previously administered vaccines.
		 */
		@Override
		public IWebService createReconcileCovidVaccinationService(PatientContext patientContext, boolean isExternalValue, String organizationIDValue, ReconciledVaccine reconciledVaccineValue, boolean reloadCovidStatusValue, List oldAdministeredVaccinesValue) {
			String webServiceBaseUrl = null;

			IWebService<ReconcileCovidVaccinationResponse> metric = new WebService<>(true);

			// Set url without query parameters
			Uri.Builder urlBuilder = new Uri.Builder();
			//Check against both null and empty string. Just in case.
			if(null != patientContext) {
				if(null != patientContext.getPatient()) {
					// The patient address is preferred, then the user's, then the app-wide
					// default.
					webServiceBaseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
				}
				if(StringUtils.isNullOrEmpty(webServiceBaseUrl) && null != patientContext.getUser()) {
					webServiceBaseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}
			if (StringUtils.isNullOrEmpty(webServiceBaseUrl)) {
				webServiceBaseUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
			}
			// With base B the path becomes "B_2021".
			urlBuilder.encodedPath(webServiceBaseUrl + "_2021");
			String iFdUrl = "{PatientIndex}/InfectionControl/ReconcileCovidVaccination";
			if(null != patientContext && patientContext.getPatient() instanceof IPEPatientIndex) {
				// For patient index 3 the route becomes
				// "3/InfectionControl/ReconcileCovidVaccination".
				iFdUrl = iFdUrl.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex() + "");
			}
			urlBuilder.appendEncodedPath(iFdUrl);
			metric.setUrl(urlBuilder.build().toString());
			// Set headers
			metric.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
			// The component lookup selects the OAuth2 token whenever its prefix differs from the
			// default.
			IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application,IApplicationComponentAPI.class);
			TokenType tokenType = TokenType.MyChartLegacyTicket;
			String authType = "MyChart "; //Default
			if (applicationComponentAPI != null) {
				authType = applicationComponentAPI.getTokenType().getAuthHeaderPrefix();
				if (!authType.equals("MyChart "))
					tokenType = TokenType.OAuth2;
			}
			if(null != patientContext && null != patientContext.getUser()) {
				// With no user, the request is built without an Authorization value.
				metric.setAuthorization(authType + patientContext.getUser().getToken(tokenType));
			}
			if (null!=patientContext) {
				if(null!=patientContext.getUser()) {
					metric.addHeader("X-Epic-Locale",patientContext.getUser().getCommandLocaleString());
					metric.addHeader("X-Epic-DeviceID",patientContext.getUser().getDeviceID());
					if(!StringUtils.isNullOrEmpty(patientContext.getUser().getSessionAffinityCookie())) {
						metric.addHeader("Cookie", patientContext.getUser().getSessionAffinityCookie());
					}
				}
				if(null!=patientContext.getOrganization()) {
					metric.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
				}
			}

			// Set request & response transforms
			metric.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
			// The response is parsed into ReconcileCovidVaccinationResponse.
			metric.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON,ReconcileCovidVaccinationResponse.class, patientContext));

			metric.addParameter("IsExternal", isExternalValue);
			metric.addParameter("OrganizationID", organizationIDValue);
			// The ReconciledVaccine object and the raw list of old vaccines are passed as-is, so
			// their encoding depends on the JSON request processor set above.
			metric.addParameter("ReconciledVaccine", reconciledVaccineValue);
			metric.addParameter("ReloadCovidStatus", reloadCovidStatusValue);
			metric.addParameter("OldAdministeredVaccines", oldAdministeredVaccinesValue);
			return metric;
		}
	}
}
