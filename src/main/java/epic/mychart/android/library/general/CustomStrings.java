package epic.mychart.android.library.general;

import android.content.Context;

import androidx.annotation.StringRes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * Customized strings for use on various views throughout the app.
 */
public abstract class CustomStrings {

    /**
     * The string key values for the various lookups.
     */
    @SuppressWarnings("unused")
    public enum StringType {
        TestResultsTitle("TestResults"),
        MessagesTitle("Messages"),
        AppointmentsTitle("Appointments"),
        MED_ADVICE_TITLE("MedicalAdvice", R.string.wp_custom_string_med_advice_title),
        HealthAdvisoriesTitle("HealthAdvisories"),
        HealthSummaryTitle("HealthSummary"),
        MedicationsTitle("Medications"),
        MEDICAL_ADVICE_HEADER("MedicalAdviceHeader", R.string.wp_custom_string_medical_advice_header),
        DOCTORS_COMMENT_HEADER("DoctorsCommentHeader", R.string.wp_custom_string_doctors_comment_header),
        ReadOnlyModeHeader("ReadOnlyModeSpringboardHeader"),
        ReadOnlyModeAlertTitle("ReadOnlyModeAlertTitle"),
        ReadOnlyModeAlertMessage("ReadOnlyModeAlertMessage"),
        RxRefillListHeader("RxRefillListHeader"),
        RX_REFILL_DETAILS_HEADER("RxRefillDetailsHeader", R.string.wp_custom_string_rx_refill_details_header),
        RxRefillErrorAdmitted("RxRefillErrorAdmitted"),
        RxRefillListEmptyMessage("RxRefillListEmptyMessage"),
        RxRefillButtonTextEnabled("RxRefillButtonTextEnabled"),
        RxRefillButtonTextDisabled("RxRefillButtonTextDisabled"),
        RxRefillButtonTextDisabledAdmitted("RxRefillButtonTextDisabledAdmitted"),
        ScheduleReasonForVisitNote("ScheduleReasonForVisitNote"),
        ScheduleHeader("ScheduleHeader"),
        LIST_SEPARATOR_PRIMARY("ListSeparatorPrimary", R.string.wp_custom_string_list_separator_primary),
        ListSeparatorSeconday("ListSeparatorSecondary"),
        PCP_INDICATOR("PCPIndicator", R.string.wp_custom_string_pcp_indicator),
        BillingTitle("Billing"),
        ABNORMAL_FLOWSHEET_READING_ALERT("AbnormalFlowsheetReadingAlert", R.string.wp_custom_string_abnormal_flowsheet_reading_alert),
        APPOINTMENT_CONFIRM_DETAILS("AppointmentConfirmDetails", R.string.wp_custom_string_appointment_confirm_details),
        AVS_PDF_WARNING_HEADER("AvsPdfWarningHeader", R.string.wp_custom_string_avs_pdf_warning_header),
        CANNOT_JOIN_VIDEO_VISIT_MESSAGE("CannotJoinVideoVisitMessage", R.string.wp_custom_string_cannot_join_video_visit_message),
        CHANGE_DEFAULT_PATIENT("ChangeDefaultPatient", R.string.wp_custom_string_change_default_patient),
        COVID_SCREENING_STATUS_HIGH_RISK("CovidScreeningStatusHighRisk", R.string.wp_custom_string_covid_screening_status_high_risk),
        COVID_SCREENING_STATUS_LOW_RISK("CovidScreeningStatusLowRisk", R.string.wp_custom_string_covid_screening_status_low_risk),
        COVID_SCREENING_STATUS_MEDIUM_RISK("CovidScreeningStatusMediumRisk", R.string.wp_custom_string_covid_screening_status_medium_risk),
        CUSTOMER_SERVICE_HEADER("CustomerServiceHeader", R.string.wp_custom_string_customer_service_header),
        CUST_SVC_TITLE("CustSvc", R.string.wp_custom_string_cust_svc_title),
        DIRECT_CANCEL_WORKFLOW_PRE_TEXT("DirectCancelWorkflowPreText", R.string.wp_custom_string_direct_cancel_workflow_pre_text),
        ECHECKIN("ECheckIn", R.string.wp_custom_string_echeckin),
        ECHECKIN_COMPLETE("ECheckInComplete", R.string.wp_custom_string_echeckin_complete),
        ECHECKIN_COMPLETE_DETAILS("ECheckInCompleteDetails", R.string.wp_custom_string_echeckin_complete_details),
        ECHECKIN_FOR_INPATIENT("ECheckInForInpatient", R.string.wp_custom_string_echeckin_for_inpatient),
        ED_SELF_REGISTRATION("EDSelfRegistration", R.string.wp_custom_string_ed_self_registration),
        EVISIT_INSTRUCTION_MESSAGE("EVisitInstructionMessage", R.string.wp_custom_string_evisit_instruction_message),
        EVISIT_SUBMITTED_MESSAGE("EVisitSubmittedMessage", R.string.wp_custom_string_evisit_submitted_message),
        EVISIT_TITLE("EVisit", R.string.wp_custom_string_evisit_title),
        EVISIT_UNDER_REVIEW_MESSAGE("EVisitUnderReviewMessage", R.string.wp_custom_string_evisit_under_review_message),
        EXPIRED_PASSWORD_TITLE("ExpiredPasswordTitle", R.string.wp_custom_string_expired_password_title),
        NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE("NotAllowedToJoinVideoVisitMessage", R.string.wp_custom_string_not_allowed_to_join_video_visit_message),
        PASSWORD_REQUIREMENTS("PasswordRequirements", R.string.wp_custom_string_password_requirements),
        PASSWORD_RESET_TITLE("PasswordResetTitle", R.string.wp_custom_string_password_reset_title),
        PERSONALIZE_PHOTO_DISCLAIMER("PersonalizePhotoDisclaimer", R.string.wp_custom_string_personalize_photo_disclaimer),
        POSTARRIVAL_ECHECKIN("PostArrivalECheckIn", R.string.wp_custom_string_postarrival_echeckin),
        RESCHEDULE_INSTRUCTIONS("RescheduleInstructions", R.string.wp_custom_string_reschedule_instructions),
        RX_REFILL_BILLING_PAYMENT_TITLE("RxRefillBillingPaymentTitle", R.string.wp_custom_string_rx_refill_billing_payment_title),
        RX_REFILL_NO_AVAILABLE_PHARMACIES("RxRefillNoAvailablePharmacies", R.string.wp_custom_string_rx_refill_no_available_pharmacies),
        RX_REFILL_REQUEST_SUCCESS("RxRefillRequestSuccess", R.string.wp_custom_string_rx_refill_request_success),
        TRACK_MY_HEALTH_HEADER("TrackMyHealthHeader", R.string.wp_custom_string_track_my_health_header);

