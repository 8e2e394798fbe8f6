/*
 * Check-in arrival screen. createIntent packs a patient context and check-in data as extras under
 * keys that readIntentExtras reads back, and CheckInFragment is built from both. The screen
 * finishes if either is missing. Back on an empty stack reports cancellation to the registered
 * check-in listener, and destruction marks check-in inactive and pauses monitoring.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.fragments.CheckInFragment;
import epic.mychart.android.library.location.models.CheckInData;

public class AppointmentArrivalCheckInActivity extends AppointmentArrivalActivity {

    private PatientContext patientContext;
    private CheckInData checkInData;

    public static Intent createIntent(Context context, PatientContext patientContext, CheckInData checkInData) {
        Intent intent = new Intent(context, AppointmentArrivalCheckInActivity.class);
        intent.putExtra("patientContext", patientContext);
        intent.putExtra("checkInData", checkInData);
        return intent;
    }

    @Override
    public boolean isLocationMonitoringEnabled() {
        return false;
    }

    @Override
    public Fragment createInitialFragment() {

        return CheckInFragment.newInstance(patientContext, checkInData);
    }

    @Override
    public UserContext getUserContext() {
        return patientContext;
    }

    @Override
    public void onWorkflowCancelled() {
        // The listener is optional; with none registered, cancellation goes unreported.
        AppointmentLocationManager.CheckInWorkflowListener callback = AppointmentLocationManager.getCheckInListener();

        if(callback != null) {
            callback.didCancelCheckInWorkflow();
        }
    }

    @Override
    public void readIntentExtras(Intent intent) {
        if (intent.hasExtra("patientContext")) {
            patientContext = intent.getParcelableExtra("patientContext");
        }

        if (intent.hasExtra("checkInData")) {
            checkInData = intent.getParcelableExtra("checkInData");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; if either is missing, the screen closes right after setup.
        if (patientContext == null || checkInData == null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on each destroy, including recreation after a configuration change, not only when
        // check-in ends.
        AppointmentLocationManager.setCheckInActive(false);

        AppointmentLocationManager.setMonitoringPaused(true);
    }
}
