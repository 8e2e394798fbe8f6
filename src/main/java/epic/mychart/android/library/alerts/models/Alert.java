package epic.mychart.android.library.alerts.models;

import epic.mychart.android.library.springboard.WPAlertInfo;

/**
 * A launchpad alert of one patient, as the "alerts" service sends it: its type, the index of the
 * patient it is about (in the signed-in user) and its info values (Options).
 */
public class Alert {

    protected String type;
    protected int patientIndex;
    protected final WPAlertInfo info = new WPAlertInfo();

    /** The alert's type as the service names it (e.g. APPTREVIEW). */
    public String getType() {
        return type;
    }

    /** The index of the patient the alert is about, in the signed-in user. */
    public int getPatientIndex() {
        return patientIndex;
    }

    public WPAlertInfo getInfo() {
        return info;
    }
}