        private final String xmlKey;
        @StringRes
        private final int defaultResId;

        StringType(String xmlKey) {
            this(xmlKey, 0);
        }

        StringType(String xmlKey, @StringRes int defaultResId) {
            this.xmlKey = xmlKey;
            this.defaultResId = defaultResId;
        }

        /**
         * @return the type of an organization's custom string, matched by name (case and underscores
         * ignored), or null if the app has none.
         */
        public static StringType getStringType(Enum<?> customString) {
            String wanted = customString.name().replace("_", "");
            for (StringType type : values()) {
                if (type.name().replace("_", "").equalsIgnoreCase(wanted) || type.xmlKey.equalsIgnoreCase(wanted)) {
                    return type;
                }
            }
            return null;
        }

        String key() {
            return xmlKey;
        }
    }


    /**
     * Maps each org ID to that org's key-to-string table. Keys in the inner tables must be upper
     * case, because lookups upper-case the requested key.
     */
    private static String orgId;
    private static HashMap<String, HashMap<String, String>> strings = new HashMap<>();

    /**
     * Whether the strings are ready to use.
     *
     * @return True if the strings are ready to use.
     */
    public static boolean getAreStringsReady() {
        // True once the current org has at least one string. The call also creates an empty table
        // for that org if it has none.
        return !getStrings().isEmpty();
    }

