/*
 * Registers this device for push notifications on a background job. The job first waits for the
 * Firebase messaging token and then saves it on the shared device record through the account
 * settings request. Every path out of the job sends one broadcast with a success flag, including a
 * failure to get the token, so listeners always get an answer. Callers start it with enqueueWork.
 */
package epic.mychart.android.library.pushnotifications;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.utilities.ThisDevice;

/**
 * Registers this device for push notifications: fetches the Firebase messaging token, saves it on
 * this device with the server, and broadcasts ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE with
 * whether it succeeded.
 */
public class RegistrationIntentService extends JobIntentService {

    /**
     * JobIntentService uses this ID to find the job, so it must not be used by any other job in
     * the app.
     */
    private static final int JOB_ID = 52027;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final Context context = getApplicationContext();
        String token;
        try {
            // onHandleWork runs on a background thread, so waiting on the task here does not block
            // the UI.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            // Any failure to get the token ends the job with a false result, and the device is not
            // changed.
            sendRegistrationComplete(context, false);
            return;
        }

        Device device = ThisDevice.getDevice();
        // The token is set on the shared device object before the save, so it stays there even if
        // the save then fails.
        device.setPnToken(token);
        AccountSettingsRequests.saveDevice(device, false, new AccountSettingsRequests.SaveDeviceCallback() {
            @Override
            public void onError(MyChartError error) {
                sendRegistrationComplete(context, false);
            }

            @Override
            public void onSaveSucceeded() {
                sendRegistrationComplete(context, true);
            }

            @Override
            public void onSaveFailed() {
                sendRegistrationComplete(context, false);
            }
        });
    }

    /**
     * Listeners match on the action string and read the boolean extra, so both strings must stay
     * as they are.
     */
    private static void sendRegistrationComplete(Context context, boolean succeeded) {
        Intent result = new Intent("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE");
        result.putExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", succeeded);
        BroadcastManager.sendBroadcast(context, result);
    }
}
