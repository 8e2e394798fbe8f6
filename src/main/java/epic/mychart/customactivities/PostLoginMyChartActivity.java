/*
 * Base for screens shown after sign-in. onCreate sends the user back to login unless a session
 * user index exists or WPUtil allows the phylactery; otherwise it applies the locale, sets up the
 * phylactery, runs the subclass hook and restores state, and onStart then loads and displays data.
 * DeviceTimer runs between onResume and onPause, and touches and watched text edits refresh its
 * timestamps. doLogout finishes the screen, audits the logout when a patient session exists and
 * opens LoginActivity with logout extras.
 */
package epic.mychart.customactivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import epic.mychart.android.R;
import epic.mychart.general.AuditLog;
import epic.mychart.general.WPLog;
import epic.mychart.prelogin.LoginActivity;
import epic.mychart.utilities.DeviceTimer;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPUtil;

/**
 * An abstract class that includes some basic
 * post-login functionality.
 *
 */


public abstract class PostLoginMyChartActivity extends MyChartActivity implements TextWatcher {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies WPLocale settings to the resources after each configuration change.
        WPLocale.setAll(getResources());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getPreferences();
        // Logout is forced only when both checks fail; either a session user index or a usable
        // phylactery lets the screen stay.
        if (!Session.exists("iLocalUserIndex") && 
                !WPUtil.usePhylactery(prefs, this)) {
            // doLogout finishes this activity, so onStart returns early instead of loading data.
            doLogout(false);
        }
        else {
        	WPLocale.setAll(getResources());
        	WPUtil.setupPhylactery(prefs.edit());
            // The subclass hook runs before restoreState, so whatever it sets up exists when saved
            // and non-configuration state is unpacked.
            onCreateInitialize(savedInstanceState);
            restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isFinishing() || isFinishing())
            return;

        loadAndDisplayData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // DeviceTimer runs only while this screen is in the foreground; onPause stops it.
        DeviceTimer.startTimer(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        DeviceTimer.stopTimer();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Every touch or key event refreshes the device timestamp, while afterTextChanged
        // refreshes the separate activity timestamp for watched fields.
        DeviceTimer.setDeviceTimestamp();
    }

    @Override
    protected AlertDialog.Builder generateNoNetworkAlertBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.generic_noconnectionpostlogin);
        builder.setTitle(R.string.generic_noconnectiontitle);
        // Both OK and cancel finish the screen, so a post-login page without a connection is
        // closed.
        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        return builder;
    }

    /**
     * Hook for proxy changes.
     * Meant to be implemented by a subclass. Default implementation does nothing.
     */
    protected void onProxyChange() {
        // No-op
    }

    /**
     * Called from onCreate for subclass initialization. Default implementation does nothing.
     */
    protected void onCreateInitialize(Bundle savedInstanceState) {
        // No-op
    }

    /**
     * Log out and end session, then return to the login activity.
     */
    public final void doLogout(boolean quittingApp) {
        // The timer is marked timed out and this screen finished before LoginActivity starts;
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing login screen.
        DeviceTimer.setDeviceTimedOut();
        finish();
        WPLocale.reset(getResources());
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("extras_quittingapp", quittingApp);
        loginIntent.putExtra("extras_loggingout", true);
        // Audit entries are written only when a patient access session exists; a user index above
        // 0 means a proxy context, whose exit is logged before the logout, and then the session's
        // audit log is submitted.
        if (Session.get("keep_sPatientAccess") != null) {
            if ((Integer)Session.get("iLocalUserIndex") > 0) {
                WPUtil.audit(new WPLog(WPLog.WPLogType.ProxyExit, 
                        WPLog.CommandActionType.Get,
                        "Leaving proxy context"));
            }
        	WPUtil.audit(new WPLog(WPLog.WPLogType.Logout, 
        	        WPLog.CommandActionType.Put,
        	        "Logout",
        	        true));
            AuditLog auditLog = (AuditLog)Session.get("keep_auditLog");
            auditLog.submitLogs();
        }
        startActivity(loginIntent);
    }

    public void afterTextChanged(Editable s) {
       DeviceTimer.setActivityTimestamp();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        
    }
}