    /**
     * Get the value of the Custom String for the key passed in.
     * If the key isn't found, custom string lookup is falls back to the default one.
     *
     * @param key The string type that is the key for the lookup.
     * @param backup The default value to provide if the key isn't found.
     *
     * @return The value of the Custom String for the key passed in or the default value.
     */
    public static String get(StringType key, String backup) {
    	return get(key.key(), backup);
    }

     /**
     * Get the list of custom strings.
     * @return custom strings for the default org ID
     */
    public static HashMap<String, String> getStrings() {
        return getStrings(orgId);
    }

    /**
     * Get the custom strings for an org ID, falling back to the current org ID when none is given.
     * If there are no strings for the org ID yet, an empty map is stored and returned.
     *
     * @return The map of custom strings for the org ID
     */
    public static HashMap<String, String> getStrings(String orgID) {
        // A null or empty org ID falls back to the current one. If that is null too, the table
        // sits under the null key, which HashMap permits.
        if (orgID == null || orgID.length() == 0) {
            orgID = CustomStrings.orgId;
        }
        // An unknown org ID gets a new empty map, stored and returned, so a caller can fill it in
        // place.
        if (!strings.containsKey(orgID)) {
            strings.put(orgID, new HashMap<String, String>());
        }
        return strings.get(orgID);
    }

    /**
     * Setter for the org ID of this object.
     *
     * @param orgId The orgID
     */
    public static void loadForOrganization(String orgId) {
        CustomStrings.orgId = orgId;
    }


    /**
     * Get the value of the Custom String for the key passed in.
     * If the key isn't found, custom string lookup is falls back to the default one.
     *
     * @param key The string key to lookup the corresponding custom string.
     * @param backup The default value to provide if the key isn't found.
     *
     * @return The string for the key passed in or the default value if not found.
     */
    private static String get(String key, String backup) {
		// Locale.US keeps upper-casing independent of the device locale. For example, "i" never
		// becomes a dotted capital İ under a Turkish locale.
		key = key.toUpperCase(Locale.US);
		return getStrings().containsKey(key) ? getStrings().get(key) : backup;
	}

    /**
     * @return the organization's custom string for the type, else the app's default text for it.
     */
    public static String getString(Context context, StringType type) {
        if (type == null) {
            return "";
        }
        String backup = type.defaultResId != 0 ? context.getString(type.defaultResId) : "";
        return get(type, backup);
    }

    public static String get(Context context, StringType type) {
        return getString(context, type);
    }

    public static String getCustomString(Context context, StringType type) {
        return getString(context, type);
    }

    /**
     * @return the string for the type with each "{name}" placeholder replaced by its value.
     */
    public static String getFormattedString(Context context, StringType type, Map<String, String> substitutions) {
        String text = getString(context, type);
        if (substitutions != null) {
            for (Map.Entry<String, String> substitution : substitutions.entrySet()) {
                String value = substitution.getValue() == null ? "" : substitution.getValue();
                text = text.replace("{" + substitution.getKey() + "}", value);
            }
        }
        return text;
    }

    public static String getFormattedCustomString(Context context, StringType type, Map<String, String> substitutions) {
        return getFormattedString(context, type, substitutions);
    }

    /**
     * Stores the organization's custom Android login URL with its custom strings.
     */
    public static void setCustomLoginUrl(String url) {
        getStrings().put("ANDROIDCUSTOMLOGIN", url);
    }

    /**
     * @return the identifier of this app, which keys its per-user device settings.
     */
    public static String getAppIdentifier() {
        return MyChartManager.getAppId();
    }

    /**
     * Removes all custom strings for all orgIDs.
     */
    public static void removeAll() {
        // Inner maps are emptied before the outer map is cleared, so callers still holding a map
        // from getStrings see it empty too.
        for (String key : strings.keySet()) {
            strings.get(key).clear();
        }
        strings.clear();
    }

    /**
     * Getter for the org ID for this object.
     */
    public static String getOrgId() {
        return orgId;
    }
}
