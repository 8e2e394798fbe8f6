/*
 * Shows a centered spinner while it checks one account's feature-load status every 250 ms on the
 * main thread. It broadcasts executePendedDeepLink and closes when the status is neither LOADING
 * nor PARTIALLY_LOADED, and closes without broadcasting once the deadline passes. Checks run only
 * between onResume and onPause, while the deadline is fixed in onCreate, so time spent paused
 * still counts toward it.
 */
package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.general.WPUser;

/**
 * Shown while a deep link waits for the feature security of an account to load. Once loading is
 * over it sends the "executePendedDeepLink" broadcast that runs the waiting link, and closes; it
 * also closes when the timeout passes first.
 */
public class DeepLinkLoadingActivity extends CoreActivity {
    private static final String EXTRA_ACCOUNT_ID = "epic.mychart.android.library.customactivities.DeepLinkLoadingActivity#accountId";
    private static final String EXTRA_TIMEOUT = "epic.mychart.android.library.customactivities.DeepLinkLoadingActivity#timeout";
    private static final long POLL_INTERVAL_MILLIS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accountId;
    private long deadline;

    public static Intent makeIntent(Context context, String accountId, int timeoutMillis) {
        Intent intent = new Intent(context, DeepLinkLoadingActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_TIMEOUT, timeoutMillis);
        // Starting an activity from a non-activity context requires NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private final Runnable checkLoadStatus = new Runnable() {
        @Override
        public void run() {
            IAuthenticationComponentAPI.FeatureLoadStatus status = WPUser.getFeatureStatusForAccount(accountId);
            // Any other status, null included, counts as finished.
            if (status != IAuthenticationComponentAPI.FeatureLoadStatus.LOADING
                    && status != IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                BroadcastManager.sendBroadcast(DeepLinkLoadingActivity.this, new Intent("executePendedDeepLink"));
                finish();
            } else if (SystemClock.elapsedRealtime() >= deadline) {
                finish();
            } else {
                handler.postDelayed(this, POLL_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        // elapsedRealtime is not moved by wall-clock changes. A missing timeout extra gives 0, so
        // the first check that finds loading still in progress closes the screen.
        deadline = SystemClock.elapsedRealtime() + getIntent().getIntExtra(EXTRA_TIMEOUT, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the pending check, so checks don't run while the screen is paused.
        handler.post(checkLoadStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(checkLoadStatus);
    }
}
