package epic.mychart.general;

import java.util.HashMap;
import java.util.Locale;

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
        MedAdviceTitle("MedicalAdvice"),
        HealthAdvisoriesTitle("HealthAdvisories"),
        HealthSummaryTitle("HealthSummary"),
        MedicationsTitle("Medications"),
        MedicalAdviceHeader("MedicalAdviceHeader"),
        DoctorsCommentHeader("DoctorsCommentHeader"),
        ReadOnlyModeHeader("ReadOnlyModeSpringboardHeader"),
        ReadOnlyModeAlertTitle("ReadOnlyModeAlertTitle"),
        ReadOnlyModeAlertMessage("ReadOnlyModeAlertMessage"),
        RxRefillListHeader("RxRefillListHeader"),
        RxRefillDetailsHeader("RxRefillDetailsHeader"),
        RxRefillErrorAdmitted("RxRefillErrorAdmitted"),
        RxRefillListEmptyMessage("RxRefillListEmptyMessage"),
        RxRefillButtonTextEnabled("RxRefillButtonTextEnabled"),
        RxRefillButtonTextDisabled("RxRefillButtonTextDisabled"),
        RxRefillButtonTextDisabledAdmitted("RxRefillButtonTextDisabledAdmitted"),
        ScheduleReasonForVisitNote("ScheduleReasonForVisitNote"),
        ScheduleHeader("ScheduleHeader"),
        ListSeparatorPrimary("ListSeparatorPrimary"),
        ListSeparatorSeconday("ListSeparatorSecondary"),
        PCPIndicator("PCPIndicator"),
        BillingTitle("Billing");

        private final String xmlKey;

        StringType(String xmlKey) {
            this.xmlKey = xmlKey;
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
    public static void setOrgID(String orgId) {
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
    public static String getOrgID() {
        return orgId;
    }
}
