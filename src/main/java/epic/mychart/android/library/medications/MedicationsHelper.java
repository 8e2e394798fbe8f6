package epic.mychart.android.library.medications;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the patient's medication list for the native medications screen and keeps it while the screen is open, so a
 * recreated fragment shows it again without a new request. Leaving the screen drops it.
 */
public final class MedicationsHelper {

    /** Receives the loaded medication list, or the error. */
    public interface MedicationsListener {
        void onMedicationsLoaded(List<Medication> medications);

        void onMedicationsFailed(MyChartError error);
    }

    private static List<Medication> medications;

    private MedicationsHelper() {
    }

    /** The list loaded since the screen was opened, or null when none is loaded yet. */
    public static List<Medication> getCachedMedications() {
        return medications;
    }

    /** Keeps an updated list (a refill's new state) as the loaded one. */
    public static void setCachedMedications(List<Medication> updated) {
        medications = updated;
    }

    /** Requests the medication list ("medications" service) and keeps it on success. */
    public static void loadMedications(final MedicationsListener listener) {
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback<ParsedResultList<Medication>>() {
            @Override
            public void onError(MyChartError error) {
                listener.onMedicationsFailed(error);
            }

            @Override
            public void onResponse(ParsedResultList<Medication> response) {
                medications = new ArrayList<>(response.getResults());
                listener.onMedicationsLoaded(medications);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2010_Service);
        task.getList("medications", null, Medication.class, "Medication");
    }

    /** Called when the medications screen is left: the kept list is dropped, so the next visit loads it anew. */
    public static void onMedicationsExit() {
        medications = null;
    }
}
