/*
 * Builds the web service requests for the authentication component's two-factor and passkey
 * endpoints. Every request-building method calls createWebService with a version suffix, a path
 * and a response type, then adds its inputs as named parameters. The result goes back to the
 * caller, who attaches listeners and runs it. The URL, user agent, authorization, headers and JSON
 * processors all come from the UserContext passed in and from the shared URL, user agent and
 * component providers. Methods whose endpoint path is not named throw
 * UnsupportedOperationException instead of returning a request.
 */
package com.brivitra.patientengagement.authentication;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.AuthenticateTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.CreatePasskeyRequest;
import com.brivitra.patientengagement.authentication.models.CreatePasskeyResponse;
import com.brivitra.patientengagement.authentication.models.DeliverTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.ExemptUserFromSecondaryValidationResponse;
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyCreateParamsResponse;
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsRequest;
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsResponse;
import com.brivitra.patientengagement.authentication.models.TrustedDevice;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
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
 * Holds one lazily created AuthenticationWebServiceFactory. Each method returns a new, fully
 * configured web service that has not been sent yet.
 */
public class AuthenticationServiceFactory {
    /**
     * Private, so getInstance is the only way to reach it. It has no fields, so each request it
     * builds depends only on the call's arguments and the shared providers that createWebService
     * reads.
     */
    private static class AuthenticationWebServiceFactoryImpl implements AuthenticationWebServiceFactory {

