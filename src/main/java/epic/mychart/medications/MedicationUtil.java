package epic.mychart.medications;

import java.util.ArrayList;

/**
 * Utility class for anything related to Medications.
 *
 */
public abstract class MedicationUtil
{
    /**
     * Used to find a medication in a list based on medication ID
     * @param ID
     * @param medicationList
     * @return medication with specified ID or null
     */
    public static Medication getMedicationWithID(String ID, ArrayList<Medication> medicationList) {
        // Returns the first case-insensitive ID match. The list and every element's ID must be
        // non-null. A null ID never matches, because equalsIgnoreCase(null) is false.
        Medication medication = null;
        for(Medication m: medicationList) {
            if(m.getID().equalsIgnoreCase(ID)) {
                medication = m;
                break;
            }
        }

        return medication;
    }
}
