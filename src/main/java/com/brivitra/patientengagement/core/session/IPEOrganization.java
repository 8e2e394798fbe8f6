package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageLoaderListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * Object Interface
 *
 * The Organization interface provides access to an organization in the system
 *
 * An Organization is used to represent an organization that uses the system. An Organization is typically needed when
 * performing an operation associated with that organization such as logging a user into the system.
 *
 * Many operations are often targeted for a specific Person, Patient, Encounter or Personalization object and may need
 * access to the Organization associated with these objects. This may be the same Organization that is currently selected
 * or it could be one of the other Organization objects stored in the session.
 */
public interface IPEOrganization {
    /**
     * ContextProvider matches the active organization by this identifier alone, using
     * StringUtils.areEqual.
     */
    String getIdentifier();
    String getOrganizationName();
    /**
     * ContextProvider.getCurrentTheme returns this value for the active organization.
     */
    IPETheme getTheme();
    @SuppressWarnings("unused")
    String getBaseImageUrlPath();
    /**
     * getBrandHeader and getBrandLogo both deliver their image through the listener rather than a
     * return value.
     */
    void getBrandHeader(final Context context, final IImageLoaderListener listener);
    String getWebsiteName();
    String getMyChartBrandName();
    /**
     * The overload with a Map takes replacement values for the string. The map is raw, so its key
     * and value types are not checked at compile time.
     */
    String getCustomString(final Context context, final OrganizationCustomString customStringId);
    String getCustomString(final Context context, final OrganizationCustomString customStringId, final Map replacements);
    void getBrandLogo(final Context context, final IImageLoaderListener listener, final boolean shouldGetOrgLogo);
    /**
     * Takes a SupportedFeature. SupportedFeature.fromInt maps any unlisted code to UNKNOWN.
     */
    boolean isFeatureAvailable(SupportedFeature featureValue);
    boolean isLicensedFeatureEnabled(String licenseName);
    boolean shouldSuppressHomepageOnboarding(Context context);
    boolean getHasAcordexLicense();

    /**
     * @noreference This method is not intended to be referenced by clients.
     *
     * @return A list containing the SAML challenge response cookies that should be set on every WebView instance.
     *
     * In general: you don't need to call this method from your client app.
     */
    default ArrayList getSamlLoginCookiesToPersist() {
        // The default returns null, not an empty list, so callers must check for null before
        // iterating.
        return null;
    }

    /**
     * @noreference This method is not intended to be referenced by clients.
     *
     * @return The domain to use when persisting initial SAML cookies from an authenticated WebView between instances.
     *
     * In general: you don't need to call this method from your client app.
     */
    default String getSamlLoginDomainToUseForCookiesToPersist() {
        return "";
    }

    /**
     * OrganizationCustomString
     *
     * An OrganizationCustomString is used to define predefined customizable strings needed to tailor the application
     * to accommodate a particular organization
     */
    enum OrganizationCustomString {
        /**
         * The default string associated with the share everywhere additional text
         */
        SHARE_EVERYWHERE_ADDITIONAL_TEXT,

        /**
         * The default string associated with the title of the Share Everywhere feature
         */
        SHARE_EVERYWHERE,

        /**
         * The default string displayed at the beginning of test results
         *
         * This string is typically used with the "TEST_RESULTS_POST_TEXT" key when displaying lab test results.
         */
        TEST_RESULTS_PRE_TEXT,

        /**
         * The default string displayed at the end of test results
         *
         * This string is typically used with the "TEST_RESULTS_PRE_TEXT" key when displaying lab test results.
         */
        TEST_RESULTS_POST_TEXT,

        /**
         * The default string indicating that a prescription refill is being requested
         */
        RX_REFILL_BODY_REFILL_PREFIX,

        /**
         * The default string to use when combining the title and body of list items
         */
        LIST_SEPARATOR_PRIMARY,

        /**
         * The default string to use for the hospital admission banner for independent patients
         */
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT,

        /**
         * The default string to use for the hospital admission banner for proxy patients
         */
        MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT,

        /**
         * The default string value to use when displaying the menu item label for the Test Results feature
         */
        TEST_RESULTS,

        /**
         * The default string value to use when displaying the menu item label for the Medications feature
         */
        MEDICATIONS,

        /**
         * The default string value used to refer to the Questionnaires feature
         */
        QUESTIONNAIRES,

        /**
         * The default String value to use when displaying the menu item label for the Preventive Care feature
         */
        PREVENTIVE_CARE,

        /**
         * The default String value to use when displaying the menu item label for the E-Visit feature
         */
        EVISIT_NAME,

        /**
         * MyDocuments keeps its mixed case, so its name() is "MyDocuments", unlike the upper-case
         * constants around it. Inserting or reordering constants changes ordinal() and the order
         * of values().
         */
        MyDocuments,

        TODO,

        PREGNANCY_HUB,

        /**
         * The default String value to use when displaying the menu item label for the Messages feature
         */
        MESSAGES,

        /**
         * The default String value to use when displaying the menu item label for the Share My Record feature
         */
        SHARE_MY_RECORD,

        /**
         * The switch patients menu item label
         */
        SWITCH_PATIENTS,

        /**
         * The Select Patient to view message
         */
        SELECT_PATIENT_TO_VIEW,

        /**
         * The Accessibility Label for the Select Patient to view message
         */
        SELECT_PATIENT_TO_VIEW_ACCESSIBILITY,

        /**
         * The emergency phone number for the user to call in the event of an emergency.
         */
        EMERGENCY_PHONE_NUMBER,

        COVID_SCREENING_STATUS_LOW_RISK,
        COVID_SCREENING_STATUS_MEDIUM_RISK,
        COVID_SCREENING_STATUS_HIGH_RISK,
        COVID_PAST_SCREENING_STATUS_LOW_RISK,
        COVID_PAST_SCREENING_STATUS_MEDIUM_RISK,
        COVID_PAST_SCREENING_STATUS_HIGH_RISK,

        /**
         * The state registry name, which can have different values depending on the
         * region (e.g. 'state version' or 'state registry')
         */
        COVID_STATE_REGISTRY_NAME,

        /**
         * The activity title for a vaccine
         */
        COVID_ACTIVITY_TITLE,

        /**
         * The disclaimer associated with the detailed push notifications menu.
         */
        DETAILED_PUSH_DISCLAIMER,

        /**
         * The Test Results option for the detailed push notifications menu.
         */
        DETAILED_PUSH_DETAILS_TEST_RESULTS,

        /**
         * The Appointments option for the detailed push notifications menu.
         */
        DETAILED_PUSH_DETAILS_APPOINTMENTS,

        /**
         * The Messages option for the detailed push notifications menu.
         */
        DETAILED_PUSH_DETAILS_MESSAGES
    }
}
