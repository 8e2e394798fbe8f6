package epic.mychart.android.library.general;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.AuditLogger;

public final class PatientRefusalUtil {
    // prevent instantiation
    private PatientRefusalUtil() { }

    /**
     * @param context The context.
     * @param patient The patient whose name to get.
     * @param provisional Whether to use the patient's nickname.
     * @return The refusal name for this patient, or an empty string.
     */
    @SuppressWarnings("SameParameterValue")
    public static String getRefusalName(@NonNull Context context, @NonNull WPPatient patient, boolean provisional) {
        // Patients without allowed service areas get an empty string instead of the formatted
        // refusal text.
        if (!patient.hasAllowedServiceAreas()) {
            return "";
        }

        String name;
        if (provisional) {
            // The provisional name uses the nickname alone, with no fallback to the other names.
            name = patient.getNickname();
        } else {
            // An empty or null legal name falls back to the full name.
            name = !StringUtils.isNullOrEmpty(patient.getLegalName()) ? patient.getLegalName() : patient.getFullname();
        }

        return context.getString(R.string.wp_patient_refusal_name, name, AuditLogger.getPatientRefusalDetail(context, patient));
    }

    /**
     * @param patient The patient whose name to get.
     * @return The preferred name for this patient.
     */
    public static String getPreferredName(@NonNull WPPatient patient) {
        // Uses the same legal-name-then-full-name fallback as getRefusalName when not provisional.
        String preferredName = patient.getLegalName();
        if (!StringUtils.isNullOrEmpty(preferredName)) {
            return preferredName;
        }
        return patient.getFullname();
    }
}
