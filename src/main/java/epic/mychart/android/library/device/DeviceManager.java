/*
 * Adapts AccountSettingsRequests callbacks to this package's listener interfaces. Each public
 * method starts one request and forwards its outcome, and toErrorInfo converts any MyChartError to
 * ErrorInfo on the way. Removing all devices chains one removal per device; the next removal
 * starts only from the previous one's success callback. Push registration pairs a one-shot
 * broadcast receiver with the request. The SessionCallback completes either from that receiver or
 * at once when registration did not start. The class holds no state and cannot be instantiated.
 */
package epic.mychart.android.library.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.List;

import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * Links, unlinks and registers this account's devices, and reads and saves the patient's contact
 * preferences, through {@link AccountSettingsRequests}.
 */
public final class DeviceManager
{
    private DeviceManager() {}

    public static boolean isPushEnabled()
    {
        // Also decides, in registerForPushNotifications, whether a completion broadcast can be
        // expected at all.
        return AccountSettingsRequests.isPushNotificationsEnabled();
    }

    public static void getPatientPreferences(final PatientPreferencesListener listener)
    {
        AccountSettingsRequests.fetchPatientPreferences(new AccountSettingsRequests.PreferencesCallback()
        {
            @Override
            public void onError(MyChartError error)
            {
                listener.onServerError(toErrorInfo(error));
            }

            @Override
            public void onPreferencesLoaded(GetPatientPreferencesResponse result)
            {
                listener.onGetPatientPreferences(result);
            }
        });
    }

    /**
     * Only whether the review saved reaches the listener. The mismatch and verification flags of
     * onReviewSaved and the isPhoneValid flag of onReviewFailed are not passed on.
     */
    public static void savePatientPreferences(String email, String phone, final PreferencesSaveListener listener)
    {
        AccountSettingsRequests.savePreferencesReview(email, phone, new AccountSettingsRequests.SavePreferencesReviewCallback()
        {
            @Override
            public void onError(MyChartError error)
            {
                listener.onServerError(toErrorInfo(error));
            }

            @Override
            public void onReviewSaved(boolean hasMismatchedEmail, boolean hasMismatchedPhone, boolean contactVerificationDisabled)
            {
                listener.onPreferencesSave();
            }

            @Override
            public void onReviewFailed(boolean isPhoneValid)
            {
                listener.onFailPreferencesSave();
            }
        });
    }

    /**
     * Saves the device with the server, creating it there when it is not linked yet.
     */
    public static void linkDevice(Device device, boolean suppressDeviceCreation, final LinkCallback callback)
    {
        // Three outcomes map one to one: a successful save goes to onSuccess, a failed save to
        // onFailure, and an error, converted to ErrorInfo, to onError.
        AccountSettingsRequests.saveDevice(device, suppressDeviceCreation, new AccountSettingsRequests.SaveDeviceCallback()
        {
            @Override
            public void onError(MyChartError error)
            {
                callback.onError(toErrorInfo(error));
            }

            @Override
            public void onSaveSucceeded()
            {
                callback.onSuccess();
            }

            @Override
            public void onSaveFailed()
            {
                callback.onFailure();
            }
        });
    }

    public static void unlinkDevice(String id, String appId, final UnlinkCallback callback)
    {
        // Removes the device by its server id and app id; the outcomes map as in linkDevice.
        AccountSettingsRequests.removeDevice(id, appId, new AccountSettingsRequests.RemoveDeviceCallback()
        {
            @Override
            public void onError(MyChartError error)
            {
                callback.onError(toErrorInfo(error));
            }

            @Override
            public void onRemoveSucceeded()
            {
                callback.onSuccess();
            }

            @Override
            public void onRemoveFailed()
            {
                callback.onFailure();
            }
        });
    }

    /**
     * Lists the account's devices on the server and removes them one after the other. The first
     * failure or error stops the run.
     */
    public static void unlinkAllDevices(final UnlinkCallback callback)
    {
        AccountSettingsRequests.listDevices(new AccountSettingsRequests.DeviceListCallback()
        {
            @Override
            public void onError(MyChartError error)
            {
                callback.onError(toErrorInfo(error));
            }

            @Override
            public void onDevicesLoaded(ParsedResultList<Device> parsedResultList)
            {
                // Starts the chain at index 0. unlinkFrom treats a null or empty item list as
                // nothing to remove.
                unlinkFrom(parsedResultList.getItems(), 0, callback);
            }
        });
    }

