package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Two-factor settings mapped by Gson from the JSON names below. Boxed Boolean fields are null when
 * the key is absent, and several getters fall back on that null.
 */
public class TwoFactorInformation implements IAuthenticationComponentAPI.ITwoFactorInformation {

    public TwoFactorInformation(String[] systemMethodsArray, boolean canTrustDevice,
            String maskedEmail, String maskedPhone){
        _userDeliveryMethods = getDeliveryMethods(systemMethodsArray);
        // Both lists are the same ArrayList instance, so a change made through either getter shows
        // in both.
        _systemDeliveryMethods = _userDeliveryMethods;
        _canTrustDevice = canTrustDevice;
        _maskedEmailAddress = maskedEmail;
        _maskedPhoneNumber = maskedPhone;
    }

    /**
     * Values for which fromValue returns null are skipped, so the list can be shorter than the
     * input or empty. A null array throws NullPointerException.
     */
    private static ArrayList<TwoFactorDeliveryMethod> getDeliveryMethods(String [] deliveryMethods) {
        ArrayList<TwoFactorDeliveryMethod> allMethods = new ArrayList<>();
        for (String deliveryMethod : deliveryMethods) {
            TwoFactorDeliveryMethod method = TwoFactorDeliveryMethod.fromValue(deliveryMethod);
            if (method != null) {
                allMethods.add(method);
            }
        }
        return allMethods;
    }

    /**
     * Returns whether the CAN_TRUST_DEVICE flag is set
     * @return whether device can be trusted
     */
    public boolean canTrustDevice(TwoFactorWorkflow workflow) {
        // In post-login workflows this is always false, whatever CAN_TRUST_DEVICE says. A null
        // workflow throws NullPointerException.
        if (workflow.isPostLoginWorkflow()) {
            // Device can not be trusted in post-login workflows.
            return false;
        }
        return _canTrustDevice;
    }

    /**
     * Returns whether the current user can update their demographics
     *
     * @return True if the user can update, false otherwise.
     */
    public boolean canUpdateDemographics(UserContext context) {
        // A value from the server takes precedence; only a missing one falls back to the security
        // check.
        if (_canUpdateDemographics == null){
            return hasUpdateDemographicsSecurity(context);
        }
        return _canUpdateDemographics;
    }

    private static boolean hasUpdateDemographicsSecurity(UserContext context){
        // A missing context, user or organization counts as no permission.
        if(context == null || context.getUser() == null || context.getOrganization() == null) {
            return false;
        }
        IPEPerson user = context.getUser();
        IPEOrganization org = context.getOrganization();
        boolean hasToDoSecurity = user.hasSecurityPoint("ADDRESSCHANGE");
        boolean smartFormFirst = org.isFeatureAvailable(SupportedFeature.TO_DO_PERSISTENT_QUESTIONNAIRES);
        boolean hasDemographicsSecurity = user.hasSecurityPoint("EditPersonalInformation");

        // ADDRESSCHANGE is always required. When TO_DO_PERSISTENT_QUESTIONNAIRES is available,
        // EditPersonalInformation is needed as well. For example, ADDRESSCHANGE alone with the
        // feature on gives false.
        return hasToDoSecurity && (!smartFormFirst || hasDemographicsSecurity);
    }

    // The masked form of the user's phone number, to be displayed in UI.
    @SerializedName(value="MaskedPhone")
    private String _maskedPhoneNumber;
    public String getPhoneNumberForDisplay(TwoFactorWorkflow workflow) {
        // Only the login workflows show the masked number. All others get the unmasked one, which
        // is null when this object came from the constructor, since it never sets _phoneNumber.
        switch(workflow){
            case LOGIN:
            case LOGIN_WITHOUT_DELIVERY_SELECTION:
                return _maskedPhoneNumber;
            default: return _phoneNumber;
        }
    }

    // If set, decides whether the user can update their demographics
    // instead of the security-based check.
    @SerializedName(value="CanUpdateDemographics")
    private Boolean _canUpdateDemographics;

    @SerializedName(value="BypassFlag")
    private Boolean _hasBypassFlag;
    /**
     * Null when the server did not send BypassFlag.
     */
    public Boolean getHasBypassFlag(){
        return _hasBypassFlag;
    }

    /**
     * The flag of whether the user is opted in for totp
     */
    @SerializedName(value="IsOptedInTOTP")
    private boolean _isOptedInTOTP;
    public boolean isOptedInTOTP(){ return _isOptedInTOTP; }

    /**
     * The flag of whether the option to opt in for totp should appear.
     */
    @SerializedName(value="AllowOptInTOTP")
    private boolean _allowOptInTOTP;
    public boolean allowOptInTOTP(){
        return _allowOptInTOTP;
    }

    /**
     * The flag to show the opt in/out option.
     */
    @SerializedName(value="AllowOptIn")
    private boolean _allowOptIn;
    public boolean allowOptIn(){ return _allowOptIn; }

    /**
     * Flag whether opted in.
     */
    @SerializedName(value="IsOptedIn")
    private boolean _isOptedIn;
    @Override
    public boolean isOptedIn(){ return _isOptedIn; }

    /**
     * Object that contains consent strings that decides whether to show the consent strings,
     * and the URLs shown with them
     */
    @SerializedName(value="ConsentStrings")
    private ConsentStrings _consentStrings;
    public ConsentStrings getConsentStrings(){ return _consentStrings; }