        /**
         * Builds a web service for path under the Interconnect root with the given version suffix,
         * with the same headers and authorization as the other generated web service APIs.
         */
        private static <T> IWebService<T> createWebService(UserContext userContext, String nameSpaceSuffix, String path, RequestFormat requestFormat, Class<T> responseType) {
            IWebService<T> webService = new WebService<T>(true);

            Uri.Builder uriBuilder = new Uri.Builder();
            // The user's own service root wins. It is skipped when the context or user is null, or
            // when the user's value is null or empty.
            String serviceRootUrl = null;
            if (userContext != null && userContext.getUser() != null) {
                serviceRootUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            // Falls back to the app-wide root from UrlProvider, so a request made before any user
            // is known still gets a URL.
            if (StringUtils.isNullOrEmpty(serviceRootUrl)) {
                serviceRootUrl = UrlProvider.getInstance().getUrlString(UrlType.Interconnect);
            }
            // The suffix is joined to the root with no separator, so the root's own ending decides
            // how "_2024" or "_2025" sits in the path. Uri.Builder then adds a slash before the
            // path segment when the path so far does not end with one.
            uriBuilder.encodedPath(serviceRootUrl + nameSpaceSuffix);
            uriBuilder.appendEncodedPath(path);

            webService.setUrl(uriBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // The token type follows the prefix. Without an application component, the default
            // prefix and legacy ticket are used. Any other prefix the component reports, for
            // example "Bearer ", switches the request to the user's OAuth2 token with that prefix
            // in front.
            IApplicationComponentAPI appComponent = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            TokenType tokenType = TokenType.MyChartLegacyTicket;
            String tokenPrefix = "MyChart ";
            if (appComponent != null) {
                tokenPrefix = appComponent.getTokenType().getAuthHeaderPrefix();
                if (!tokenPrefix.equals("MyChart ")) {
                    tokenType = TokenType.OAuth2;
                }
            }

            // Without a user there is no token to send, so the request goes out with no
            // Authorization header.
            if (userContext != null && userContext.getUser() != null) {
                webService.setAuthorization(tokenPrefix + userContext.getUser().getToken(tokenType));
            }

            // The locale and device ID headers are added whenever a user is present. The session
            // affinity cookie is added only when it is non-empty. The website name is added only
            // when the context carries an organization.
            if (userContext != null) {
                if (userContext.getUser() != null) {
                    webService.addHeader("X-Epic-Locale", userContext.getUser().getCommandLocaleString());
                    webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceID());
                    if (!StringUtils.isNullOrEmpty(userContext.getUser().getSessionAffinityCookie())) {
                        webService.addHeader("Cookie", userContext.getUser().getSessionAffinityCookie());
                    }
                }
                if (userContext.getOrganization() != null) {
                    webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
                }
            }

            // The request body format varies by caller, but each response here is parsed as JSON
            // into responseType, with the user context handed to the processor.
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(requestFormat));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON,
                    responseType,
                    userContext
            ));
            return webService;
        }

        /**
         * The app names no endpoint path for this service.
         */
        private static UnsupportedOperationException endpointNotNamed(String service) {
            // Returned rather than thrown, so callers write "throw endpointNotNamed(...)" and the
            // compiler sees those methods end without a return value.
            return new UnsupportedOperationException("No endpoint path is named for " + service);
        }

        /**
         * _2025/Passkey/GeneratePasskeyGetParams
         */
        @Override public IWebService<GeneratePasskeyGetParamsResponse> getPasskeyGetParams(UserContext userContext, GeneratePasskeyGetParamsRequest request) {
            // A null request throws NullPointerException at the first getter, before any parameter
            // is added. Each field is sent under its own parameter name.
            IWebService<GeneratePasskeyGetParamsResponse> webService = createWebService(userContext, "_2025", "Passkey/GeneratePasskeyGetParams", RequestFormat.JSON, GeneratePasskeyGetParamsResponse.class);
            webService.addParameter("AppIdentifier", request.getAppIdentifier());
            webService.addParameter("AppDescription", request.getAppDescription());
            webService.addParameter("LoginIdentifier", request.getLoginIdentifier());
            webService.addParameter("WebsiteName", request.getWebsiteName());
            return webService;
        }

        @Override public IWebService getLoginWebService(UserContext userContext) {
            // This method, and every other one that calls endpointNotNamed, fails at call time
            // instead of returning a request to run.
            throw endpointNotNamed("getLoginWebService");
        }

        @Override public IWebService getLogoutWebService(UserContext userContext) {
            throw endpointNotNamed("getLogoutWebService");
        }

        @Override public IWebService sendTwoFactorCode(UserContext userContext, TwoFactorDeliveryMethod twoFactorDeliveryMethod, String token, String lastWebServiceID, boolean forTwoFA) {
            throw endpointNotNamed("sendTwoFactorCode");
        }

        /**
         * _2024/TwoFactor/GetTwoFactorInformation: the user's delivery methods and two-factor settings.
         */
        @Override public IWebService<TwoFactorInformation> getTwoFactorInformation(UserContext userContext, boolean isReloading, TwoFactorWorkflow twoFactorWorkflow) {
            IWebService<TwoFactorInformation> webService = createWebService(userContext, "_2024", "TwoFactor/GetTwoFactorInformation", RequestFormat.JSON, TwoFactorInformation.class);
            // The workflow enum is passed as is, so the server sees which screen is asking for the
            // delivery methods and settings.
            webService.addParameter("IsReloading", isReloading);
            webService.addParameter("Workflow", twoFactorWorkflow);
            return webService;
        }

        @Override public IWebService sendTwoFactorCodeForWorkflow(UserContext userContext, TwoFactorDeliveryMethod twoFactorDeliveryMethod, String optionID, boolean forTwoFA, TwoFactorWorkflow twoFactorWorkflow) {
            throw endpointNotNamed("sendTwoFactorCodeForWorkflow");
        }

        @Override public IWebService registerTrustedDevice(UserContext userContext, String encryptedPhoneNumber, boolean trustPermanently, boolean verifyingEnrolledNumber, boolean registerThisDeviceAsTrusted, TrustedDevice secondaryToken) {
            throw endpointNotNamed("registerTrustedDevice");
        }

        @Override public IWebService updateTrustedDevice(UserContext userContext, String encryptedPhonenumber, boolean removeAll, TrustedDevice secondaryToken) {
            throw endpointNotNamed("updateTrustedDevice");
        }

        @Override public IWebService verifyTwoFactorCode(UserContext userContext, String securityCode, String encryptedPin, String encryptedPhoneNumber, boolean isReloading) {
            throw endpointNotNamed("verifyTwoFactorCode");
        }

        /**
         * _2025/Passkey/CreatePasskey: saves the passkey the authenticator created for the signed-in user.
         */
        @Override public IWebService<CreatePasskeyResponse> createPasskey(UserContext userContext, CreatePasskeyRequest createPasskeyRequest) {
            // The four passkey fields come straight from the request; a null request throws before
            // the web service is returned.
            IWebService<CreatePasskeyResponse> webService = createWebService(userContext, "_2025", "Passkey/CreatePasskey", RequestFormat.JSON, CreatePasskeyResponse.class);
            webService.addParameter("RawId", createPasskeyRequest.getRawId());
            webService.addParameter("AttestationData", createPasskeyRequest.getAttestationData());
            webService.addParameter("ClientDataJSON", createPasskeyRequest.getClientDataJSON());
            webService.addParameter("CreatedOnDevice", createPasskeyRequest.getCreatedOnDevice());
            return webService;
        }

        @Override public IWebService getPasskeys(UserContext userContext) {
            throw endpointNotNamed("getPasskeys");
        }

        /**
         * _2025/Passkey/GeneratePasskeyCreateParams: the WebAuthn creation options for a new passkey.
         */
        @Override public IWebService<GeneratePasskeyCreateParamsResponse> getPasskeyCreateParams(UserContext userContext) {
            // No parameters are added; only the authorization and headers from createWebService
            // identify whose passkey options are asked for.
            return createWebService(userContext, "_2025", "Passkey/GeneratePasskeyCreateParams", RequestFormat.JSON, GeneratePasskeyCreateParamsResponse.class);
        }

        /**
         * _2024/TwoFactor/SendCode: sends a code outside a login (headless sessions and the settings workflows).
         */
        @Override public IWebService<DeliverTwoFactorCodeResponse> sendCode(UserContext userContext, TwoFactorDeliveryMethod deliveryMethod, String applicationIdentifier, boolean shouldShowConfirmation, TwoFactorWorkflow twoFactorWorkflow) {
            IWebService<DeliverTwoFactorCodeResponse> webService = createWebService(userContext, "_2024", "TwoFactor/SendCode", RequestFormat.JSON, DeliverTwoFactorCodeResponse.class);
            webService.addParameter("DeliveryMethod", deliveryMethod);
            webService.addParameter("AppIdentifier", applicationIdentifier);
            // The shouldShowConfirmation flag is sent under the parameter name IsResend.
            webService.addParameter("IsResend", shouldShowConfirmation);
            webService.addParameter("Workflow", twoFactorWorkflow);
            return webService;
        }

        /**
         * _2024/TwoFactor/SendLoginCode: sends the code for the pending login.
         */
        @Override public IWebService<DeliverTwoFactorCodeResponse> sendLoginCode(UserContext userContext, TwoFactorDeliveryMethod deliveryMethod, String applicationIdentifier, String deviceID, boolean shouldShowConfirmation) {
            IWebService<DeliverTwoFactorCodeResponse> webService = createWebService(userContext, "_2024", "TwoFactor/SendLoginCode", RequestFormat.JSON, DeliverTwoFactorCodeResponse.class);
            webService.addParameter("DeliveryMethod", deliveryMethod);
            webService.addParameter("AppIdentifier", applicationIdentifier);
            // The device ID travels here as a parameter, separately from the device ID header that
            // createWebService takes from the user.
            webService.addParameter("DeviceID", deviceID);
            webService.addParameter("IsResend", shouldShowConfirmation);
            return webService;
        }

        /**
         * _2024/TwoFactor/AuthenticateCode: checks a code outside a login, or an authenticator (TOTP) code.
         */
        @Override public IWebService<AuthenticateTwoFactorCodeResponse> authenticateCode(UserContext userContext, String code, boolean isTOTPMethod, boolean isPostLoginOverlay, boolean trustDevice, TrustedDevice trustedDevice) {
            IWebService<AuthenticateTwoFactorCodeResponse> webService = createWebService(userContext, "_2024", "TwoFactor/AuthenticateCode", RequestFormat.JSON, AuthenticateTwoFactorCodeResponse.class);
            webService.addParameter("Code", code);
            webService.addParameter("IsTOTP", isTOTPMethod);
            webService.addParameter("IsPostLoginOverlay", isPostLoginOverlay);
            webService.addParameter("TrustDevice", trustDevice);
            // The trusted device object is added as a parameter whether or not trustDevice is
            // true.
            webService.addParameter("TrustedDevice", trustedDevice);
            return webService;
        }

        /**
         * _2024/TwoFactor/AuthenticateLoginCode: checks the code of the pending login.
         */
        @Override public IWebService<AuthenticateTwoFactorCodeResponse> authenticateLoginCode(UserContext userContext, String code, boolean trustDevice, TrustedDevice trustedDevice) {
            IWebService<AuthenticateTwoFactorCodeResponse> webService = createWebService(userContext, "_2024", "TwoFactor/AuthenticateLoginCode", RequestFormat.JSON, AuthenticateTwoFactorCodeResponse.class);
            webService.addParameter("Code", code);
            webService.addParameter("TrustDevice", trustDevice);
            // Same trust parameters as authenticateCode, without the TOTP and post-login overlay
            // flags.
            webService.addParameter("TrustedDevice", trustedDevice);
            return webService;
        }

        /**
         * _2024/TwoFactor/ExemptUserFromSecondaryValidation: excuses the user from two-factor verification.
         */
        @Override public IWebService<ExemptUserFromSecondaryValidationResponse> exemptUserFromSecondaryValidation(UserContext userContext) {
            // Carries no parameters; the user is identified only through the authorization and
            // headers.
            return createWebService(userContext, "_2024", "TwoFactor/ExemptUserFromSecondaryValidation", RequestFormat.JSON, ExemptUserFromSecondaryValidationResponse.class);
        }
    }

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AuthenticationWebServiceFactory _instance;

    /**
     * Method to get an instance of the AuthenticationWebServiceFactory
     * @return The static instance
     */
    public static AuthenticationWebServiceFactory getInstance() {
        // Created on first use and shared afterwards, so every caller builds requests through the
        // same implementation.
        if (_instance == null) {
            _instance = new AuthenticationWebServiceFactoryImpl();
        }
        return _instance;
    }
}