    /**
     * Removes devices[index] and, from its success callback, calls itself with index + 1. With
     * three devices, indexes 0, 1 and 2 are removed in turn, and the fourth call (index 3 == size)
     * reports onSuccess once. A failure at index 1 reports onFailure, index 2 is never tried, and
     * index 0 stays removed.
     */
    private static void unlinkFrom(final List<Device> devices, final int index, final UnlinkCallback callback)
    {
        // A null list counts as no devices, so an account with none reports success at once.
        if (devices == null || index >= devices.size())
        {
            callback.onSuccess();
            return;
        }

        Device device = devices.get(index);
        unlinkDevice(device.getId(), device.getAppId(), new UnlinkCallback()
        {
            @Override
            public void onSuccess()
            {
                unlinkFrom(devices, index + 1, callback);
            }

            @Override
            public void onFailure()
            {
                callback.onFailure();
            }

            @Override
            public void onError(ErrorInfo errorInfo)
            {
                callback.onError(errorInfo);
            }
        });
    }

    /**
     * Starts push registration. When it ends, whether the token reached the server is stored
     * under "WPSentTokenToServer" and "WPRegistrationComplete" is broadcast locally, then the
     * callback completes. It also completes when registration cannot start.
     */
    public static void registerForPushNotifications(Context context, boolean showErrors, final SessionCallback callback)
    {
        // Registering on the application context means the receiver is not tied to the calling
        // screen. The same context is used to unregister it.
        final Context appContext = context.getApplicationContext();
        final BroadcastReceiver completionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Unregisters itself first, so one registration stores the flag and completes the
                // callback only once.
                BroadcastManager.unregisterReceiver(appContext, this);
                // The extra defaults to false, so a broadcast without it is stored as "token not
                // sent".
                PreferenceStore.putBoolean("WPSentTokenToServer",
                        intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false));
                // Sent after the flag is stored, so other screens are told of the end only once
                // the result has been written.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("WPRegistrationComplete"));
                callback.onComplete();
            }
        };
        // Registered before the request starts, so a completion that arrives right away is not
        // missed.
        BroadcastManager.registerReceiverForAction(appContext, completionReceiver,
                "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE");

        // A one-element array lets the anonymous callback set a flag this method reads. The check
        // below sees it only if onRegistrationFailed ran before registerForPushNotifications
        // returned.
        final boolean[] failed = new boolean[1];
        AccountSettingsRequests.registerForPushNotifications(context, showErrors, new AccountSettingsRequests.RegistrationCallback()
        {
            @Override
            public void onRegistrationFailed()
            {
                failed[0] = true;
            }
        });

        // Registration started only when the service was enqueued: push enabled, a sender id and
        // Play Services. In every other case no completion broadcast will come.
        if (failed[0] || !isPushEnabled())
        {
            // Unregistered before completing, so no later broadcast can complete the callback a
            // second time.
            BroadcastManager.unregisterReceiver(appContext, completionReceiver);
            callback.onComplete();
        }
    }

    /**
     * Null and any existing ErrorInfo pass through unchanged. Any other error is copied into a new
     * ErrorInfo: its exception, response code, response string and body.
     */
    private static ErrorInfo toErrorInfo(MyChartError error)
    {
        if (error == null || error instanceof ErrorInfo)
        {
            return (ErrorInfo)error;
        }

        ErrorInfo errorInfo = new ErrorInfo(error.getException());
        errorInfo.setResponseCode(error.getResponseCode());
        errorInfo.setResponseString(error.getResponseString());
        errorInfo.setBody(error.getBody());
        return errorInfo;
    }

    public interface PatientPreferencesListener
    {
        void onGetPatientPreferences(GetPatientPreferencesResponse response);
        void onServerError(ErrorInfo error);
    }

    public interface PreferencesSaveListener
    {
        void onPreferencesSave();
        void onFailPreferencesSave();
        void onServerError(ErrorInfo error);
    }

    public interface LinkCallback
    {
        void onSuccess();
        void onFailure();
        void onError(ErrorInfo errorInfo);
    }

    public interface UnlinkCallback
    {
        void onSuccess();
        void onFailure();
        void onError(ErrorInfo errorInfo);
    }

    /**
     * Has a single outcome and no success flag. Whether the token reached the server is read from
     * the stored preference instead.
     */
    public interface SessionCallback
    {
        void onComplete();
    }
}
