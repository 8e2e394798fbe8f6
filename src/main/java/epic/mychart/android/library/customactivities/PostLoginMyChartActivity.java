package epic.mychart.android.library.customactivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipManager;

import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.utilities.AuditLogger;

/**
 * A MyChartActivity that a user can see after logging in.
 *
 */
public abstract class PostLoginMyChartActivity extends MyChartActivity
        implements TextWatcher, IRemoteOrganizationSupport
{
   /*
    ***********************************************************************************************
    * Member Variables.
    ***********************************************************************************************
    */

    /**
     * Set when a push notification is tapped while no one is logged in; its org and tickler wait in
     * NotificationActivity.
     */
    public static boolean notificationPending = false;

    /**
     * Set when a tapped push notification belongs to another organization than the current one.
     */
    public static boolean orgSwitchPending = false;

    /**
     * Flag indicating whether the receiver has been registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Whether push notifications have been checked; kept in the saved instance state.
     */
    private boolean pushNotificationChecked;

    /**
     * Read from the intent in onCreate. When true, the authentication check in onCreate and the
     * login check in onStart are both skipped.
     */
    protected boolean isOnboarding = false;

    // Broadcast receiver for logout directives.
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with any other action are ignored.
            if ("com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_LOGOUT".equals(intent.getAction()))
            {
                logout();
            }
        }
    };

   /*
    ***********************************************************************************************
    * Object Lifecycle.
    ***********************************************************************************************
    */

    private void applyServerTheme()
    {
        ServerColors serverTheme = new ServerColors(this, WebServer.getCurrent());
        this.setTheme(serverTheme.getTheme().getThemeResource());
    }

    /**
     * Post-login screens open in the local organization's context unless a subclass supports a
     * remote organization's.
     */
    @Override
    public boolean supportsH2GLaunchContext() {
        return false;
    }

    /**
     * Indicates whether the user is logged in.
     *
     * @return True if the user is logged in; otherwise, false.
     */
    private boolean isLoggedIn()
    {
        IApplicationComponentAPI appAPI = (IApplicationComponentAPI) ComponentAPIProvider
                .getSharedInstance().getComponentAPI(
                        ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // When no application API is registered, the user counts as logged out.
        return appAPI != null && appAPI.isFullyAuthenticated();
    }

   /*
    ***********************************************************************************************
    * TextWatcher.
    ***********************************************************************************************
    */

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
        // Don't care
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        // Don't care
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // Any edit in a watched text field resets the inactivity timer.
        DeviceTimer.reset();
    }

    /**
     * Start monitoring the user's location.
     */
    public void startLocationMonitoring()
    {
        // If location sharing is allowed, start monitoring the user's location.
        AccessResult locationAccessResult = AppointmentLocationManager.getAccessResult(this);

        // Any result other than ACCESS_ALLOWED stops monitoring and passes the result on.
        // Monitoring is started only when it is not already running, so repeated resumes do not
        // restart it.
        if (locationAccessResult != AccessResult.ACCESS_ALLOWED)
        {
            // Don't monitor location.
            AppointmentArrivalMonitoringManager.stopMonitoring(this);
            AppointmentArrivalMonitoringManager.handleAccessResult(this, locationAccessResult);
        }
        else
        {
            // Make sure location monitoring is active.
            if (!AppointmentLocationManager.isMonitoring())
            {
                AppointmentLocationManager.startMonitoring(this);
            }
        }
    }

   /*
    ***********************************************************************************************
    * Logout
    ***********************************************************************************************
    */

    public final void logout()
    {
        AuditLogger.logout(this);
    }

    protected void checkLocationOnResume()
    {
        startLocationMonitoring();
    }

   /*
    ***********************************************************************************************
    * MyChartActivity overrides
    ***********************************************************************************************
    */

    /**
     * When true, location monitoring is started as the activity resumes. Defaults to true.
     *
     * @return True to start location monitoring on resume; otherwise, false.
     */
    public boolean isLocationMonitoringEnabled()
    {
        return true;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Subclasses returning false only skip starting location monitoring here; the tooltip
        // manager is still notified.
        if (isLocationMonitoringEnabled())
        {
            startLocationMonitoring();
        }
        ToolTipManager.updateTooltips(this);
    }

    // ----- Main Activity Lifecycle -----

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null)
        {
            // A missing key means not onboarding.
            isOnboarding = bundleExtras.getBoolean("PostLoginMyChartActivity#isOnboarding", false);
        }

        if (!isOnboarding)
        {
            // A user who is not fully authenticated is logged out and the activity finishes before
            // any setup, so onPostLoginCreate never runs.
            if(!WPUser.getCurrentUserOrNew().isFullyAuthenticated())
            {
                logout();
                finish();
                return;
            }
        }

        // After a device timeout onCreate stops here without finishing: no proxy switch, server
        // theme, state restore or onPostLoginCreate.
        if(DeviceTimer.isTimedOut())
        {
            return;
        }

        // Set up extras
        if (bundleExtras != null)
        {
            // The key is checked first because getInt returns 0 for a missing key, which would
            // switch to index 0.
            if (bundleExtras.containsKey("PostLoginMyChartActivity#patientIndex"))
            {
                int patientIndex = bundleExtras.getInt("PostLoginMyChartActivity#patientIndex");
                WPUser.getCurrentUserOrNew().switchProxyContext(this, patientIndex);
            }
        }

        // The server theme is applied before the state restore and onPostLoginCreate build any
        // content, so their views take it.
        applyServerTheme();

        restoreState(savedInstanceState);

        if(savedInstanceState != null)
        {
            // This key must match the one written in onSaveInstanceState.
            pushNotificationChecked = savedInstanceState.getBoolean(".springboard.MainActivity#pushnotificationchecked", false);
        }

        onPostLoginCreate(savedInstanceState);
   }

    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data)
    {
        //Override if necessary
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that arrive after logout are not forwarded to subclasses.
        if (!isLoggedIn())
        {
            return;
        }

        onPostLoginActivityResult(requestCode, resultCode, data);
    }

    protected void onPostLoginCreate(Bundle savedInstanceState)
    {
        //Override if necessary
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only a receiver registered in onStart is unregistered, and the flag is reset with it.
        if(receiverRegistered)
        {
            BroadcastManager.unregisterReceiver(this, logoutReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Nothing is saved while the activity is finishing.
        if (!isFinishing() && outState != null)
        {
            outState.putBoolean(".springboard.MainActivity#pushnotificationchecked", this.pushNotificationChecked);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, so a screen returned to after logout finishes, except during
        // onboarding.
        if (!isLoggedIn() && !isOnboarding)
        {
            finish();
            return;
        }

        // The flag stays true until onDestroy, so stop and start cycles register the receiver only
        // once.
        if (!receiverRegistered)
        {
            BroadcastManager.registerReceiverForAction(this, logoutReceiver, "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_LOGOUT");
        }

        receiverRegistered = true;

        // Content is refreshed only for an activity that has not been finished.
        if (!isFinishing())
        {
            refreshContent();
        }
    }
}
