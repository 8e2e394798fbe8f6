package epic.mychart.android.library.alerts;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a patient's pending alerts from the "alerts" service and keeps them, by patient account,
 * for the badges (IPEPatient.getAlerts).
 */
public class AlertManager {

    private static final AlertManager INSTANCE = new AlertManager();

    private final Map<String, List<PopulationManagementAlert>> alertsByAccount = new HashMap<>();

    public static AlertManager getInstance() {
        return INSTANCE;
    }

    /** Drops every cached alert, e.g. when a new login starts. */
    public synchronized void reset() {
        alertsByAccount.clear();
    }

    /** Reloads the alerts of the selected patient. */
    public void refresh(Context context) {
        loadAlerts(context, WPUser.getSelectedPatient());
    }

    /** Loads the alerts of the session's patient and caches them for the given patient. */
    public void loadAlerts(Context context, final MyChartPatient patient) {
        if (patient == null) {
            return;
        }
        CustomAsyncTask task = new CustomAsyncTask(new ResponseCallback() {
            @Override
            public void onError(MyChartError error) {
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Object response) {
                synchronized (AlertManager.this) {
                    alertsByAccount.put(patient.accountId,
                            new ArrayList<>(((ParsedResultList<PopulationManagementAlert>) response).getResults()));
                }
            }
        });
        task.getList("alerts", null, PopulationManagementAlert.class, "Alert");
    }

    /** Shows the patient's alerts: loads them when none are cached yet. */
    public void showAlert(Context context, MyChartPatient patient) {
        if (patient != null && getCachedAlertsForPatient(patient).isEmpty()) {
            loadAlerts(context, patient);
        }
    }

    /** The alerts last loaded for the patient; empty when none were loaded. */
    public synchronized List<PopulationManagementAlert> getCachedAlertsForPatient(MyChartPatient patient) {
        List<PopulationManagementAlert> alerts = patient == null ? null : alertsByAccount.get(patient.accountId);
        return alerts == null ? new ArrayList<>() : new ArrayList<>(alerts);
    }
}
