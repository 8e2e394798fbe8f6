package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.AuditUtil;

import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.WPUser;

import java.util.Set;

/**
 * A feature's access for the user's patients: whether a patient holds one of its security points,
 * and the audit record of a patient's record being opened.
 */
public final class AccessUtil {

    private AccessUtil() {
    }

    /**
     * The patient whose record the user has open (the selected patient).
     */
    public static MyChartPatient getActivePatient() {
        return WPUser.getSelectedPatient();
    }

    /**
     * Records in the audit log that the patient's record was opened; nothing without a patient.
     */
    public static void recordAccess(MyChartPatient patient) {
        if (patient != null) {
            AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Get, "RECORD_ACCESSED", patient.accountId));
        }
    }

    /**
     * Whether the patient at the index holds one of the security points; an empty set asks for none.
     */
    public static boolean hasAccess(Set<String> securityPoints, int patientIndex) {
        return securityPoints.isEmpty() || securityPoints.stream().anyMatch(
                key -> MyChartPerson.hasSecurityPoint(key, WPUser.getPatientContextAt(patientIndex).getPatient()));
    }
}
