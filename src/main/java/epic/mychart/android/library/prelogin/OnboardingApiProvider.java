package epic.mychart.android.library.prelogin;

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

/**
 * The onboarding requests of the signed-in user: accepting the organization's terms and
 * conditions and deactivating the account. Each answers true when the server did it.
 */
final class OnboardingApiProvider {
    private static OnboardingApiProvider instance;

    static OnboardingApiProvider getInstance() {
        if (instance == null) {
            instance = new OnboardingApiProvider();
        }
        return instance;
    }

    /**
     * _2019/Onboarding/AcceptTermsConditions
     */
    IWebService<Boolean> acceptTermsConditions(UserContext userContext) {
        return createWebService(userContext, "Onboarding/AcceptTermsConditions");
    }

    /**
     * _2019/Onboarding/DeactivateAccount
     */
    IWebService<Boolean> deactivateAccount(UserContext userContext) {
        return createWebService(userContext, "Onboarding/DeactivateAccount");
    }

    /**
     * A JSON request to the Interconnect path with the user's authorization and headers, as the
     * other web service APIs build it.
     */
    private static IWebService<Boolean> createWebService(UserContext userContext, String path) {
        IWebService<Boolean> webService = new WebService<>(true);
        String serviceRootUrl = null;
        if (userContext != null && userContext.getUser() != null) {
            serviceRootUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrEmpty(serviceRootUrl)) {
            serviceRootUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
        }
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.encodedPath(serviceRootUrl + "_2019");
        uriBuilder.appendEncodedPath(path);
        webService.setUrl(uriBuilder.build().toString());
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

        IApplicationComponentAPI appComponent = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        TokenType tokenType = TokenType.MyChartLegacyTicket;
        String tokenPrefix = "MyChart ";
        if (appComponent != null) {
            tokenPrefix = appComponent.getTokenType().getAuthHeaderPrefix();
            if (!tokenPrefix.equals("MyChart ")) {
                tokenType = TokenType.OAuth2;
            }
        }
        if (userContext != null && userContext.getUser() != null) {
            webService.setAuthorization(tokenPrefix + userContext.getUser().getToken(tokenType));
            webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
        }
        if (userContext != null && userContext.getOrganization() != null) {
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
        }
        webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
        webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(ResponseFormat.JSON, Boolean.class, userContext));
        return webService;
    }
}
