package epic.mychart.android.library.device;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.utilities.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service for receiving Google Cloud Messages.
 */
public class WPGcmListenerService extends GcmListenerService
{
    /**
     * The ID is incremented per message so each notification gets its own ID and none replaces
     * another. It is static, so it restarts at 0 with the process.
     */
    private static int notificationId = 0;

    /**
     * Invoked when the app receives a remote notification.
     * Shows a notification for the alert contained in the payload.
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        String payload = data.getString("payload");
        // A missing or blank payload is ignored.
        if (!StringUtil.isNullOrWhitespace((CharSequence)payload))
        {
            try
            {
                JSONObject payloadObject = new JSONObject(payload);
                if (payloadObject.has("alert"))
                {
                    String alertName = payloadObject.getString("alert");
                    if (StringUtil.isNullOrEmpty((CharSequence)alertName))
                    {
                        return;
                    }

                    // getString throws when a key is absent, so messageTitle, customerID and
                    // ticklerType are all required. A message missing any of them is dropped
                    // without a notification.
                    String messageTitle = payloadObject.getString("messageTitle");
                    if (StringUtil.isNullOrEmpty((CharSequence)messageTitle))
                    {
                        messageTitle = BaseApplication.getApplicationName(this);
                    }

                    String customerId = payloadObject.getString("customerID");
                    customerId = stripOrgPrefix(customerId);

                    // The tickler type arrives as a string. Non-numeric text throws and is caught
                    // below, which drops the message.
                    int ticklerType = Integer.valueOf(payloadObject.getString("ticklerType"));
                    showNotification(messageTitle, alertName, notificationId++, ticklerType, customerId);
                }
            }
            catch (JSONException e)
            {
                // Malformed payloads are ignored.
            }
            catch (Exception e)
            {
                // Malformed payloads are ignored.
            }
        }
    }

    /**
     * Returns the specified org ID, *without* the alias prefix. Ex. "ALIAS-12345" --> "12345"
     * @param orgId Assumed formatting is {AliasName-ActualOrgId} or just {ActualOrgId}
     * @return OrgId without alias, if separated by a hyphen.
     */
    private String stripOrgPrefix(String orgId)
    {
        // Examples: "ALIAS-12345" gives "12345", "ALIAS-12345-" gives "12345", and "12345" is
        // returned as is.
        int closingBracket = orgId.lastIndexOf('-');
        if (closingBracket >= 0)
        {
            String unprefixedId = orgId.substring(closingBracket + 1);
            if (!StringUtil.isNullOrWhitespace((CharSequence)unprefixedId))
            {
                orgId = unprefixedId;
                return orgId;
            }
        }

        // Nothing follows the last hyphen, so use the part between the first and last hyphen.
        int openingBracket = orgId.indexOf('-');
        // The fallback needs two distinct hyphens. With a single trailing hyphen, such as
        // "12345-", the ID is returned unchanged.
        if (openingBracket >= 0 && openingBracket < closingBracket)
        {
            String mangleId = orgId.substring(openingBracket + 1, closingBracket);
            if (!StringUtil.isNullOrWhitespace((CharSequence)mangleId))
            {
                orgId = mangleId;
            }
        }

        return orgId;
    }

    /**
     * Displays a notification.
     * @param title The notification's title.
     * @param msg The notification's text.
     * @param notificationId The notification ID. If a second notification with the
     *                       same ID is shown, it will replace the first.
     * @param customerId The customer ID for the organization that generated the notification.
     */
    private void showNotification(String title, String msg, int notificationId, int ticklerType,
                                  String customerId)
    {
        buildNotification(title, msg, R.drawable.branding_notification_icon,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), true,
                notificationId, ticklerType, customerId);
    }

    private void buildNotification(String title, String msg, int smallIconResId, Uri sound,
                                   boolean autoCancel, int notificationId, int ticklerType,
                                   String customerId)
    {
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent pi = PendingIntent.getActivity(this, notificationId,
                createContentIntent(ticklerType, customerId),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // android.support.v4 is used for backward compatibility.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(smallIconResId)
        .setContentTitle(title)
        .setContentText(msg)
        .setAutoCancel(autoCancel)
        .setSound(sound)
        .setContentIntent(pi);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Creates the intent that opens NotificationActivity for a notification.
     * @return A new Intent object.
     */
    private Intent createContentIntent(int ticklerType, String customerId)
    {
        // These extra keys must match the ones NotificationActivity.handleIntent reads.
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("epic.mychart.android.library.device.notificationactivity#from", "PushNotifications");
        intent.putExtra("epic.mychart.android.library.device.WPGcmListenerService#ticklertype", ticklerType);
        intent.putExtra("epic.mychart.android.library.device.WPGcmListenerService#orgid", customerId);
        return intent;
    }
}
