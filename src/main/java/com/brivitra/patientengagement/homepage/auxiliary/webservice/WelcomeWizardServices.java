/*
 * Builds the web request that asks the Interconnect server whether the homepage welcome wizard is
 * required. getInstance lazily creates one private implementation, which fills a WebService with
 * the URL, user agent, authorization and per-user headers taken from the UserContext. It then
 * attaches JSON request and response processors so the reply is parsed into
 * IsWelcomeWizardRequiredResponse.
 */
package com.brivitra.patientengagement.homepage.auxiliary.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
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

public class WelcomeWizardServices {

	private static WelcomeWizardService instance;

	/**
	 * Creates the default implementation on the first call and hands back that same object on
	 * every later call; nothing else in this class assigns it.
	 */
	public static WelcomeWizardService getInstance() {
		if(instance == null) {
			instance = new DefaultWelcomeWizardServices();
		}
		return instance;
	}

	private static class DefaultWelcomeWizardServices implements WelcomeWizardService {

		@Override
		public IWebService createWelcomeWizardRequest(UserContext userContext) {

			IWebService service = new WebService<>(true);

			Uri.Builder builder = new Uri.Builder();
			// The user's own Interconnect URL is preferred. baseUrl stays null when there is no
			// context or user, and the path below then falls back to the URL from UrlProvider.
			String baseUrl = null;
			if (userContext != null && StringUtils.isNullOrEmpty(null)) {
				if (userContext.getUser() != null) {
					baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
				}
			}

			// The suffix "_2025" is glued onto the base before the endpoint path is appended, so a
			// base B becomes B_2025/homepage/IsWelcomeWizardRequired.
			builder.encodedPath((StringUtils.isNullOrEmpty(baseUrl) ? UrlProvider.getInstance().getUrlString(UrlType.Interconnect) : baseUrl) + "_2025");
			builder.appendEncodedPath("homepage/IsWelcomeWizardRequired");
			service.setUrl(builder.build().toString());
			service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

			// Create the authorization header
			IApplicationComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
			// Defaults to the "MyChart " prefix with a legacy ticket. If the application API
			// reports a token type whose prefix differs from that, the OAuth2 token is sent
			// instead, so the prefix and the token kind stay paired.
			String authHeader = "MyChart ";
			TokenType type = TokenType.MyChartLegacyTicket;
			if (api != null) {
				authHeader = api.getTokenType().getAuthHeaderPrefix();
				if (!authHeader.equals("MyChart ")) {
					type = TokenType.OAuth2;
				}
			}
			// Without a user no Authorization header is set at all.
			if(userContext != null && userContext.getUser() != null) {
				service.setAuthorization(authHeader + userContext.getUser().getToken(type));
			}

			if(userContext != null) {
				if(userContext.getUser() != null) {
					service.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
					service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
					// The session affinity cookie is sent as the Cookie header only when it is
					// non-empty.
					if(!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
						service.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
					}
				}
				if(userContext.getOrganization() != null) {
					service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
				}
			}

			// JSON is used in both directions. The response processor is bound to the same user
			// context and deserializes into IsWelcomeWizardRequiredResponse.
			service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(
					RequestFormat.JSON));
			service.setResponseProcessor(
					WebProcessorProvider.createResponseProcessorForContext(
							ResponseFormat.JSON, IsWelcomeWizardRequiredResponse.class, userContext));
			return service;
		}
	}

}
