package epic.mychart.android.library.alerts;

import android.app.Activity;
import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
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
        loadAlerts(patient, null);
    }

    /** Loads the patient's alerts, caches them and then hands them to the listener (when given). */
    private void loadAlerts(final MyChartPatient patient, final ResponseCallback<List<PopulationManagementAlert>> listener) {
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
                List<PopulationManagementAlert> alerts = new ArrayList<>(((ParsedResultList<PopulationManagementAlert>) response).getResults());
                synchronized (AlertManager.this) {
                    alertsByAccount.put(patient.accountId, alerts);
                }
                if (listener != null) {
                    listener.onResponse(alerts);
                }
            }
        });
        task.getList("alerts", null, PopulationManagementAlert.class, "Alert");
    }

    /**
     * Shows the patient's pending alerts, as the server has them now (e.g. after the patient's linked accounts
     * changed), in a dialog over the activity; nothing is shown when there are none.
     */
    public void showAlert(final Context context, MyChartPatient patient) {
        loadAlerts(patient, new ResponseCallback<List<PopulationManagementAlert>>() {
            @Override
            public void onError(MyChartError error) {
            }

            @Override
            public void onResponse(List<PopulationManagementAlert> alerts) {
                StringBuilder message = new StringBuilder();
                for (PopulationManagementAlert alert : alerts) {
                    String subject = alert.getInfo().getSubject();
                    message.append(message.length() > 0 ? "\n" : "").append(subject.isEmpty() ? alert.getType() : subject);
                }
                if (message.length() > 0 && context instanceof Activity && !((Activity) context).isFinishing()) {
                    AlertDialogHelper.showAlert(context, context.getString(R.string.wp_alerts_title), message.toString());
                }
            }
        });
    }

    /** The alerts last loaded for the patient; empty when none were loaded. */
    public synchronized List<PopulationManagementAlert> getCachedAlertsForPatient(MyChartPatient patient) {
        List<PopulationManagementAlert> alerts = patient == null ? null : alertsByAccount.get(patient.accountId);
        return alerts == null ? new ArrayList<>() : new ArrayList<>(alerts);
    }
}
