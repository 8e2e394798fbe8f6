package epic.mychart.android.library.pushnotifications;

import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.general.AppInfo;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.NotificationUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import epic.mychart.android.library.utilities.ActivityUtil;

/**
 * Trampoline activity opened by tapping a push notification. It records the notification's org and
 * tickler in static fields, which outlive this activity after it finishes, and then launches the
 * app or just finishes.
 */
public class NotificationActivity extends MyChartActivity
{
    private static boolean m_handled = false;
    private static String m_orgId;
    private static TicklerType m_pendingTickler;

    /**
     * Gets the organization ID of the pending push notification.
     * @return The orgid (AKA customerID), or null.
     */
    public static String getOrgId()
    {
        return m_orgId;
    }

    /**
     * Gets whether or not the reminder resulting from a push notification has been handled (not to be confused with
     * whether or not the organization has been switched yet).
     * @return A boolean indicating true if we have handled the intent; false otherwise.
     */
    public static boolean isHandled()
    {
        return m_handled;
    }

    public static void setHandled(boolean handled)
    {
        m_handled = handled;
    }

    /**
     * Gets the organization ID a push notification's customer ID suffix stands for; an empty
     * suffix stands for the current organization.
     */
    public static String resolveOrgId(String customerIdSuffix)
    {
        return customerIdSuffix == null || customerIdSuffix.isEmpty() ? AppInfo.getCurrentOrgId() : customerIdSuffix;
    }

    @Override
    protected void loadContent()
    {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onSaveState(Bundle outState)
    {
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected boolean handleSession(Object data)
    {
        return false;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onContentReady()
    {
    }

    @Override
    protected void onContentFailed()
    {
    }

    @Override
    protected boolean isDataAvailable()
    {
        return false;
    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must run before verifyOrgId, because it fills m_orgId and m_pendingTickler, which
        // verifyOrgId reads.
        handleIntent(getIntent());
        handleNotificationTap(getIntent());

        if (ActivityUtil.isLoggedIn())
        {
            verifyOrgId(true);
        }
        else
        {
            // When not logged in, the org check is not done now. The pending org and tickler stay
            // set, and this flag is raised instead.
            PostLoginMyChartActivity.notificationPending = true;
        }

        launchAndFinish();
    }

    private static void handleIntent(Intent intent)
    {
        String from = intent.getStringExtra("epic.mychart.android.library.device.notificationactivity#from");
        if (from != null && from.equals("PushNotifications"))
        {
            m_orgId = intent.getStringExtra("epic.mychart.android.library.device.WPGcmListenerService#orgid");
            // A missing extra gives -1.
            m_pendingTickler = TicklerType.fromValue(intent.getIntExtra("epic.mychart.android.library.device.WPGcmListenerService#ticklertype", -1));
        }
        else
        {
            // Clear any progress on pending notifications, since this isn't a notification.
            clearPendingState();
        }

        // This runs on both branches, so a launch that isn't from a notification sets pendingOrgId
        // back to null.
        LoginActivity.pendingOrgId = m_orgId;
    }

    /**
     * A notification built by NotificationUtil carries what its tap opens: a push message, whose deep link opens in
     * the message's organization and for its person (after a login when no one is signed in), or another screen.
     */
    private void handleNotificationTap(Intent intent)
    {
        Intent launchIntent = intent.getParcelableExtra(NotificationUtil.LaunchIntentExtraKey);
        RemoteMessage remoteMessage = (launchIntent != null ? launchIntent : intent).getParcelableExtra(NotificationUtil.RemoteMessageExtraKey);
        if (remoteMessage != null)
        {
            DeepLinkManager.executeRemoteMessage(this, remoteMessage);
        }
        else if (launchIntent != null && ActivityUtil.isLoggedIn())
        {
            startActivity(launchIntent);
        }
    }

    // Compares the org of the pending notification (if any) with the current org.
    public static void verifyOrgId(boolean isHandled)
    {
        if (m_orgId != null && m_pendingTickler != null)
        {
            String currentAppOrgId = AppInfo.getCurrentOrgId();
            // IDs match when they are equal or when the current org ID starts with the
            // notification's ID plus a hyphen. For example, "12345" matches both "12345" and
            // "12345-2".
            if (m_orgId.equals(currentAppOrgId) ||
                    currentAppOrgId.startsWith(m_orgId + "-"))
            {
                LoginActivity.pendingOrgId = null;
                if (isHandled)
                {
                    m_handled = true;
                }
            }
            else
            {
                PostLoginMyChartActivity.orgSwitchPending = true;

                // Setup description for new organization, for login screen.
                LoginActivity.pendingOrgId = m_orgId;
            }
        }

        // The state is cleared on every path, so a second call changes nothing until a new
        // notification arrives.
        clearPendingState();
    }

    private static void clearPendingState()
    {
        m_orgId = null;
        m_pendingTickler = null;
    }

    private void launchAndFinish()
    {
        // The app's launch intent is started only when no other activity of this task sits below
        // this one.
        if (isTaskRoot())
        {
            startActivity(BaseApplication.getLaunchIntent(this));
        }
        finish();
    }
}
