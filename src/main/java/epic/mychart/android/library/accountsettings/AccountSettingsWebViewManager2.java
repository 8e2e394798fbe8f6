/*
 * Account settings web view manager that asks for an account settings refresh when a detaching
 * fragment still has a context, and intercepts logout deep links. For a logout link it schedules a
 * logout ten seconds later and shows an alert, and dismissing the alert logs out at once and
 * cancels the delayed logout. All other links go to the base class handling.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.utilities.AuditLogger;

import java.util.Optional;

public class AccountSettingsWebViewManager2 extends MyChartWebViewFragmentManager {

    /**
     * Broadcasts a request to refresh the account settings.
     */
    private static void sendRefreshAccountSettingsBroadcast(Context context) {
        BroadcastManager.sendBroadcastAction(context, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_ACCOUNT_SETTINGS");
    }

    @Override
    public void onDetach(MyChartWebViewFragment fragment) {
        // The broadcast is skipped when the fragment has already lost its context, and it is sent
        // before the base class detach runs.
        Optional.ofNullable(fragment.getContext()).ifPresent(context -> sendRefreshAccountSettingsBroadcast(context));
        super.onDetach(fragment);
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        return false;
    }

    @Override
    public void onEpicHttpRequest(final MyChartWebViewFragment fragment, IDeepLink deepLink, PEOrganizationInfo hurObject) {

        // The URL is lowercased before the substring test against the logout feature string, so a
        // URL containing that string anywhere takes this branch.
        if (deepLink.getUrl().toLowerCase().contains(DeepLinkFeatureIdentifier.LOGOUT.getFeatureString())) {
            // Log out after 10 seconds
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Covers a fragment that detached before the delay elapsed or the dialog was
                    // dismissed.
                    Context context = fragment.getContext();
                    if (context == null) {
                        return;
                    }
                    AuditLogger.logOut(context);
                }
            };
            // The delay is 10000 milliseconds, and a Handler built with no arguments posts to the
            // calling thread's looper.
            handler.postDelayed(runnable, 10000);

            // Prompt user of automatic logout
            AlertDialogHelper.AlertDialogListener listener = new AlertDialogHelper.AlertDialogListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

                // Dismissal, not the empty click handler, triggers the logout. Passing null to
                // removeCallbacksAndMessages clears every callback on this handler, which here is
                // only the delayed logout.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Log out as soon as the alert is dismissed.
                    runnable.run();

                    // Cancels the pending delayed logout
                    handler.removeCallbacksAndMessages(null);
                }
            };
            // The alert has an empty title and shows the maximum two-factor attempts message.
            AlertDialogHelper.showAlertDialog(fragment.getContext(), "", fragment.getContext().getResources().getString(R.string.wp_alert_max_two_factor_attempts_message), null, listener);
        } else {
            super.onEpicHttpRequest(fragment, deepLink, hurObject);
        }
    }

}
