package epic.mychart.android.library.medications;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's medications as the medications screen loaded them (MedicationsHelper), for a refill that names them
 * by ID.
 */
public final class MedicationCatalog {

    private MedicationCatalog() {
    }

    /** A copy of the loaded medication list, empty when none is loaded. */
    public static ArrayList<Medication> createCatalog() {
        List<Medication> cached = MedicationsHelper.getCachedMedications();
        return cached == null ? new ArrayList<Medication>() : new ArrayList<>(cached);
    }

    /** Puts the updated medications back as the loaded list, so the medications screen shows their refill state. */
    public static void refreshCatalog(List<Medication> medications) {
        MedicationsHelper.setCachedMedications(medications);
    }

    /** The medication with the given ID, or null. */
    public static Medication findMedicationById(String id, List<Medication> medications) {
        for (Medication medication : medications) {
            if (id != null && id.equals(medication.getID())) {
                return medication;
            }
        }
        return null;
    }
}
