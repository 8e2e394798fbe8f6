package epic.mychart.android.library.utilities;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The organization's configuration as the screens ask for it: options of its phonebook entry
 * (the current {@link WebServer}'s settings), "1" or "true" in any case.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /** Whether the organization's services take the patient index in their path: on unless PATIENTINDEXSUPPORTED is off. */
    public static boolean isPatientIndexSupported() {
        Object val = WebServer.getCurrent().getSettings().get("PATIENTINDEXSUPPORTED");
        return val == null || isOn(val);
    }

    /** Whether bill payment's services are called without the patient index: the BILLINGPATIENTINDEXDISABLED option. */
    public static boolean isBillingPatientIndexDisabled() {
        Object val = WebServer.getCurrent().getSettings().get("BILLINGPATIENTINDEXDISABLED");
        return val != null && isOn(val);
    }

    /** Whether an option's value turns it on: "1" or "true" in any case. */
    public static boolean isOn(Object val) {
        return val.equals("1") || ((String) val).equalsIgnoreCase("true");
    }
}