    // contains user configured delivery methods
    @SerializedName(value="UserDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> _userDeliveryMethods;
    public ArrayList<TwoFactorDeliveryMethod> getUserDeliveryMethods() { return _userDeliveryMethods; }

    @SerializedName(value="TwoFactorRequired")
    private Boolean _twoFactorRequired;
    @Override
    public boolean isTwoFactorRequired() {
        // A missing TwoFactorRequired value counts as not required.
        return _twoFactorRequired == null ? false : _twoFactorRequired;
    }

    @SerializedName(value="Phone")
    private String _phoneNumber;
    public String getPhoneNumber(){ return _phoneNumber; }

    // The masked form of the user's email address, to be displayed in UI.
    @SerializedName(value="MaskedEmail")
    private String _maskedEmailAddress;
    /**
     * Masked only for the login workflows. Otherwise the unmasked address is returned, which can
     * be null.
     */
    public String getEmailAddressForDisplay(TwoFactorWorkflow workflow) {
        switch (workflow) {
            case LOGIN:
            case LOGIN_WITHOUT_DELIVERY_SELECTION:
                return _maskedEmailAddress;
            default:
                return _emailAddress;
        }
    }

    // User's email address.
    @SerializedName(value="Email")
    private String _emailAddress;
    public String getEmailAddress(){ return _emailAddress; }

    // contains configured delivery methods
    @SerializedName(value="SystemDeliveryMethods")
    private ArrayList<TwoFactorDeliveryMethod> _systemDeliveryMethods;
    public ArrayList<TwoFactorDeliveryMethod> getSystemDeliveryMethods() { return _systemDeliveryMethods; }

    @SerializedName(value="CanTrustDevice")
    private boolean _canTrustDevice;

    @Override
    public boolean isEmailDeliveryConfigured() {
        // A missing list means no delivery is configured.
        if (_systemDeliveryMethods != null){
            return _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.Email);
        }
        return false;
    }

    /**
     * Two-factor authorization consent strings
     */
    public static class ConsentStrings implements Serializable {
        @SerializedName(value="TermsAndConditionsURL")
        private String _termsAndConditionsUrl;

        @SerializedName(value="PrivacyPolicyURL")
        private String _privacyPolicyUrl;

        @SerializedName(value="CallToAction")
        private String _callToAction;

        @SerializedName(value="ShowConsent")
        private boolean _showConsent;

        /**
         * @return URL for terms and conditions
         */
        public String getTermsAndConditionsUrl() { return _termsAndConditionsUrl; }

        /**
         * @return URL for privacy policy
         */
        public String getPrivacyPolicyUrl() { return _privacyPolicyUrl; }

        /**
         * @return Call to action string
         */
        public String getCallToAction() { return _callToAction; }

        /**
         * @return Boolean to show consent strings
         */
        public boolean shouldShowConsent() { return _showConsent; }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSMSDeliveryConfigured() {
        if (_systemDeliveryMethods != null) {
            return _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS);
        }
        return false;
    }

    // Indicates if Buttons should be exposed to allow end-user to toggle SMS/Email.
    // If null, fallback to using `allowOptIn` or `isOptedIn`
    @SerializedName(value="AllowEmailSmsToggle")
    private Boolean _allowEmailSmsToggle;

    // Indicates if Emails and SMS are enabled, when '_allowEmailSmsToggle' is null, this can be
    // treated the same as _isOptedIn.
    @SerializedName(value="EmailSmsEnabled")
    private Boolean _emailSmsEnabled;

    /**
     * {@inheritDoc}
     */
    @Override
    public IAuthenticationComponentAPI.TwoFactorAccountSettingInfo getSmsEmailAccountSettingsInfo() {
        // The new toggle fields are used only when both are present. Otherwise the legacy opt-in
        // flags apply, with allowOptIn serving as both availability and the allow-toggle value.
        // This branch expects _systemDeliveryMethods to be non-null.
        if(_allowEmailSmsToggle != null && _emailSmsEnabled != null) {
            boolean deliveryMethodsSupportEnabling = _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.Email) ||
                    _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS);
            // True when BypassFlag is set; a null flag counts as unset. A set flag hides the
            // toggle.
            boolean bypassFlagIsDisabled = _hasBypassFlag != null && _hasBypassFlag;
            boolean toggleAvailable = deliveryMethodsSupportEnabling && !bypassFlagIsDisabled;
            return new IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(toggleAvailable, _emailSmsEnabled, _allowEmailSmsToggle);
        }
        return new IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(allowOptIn(), isOptedIn(), allowOptIn());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IAuthenticationComponentAPI.TwoFactorAccountSettingInfo getTotpAccountSettingsInfo() {
        // Same rule as the SMS/email settings, but only TOTP in the system methods makes the
        // toggle available.
        if (_allowTotpToggle != null && _totpEnabled != null) {
            boolean totpIsSupported = _systemDeliveryMethods.contains(TwoFactorDeliveryMethod.TOTP);
            boolean bypassFlagIsDisabled = _hasBypassFlag != null && _hasBypassFlag;
            boolean toggleAvailable = totpIsSupported && !bypassFlagIsDisabled;
            return new IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(toggleAvailable, _totpEnabled, _allowTotpToggle);
        }
        return new IAuthenticationComponentAPI.TwoFactorAccountSettingInfo(allowOptInTOTP(), isOptedInTOTP(),
                allowOptInTOTP());
    }

    @SerializedName(value="AllowTotpToggle")
    private Boolean _allowTotpToggle;

    @SerializedName(value="TotpEnabled")
    private Boolean _totpEnabled;

    @SerializedName(value="AllowBypassExemption")
    private Boolean _allowBypassExemption;
    /**
     * Null when the server did not send AllowBypassExemption.
     */
    public Boolean getAllowBypassExemption(){
        return _allowBypassExemption;
    }
}
