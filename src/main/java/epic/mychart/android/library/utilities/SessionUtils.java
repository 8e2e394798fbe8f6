package epic.mychart.android.library.utilities;

import android.app.Activity;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;

/**
 * The login session an activity belongs to. Each login makes a new current user and a logout
 * clears it, so the session id (taken from the current user object) changes at each login and logout.
 */
public final class SessionUtils {

    private SessionUtils() {}

    /**
     * @return the id of the current login session (0 when nobody is signed in).
     */
    public static int getSessionId() {
        WPUser user = WPUser.getCurrentUser();
        return user == null ? 0 : System.identityHashCode(user);
    }

    /**
     * @return the access of the session's selected patient, or null when nobody is signed in.
     */
    public static PatientAccess getCurrentPatientAccess() {
        WPPatient patient = WPUser.getSelectedPatient();
        if (patient == null) {
            return null;
        }
        PatientAccess access = new PatientAccess();
        access.setAccountID(patient.accountId);
        access.setName(patient.getName());
        return access;
    }

    /**
     * Finishes an activity made in a session that has since ended (a logout or another login):
     * what it shows belongs to that session.
     */
    public static void checkSession(Activity activity, int sessionId) {
        if (sessionId != getSessionId()) {
            activity.finish();
        }
    }
}
