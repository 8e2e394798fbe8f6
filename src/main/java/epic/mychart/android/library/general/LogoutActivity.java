/*
 * Shows a themed screen during logout and coordinates its own finish through broadcasts. onCreate
 * colors the background, registers a receiver for the finish action and then broadcasts that the
 * activity has launched. A finish request made with createFinishLogoutIntent either finishes at
 * once or, when delayed, sets delayFinish. In the delayed case, the next onResume runs
 * logoutIfAvailable and completeLogout before finishing. delayFinish is saved in onSaveState and
 * restored in onCreate, so a pending delayed finish survives recreation.
 */
package epic.mychart.android.library.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.utilities.AuditLogger;

public class LogoutActivity extends MyChartActivity {

    /**
     * The instance-state key for delayFinish, written in onSaveState and read in onCreate.
     */
    private static final String STATE_DELAY_FINISH = "LogoutActivity#KEY_DELAY_FINISH";

    /**
     * Broadcast at the end of onCreate to announce that this activity has started.
     */
    private static final String ACTION_LOGOUT_ACTIVITY_LAUNCHED = "epic.mychart.android.library.broadcast.LogoutActivity" +
            "#ACTION_LOGOUT_ACTIVITY_LAUNCHED";
    /**
     * The only action the receiver acts on; createFinishLogoutIntent builds intents with it.
     */
    private static final String ACTION_FINISH_LOGOUT_ACTIVITY = "epic.mychart.android.library.broadcast.LogoutActivity" +
            "#ACTION_FINISH_LOGOUT_ACTIVITY";

    private static final String EXTRA_DELAY_LOGOUT_ACTIVITY_FINISH = "LogoutActivity#EXTRA_DELAY_LOGOUT_ACTIVITY_FINISH";

    /**
     * True when a finish request asked to wait; onResume then completes the logout steps before
     * finishing.
     */
    private boolean delayFinish = false;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored. A missing delay extra reads as false, so the activity
            // finishes immediately.
            if (ACTION_FINISH_LOGOUT_ACTIVITY.equals(BroadcastGlobalsKt.getBroadcastAction(intent))) {
                boolean shouldDelayFinish = intent.getBooleanExtra(EXTRA_DELAY_LOGOUT_ACTIVITY_FINISH, false);
                if (shouldDelayFinish) {
                    delayFinish = true;
                } else {
                    finish();
                }
            }
        }
    };

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, LogoutActivity.class);
        // CLEAR_TOP clears activities above an existing LogoutActivity instance in the task
        // instead of stacking another copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createFinishLogoutIntent(boolean shouldDelayFinish) {
        android.content.Intent intent = new android.content.Intent(ACTION_FINISH_LOGOUT_ACTIVITY);
        intent.putExtra(EXTRA_DELAY_LOGOUT_ACTIVITY_FINISH, shouldDelayFinish);
        return intent;
    }

    @Override
    protected boolean handleSession(Object obj) {
        return false;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onContentFailed() {

    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected void loadContent() {

    }

    /**
     * Always returns true, so the base class intercepts the back action.
     */
    @Override
    public boolean shouldInterceptBack() {
        return true;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void onSaveState(final Bundle outState) {
        outState.putBoolean(STATE_DELAY_FINISH, delayFinish);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_logout);

        // Check to see if we should complete the logout process in onResume
        if (savedInstanceState != null) {
            // A missing key defaults to false, which means no delayed finish.
            delayFinish = savedInstanceState.getBoolean(STATE_DELAY_FINISH, false);
        }

        View backgroundView = findViewById(R.id.wp_logout_background);
        IPETheme theme = ContextProvider.getCurrentTheme();
        // If the view or the current theme is missing, the background keeps the layout's own
        // color.
        if (backgroundView != null && theme != null) {
            backgroundView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        // The receiver is registered before the launch broadcast, so a finish broadcast sent in
        // response can be received. It uses the application context, which is the same context
        // used to unregister it in onDestroy.
        BroadcastManager.registerReceiverForAction(getApplicationContext(), finishReceiver, ACTION_FINISH_LOGOUT_ACTIVITY);
        BroadcastManager.sendBroadcastAction(this, ACTION_LOGOUT_ACTIVITY_LAUNCHED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with the same application context used in onCreate, so the receiver is not
        // left registered after the activity is destroyed.
        BroadcastManager.unregisterReceiver(getApplicationContext(), finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, whether or not a delayed finish is pending.
        LogoutManager.Companion.setForceLogout(true);

        // Only a delayed finish request reaches here: logoutIfAvailable runs first, then
        // completeLogout, then finish().
        if (delayFinish) {
            // continue the logout process and finish the activity
            LogoutManager.Companion.logoutIfAvailable();
            AuditLogger.completeLogout();
            finish();
        }
    }
}
