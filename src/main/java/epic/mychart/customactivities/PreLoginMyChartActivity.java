/*
 * Base for screens used before sign-in: onCreate restores saved and non-configuration state, and
 * onStart loads and displays data unless the screen is finishing. Once markAsDone is called, the
 * next onPause finishes the screen, so a one-time step is not returned to. It stops DeviceTimer on
 * resume, builds a no-network alert unless the intent marks a logout, and reads the quitting and
 * logging-out extras that doLogout puts on its intent.
 */
package epic.mychart.customactivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import epic.mychart.android.R;
import epic.mychart.utilities.DeviceTimer;
import epic.mychart.utilities.Session;

/**
 * An abstract class that includes some basic
 * pre-login functionality.
 *
 */

public abstract class PreLoginMyChartActivity extends MyChartActivity implements OneTimeMyChartActivity {

    private boolean isDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onStart() {

        super.onStart();

        if (isFinishing())
            return;

        loadAndDisplayData();
    }

    @Override
    protected void onResume() {
        
        super.onResume();

        // Stops any DeviceTimer left running so it does not run while a pre-login screen is shown.
        DeviceTimer.stopTimer();
    }

    @Override
    protected void onPause() {
        if (isDone){
            finish();
        }
        super.onPause();
    }

    @Override
    protected AlertDialog.Builder generateNoNetworkAlertBuilder() {
        AlertDialog.Builder builder = null;

        // Returns null while logging out; otherwise the alert cannot be cancelled, so the user
        // must open wireless settings or quit.
        if (!areLoggingOut()) {
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(R.string.generic_noconnectionprelogin);
            builder.setTitle(R.string.generic_noconnectiontitle);
            builder.setPositiveButton(R.string.generic_noconnectionsettingsbutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    // FLAG_ACTIVITY_NEW_TASK opens the system settings in their own task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
            builder.setNegativeButton(R.string.generic_noconnectionquitbutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        return builder;
    }

    @Override
    public void markAsDone() {
        isDone = true;
    }

    /**
     * Checks if the user is quitting the app and finishes this activity if so
     */
    public void handleQuittingApp() {

        if (getIntent().getBooleanExtra("extras_quittingapp", false))
            finish();
        // The Session flag is removed once read, so only one pre-login screen finishes because of
        // it, whereas the intent extra stays on the intent.
        if (Session.get("extras_quittingapp") != null) {
            Session.remove("extras_quittingapp");
            finish();
        }
    }

    /**
     * Determines if this activity was started because the user is logging out.
     */
    public boolean areLoggingOut() {
        return (getIntent().getBooleanExtra("extras_loggingout", false));
    }
}
