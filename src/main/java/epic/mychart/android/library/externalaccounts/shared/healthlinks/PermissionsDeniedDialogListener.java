package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

import java.util.Set;

/**
 * Used when Health Connect granted nothing while unlinked. The result is still applied when the
 * dialog closes, so the screen moves to the linked state and shows its post-link alert.
 */
class PermissionsDeniedDialogListener implements AlertDialogHelper.AlertDialogListener {

    private final HealthLinksFragment fragment;
    private final Set set;
    private final Activity activity;

    /**
     * Creates a new listener for the dialog shown when no Health Connect permission was granted.
     *
     * @param fragment the fragment that processes the permission result.
     * @param set the granted permissions returned by Health Connect.
     * @param activity the activity used for applying the link state.
     */
    PermissionsDeniedDialogListener(HealthLinksFragment fragment, Set set, Activity activity) {

        this.fragment = fragment;
        this.set = set;
        this.activity = activity;
    }

    /**
     * Does nothing; the permission result is applied when the dialog is dismissed.
     * @param dialog the alert dialog
     * @param which the button which was clicked
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Applies the permission result once the dialog has closed.
     * @param dialog the alert dialog being dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        // disableMissing is true here, so each requested row whose permission is absent is marked
        // disabled.
        fragment.applyPermissionsAndSync(set, activity, true);
    }
}
