package epic.mychart.android.library.pushnotifications;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.StringUtil;

/**
 * Receives the app's Firebase push messages: a message whose JSON "payload" carries an "alert"
 * text is shown as a notification that opens NotificationActivity. A new token is sent to the
 * server by registering again.
 */
public class CustomFcmListenerService extends FirebaseMessagingService {

    private static int notificationId = 0;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            JSONObject payload = getJsonObjectPayload(remoteMessage.getData().get("payload"));
            String alert = payload.optString("alert");
            if (StringUtil.isNullOrEmpty(alert)) {
                return;
            }
            String title = payload.optString("messageTitle");
            if (StringUtil.isNullOrEmpty(title)) {
                title = MyChartManager.getApplicationName(this);
            }
            NotificationUtil.showRemoteMessageNotification(this, NotificationUtil.ensureGeneralChannel(this),
                    notificationId++, 0, title, alert, remoteMessage);
        } catch (JSONException | NullPointerException e) {
            // A message without a readable payload shows nothing.
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        AccountSettingsRequests.registerForPushNotifications(this, false, null);
    }

    /** The message's JSON payload; a missing or malformed one throws. */
    protected JSONObject getJsonObjectPayload(String payload) throws JSONException {
        return new JSONObject(payload);
    }
}
