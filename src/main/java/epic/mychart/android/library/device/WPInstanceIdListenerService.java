package epic.mychart.android.library.device;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A service for interacting with the GCM system while the app is running.
 */
public class WPInstanceIdListenerService extends InstanceIDListenerService
{
    /**
     * A token refresh reruns the whole registration, which fetches a new token and sends it to the
     * server.
     */
    @Override
    public void onTokenRefresh()
    {
        // When the Security Token will expire, recreate it.
        Intent intent = new Intent(this, WPRegistrationIntentService.class);
        startService(intent);
    }
}
