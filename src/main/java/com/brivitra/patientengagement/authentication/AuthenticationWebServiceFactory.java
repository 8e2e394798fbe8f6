/*
 * Declares the factories that build each authentication web service: passkeys, login and logout,
 * delivering and checking two-factor codes, trusted devices, and exemption from secondary
 * validation. Every method takes the current UserContext first and returns an IWebService built
 * from the remaining arguments. The older methods return a raw IWebService. The later ones name
 * their response model in the type argument, so callers receive a typed result.
 */
package com.brivitra.patientengagement.authentication;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.AuthenticateTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.CreatePasskeyRequest;
import com.brivitra.patientengagement.authentication.models.DeliverTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.ExemptUserFromSecondaryValidationResponse;
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyCreateParamsResponse;
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsRequest;
import com.brivitra.patientengagement.authentication.models.TrustedDevice;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Creates the web services used by the authentication workflows.
 */
public interface AuthenticationWebServiceFactory {

    /**
     * Returns a raw IWebService, unlike getPasskeyCreateParams below, so callers of the get-params
     * service get no compile-time response type.
     */
    IWebService getPasskeyGetParams(UserContext userContext, GeneratePasskeyGetParamsRequest request);

    //region WebService Factory Methods
    IWebService getLoginWebService(UserContext userContext);
    IWebService getLogoutWebService(UserContext userContext);

    /**
     * Two send-code variants differ in their inputs: this one takes a token and the ID of an
     * earlier web service, while sendTwoFactorCodeForWorkflow takes an option ID and a
     * TwoFactorWorkflow.
     */
    IWebService sendTwoFactorCode(UserContext userContext, TwoFactorDeliveryMethod twoFactorDeliveryMethod, String token, String lastWebServiceID, boolean forTwoFA);

    IWebService getTwoFactorInformation(final UserContext userContext, final boolean isReloading, final TwoFactorWorkflow twoFactorWorkflow);

    IWebService sendTwoFactorCodeForWorkflow(UserContext userContext, TwoFactorDeliveryMethod twoFactorDeliveryMethod, String optionID, boolean forTwoFA, TwoFactorWorkflow twoFactorWorkflow);

    /**
     * Registering takes three flags plus the phone number and TrustedDevice, while
     * updateTrustedDevice below takes just one flag, removeAll, with the same number and device.
     */
    IWebService registerTrustedDevice(UserContext userContext, String encryptedPhoneNumber, boolean trustPermanently, boolean verifyingEnrolledNumber, boolean registerThisDeviceAsTrusted, TrustedDevice secondaryToken);

    IWebService updateTrustedDevice(UserContext userContext, String encryptedPhonenumber, boolean removeAll, TrustedDevice secondaryToken);

    IWebService verifyTwoFactorCode(UserContext userContext, String securityCode, String encryptedPin, String encryptedPhoneNumber, boolean isReloading);

    IWebService createPasskey(UserContext userContext, CreatePasskeyRequest createPasskeyRequest);
    IWebService getPasskeys(UserContext userContext);

    /**
     * Each factory from here down carries its response model as the IWebService type argument.
     * Completion listeners therefore receive that model directly.
     */
    IWebService<GeneratePasskeyCreateParamsResponse> getPasskeyCreateParams(UserContext userContext);
    IWebService<DeliverTwoFactorCodeResponse> sendCode(UserContext userContext, TwoFactorDeliveryMethod deliveryMethod, String applicationIdentifier, boolean shouldShowConfirmation, TwoFactorWorkflow twoFactorWorkflow);
    /**
     * Unlike sendCode, the login variant takes a device ID and has no TwoFactorWorkflow argument.
     */
    IWebService<DeliverTwoFactorCodeResponse> sendLoginCode(UserContext userContext, TwoFactorDeliveryMethod deliveryMethod, String applicationIdentifier, String deviceID, boolean shouldShowConfirmation);
    IWebService<AuthenticateTwoFactorCodeResponse> authenticateCode(UserContext userContext, String code, boolean isTOTPMethod, boolean isPostLoginOverlay, boolean trustDevice, TrustedDevice trustedDevice);
    /**
     * Unlike authenticateCode, the login variant has no TOTP or post-login-overlay flags, only the
     * trust choice and device.
     */
    IWebService<AuthenticateTwoFactorCodeResponse> authenticateLoginCode(UserContext userContext, String code, boolean trustDevice, TrustedDevice trustedDevice);
    IWebService<ExemptUserFromSecondaryValidationResponse> exemptUserFromSecondaryValidation(UserContext userContext);
    //endregion

}
