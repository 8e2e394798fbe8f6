package epic.mychart.android.library.springboard;

import epic.mychart.android.library.general.WPUser;

/**
 * Whether the signed-in user may open patient preferences.
 */
public final class PatientPreferencesAccess {

    private PatientPreferencesAccess() {
    }

    /** True when the current user has the PATIENTPREFERENCES security point. */
    public static boolean isAllowed() {
        return WPUser.hasUserSecurityPoint("PATIENTPREFERENCES", WPUser.getCurrentUser());
    }
}
