package epic.mychart.android.library.device;

import epic.mychart.android.library.accountsettings.Device;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.prelogin.PreloginFlow;
import epic.mychart.android.library.utilities.ApplicationInitializer;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UserSession;

/**
 * An {@link IntentService} subclass for handling requests to device registration/token service.
 * Helper methods handle registration with the GCM server.
 */
public class WPRegistrationIntentService extends IntentService
{
    public WPRegistrationIntentService()
    {
        // This name labels the IntentService worker thread.
        super("WPRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String senderId = UserSession.getInstance().getSenderId();

        // If the senderId is empty, then don't even try to make the registration request.
        if (StringUtil.isNullOrEmpty((CharSequence)senderId))
        {
            return;
        }

        // The status is reloaded from storage on every run, replacing any value held in the
        // session.
        UserSession.getInstance().setPnStatus(Device.loadPnStatus());

        // After ON is saved, this first-time branch is skipped on later runs. The broadcast goes
        // out before the status changes.
        if (UserSession.getInstance().getPnStatus() == Device.PnStatus.UNKNOWN)
        {
            // An unknown status is treated as push notifications being ON.
            sendFirstTimeRegistrationBroadcast();
            UserSession.getInstance().setPnStatus(Device.PnStatus.ON);
            Device.savePnStatus(Device.PnStatus.ON);
            // Let pre-login flow continue.
            PreloginFlow.resume();
        }

        // The token is cleared before fetching, so a failed fetch leaves no stale token in the
        // session.
        UserSession.getInstance().setDeviceToken("");

        try
        {
            // This call goes out to GCM to get a unique token from the senderid
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks, which is acceptable here because onHandleIntent runs on the worker
            // thread.
            String token = instanceID.getToken(senderId, "GCM",
                    null);

            // send token to the server
            if (token != null)
            {
                sendTokenToServer(token);
            }
            else
            {
                setTokenSentToServer(false);
            }
        }
        catch (Exception e)
        {
            setTokenSentToServer(false);
        }
    }

    /**
     * Notifies UI that registration has completed.
     */
    private void sendRegistrationCompleteBroadcast()
    {
        Intent i = new Intent("WPRegistrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** Notifies UI that this is a first-time registration. */
    private void sendFirstTimeRegistrationBroadcast()
    {
        Intent i = new Intent(".device.WPRegistrationIntentService#firstTimeRegistration");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Sends the Security Token to the server.
     * @param token The Security Token received from the instance ID service.
     */
    private void sendTokenToServer(String token)
    {
        UserSession.getInstance().setDeviceToken(token);

        // Determine whether or not this registration will be a register or an update operation.
        // If the device is already registered with WP, the saved device will be an update to backend. Otherwise, it will
        // be a registration.
        final boolean hasRegistered = Device.isSaved();
        DeviceManager.registerDevice(UserSession.getInstance(), hasRegistered, new DeviceManager.LinkCallback()
        {
            @Override
            public void onLinked()
            {
                if (!hasRegistered)
                    Device.setSaved(true); // The device is now registered with the server.
                setTokenSentToServer(true);
            }

            @Override
            public void onLinkFailed()
            {
                setTokenSentToServer(false);
            }

            @Override
            public void onServerError(ErrorInfo errorInfo)
            {
                setTokenSentToServer(false);
            }
        });
    }

    private void setTokenSentToServer(boolean value)
    {
        // Every path past the sender check ends here. It records the outcome and broadcasts
        // completion, whether it succeeded or failed.
        ApplicationInitializer.saveBooleanPreference("WPSentTokenToServer", value);
        sendRegistrationCompleteBroadcast();
    }
}
