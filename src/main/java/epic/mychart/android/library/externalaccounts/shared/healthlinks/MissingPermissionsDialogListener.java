package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.widget.SwitchCompat;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

/**
 * Answers the missing-permission dialog raised when a Google Fit row is turned on. Yes goes back
 * through Google sign-in for the new scope. No turns the row's toggle back off. Dismiss changes
 * nothing.
 */
class MissingPermissionsDialogListener implements AlertDialogHelper.DialogActionListener {

    private final HealthLinksFragment fragment;
    private final Activity activity;
    private final SwitchCompat toggle;

    /**
     * Creates a new listener for the dialog shown when a Google Fit row lacks its permission.
     *
     * @param fragment the fragment that requests the missing permissions.
     * @param activity the activity used to request the missing permissions.
     * @param toggle the row toggle that is switched off if the request is declined.
     */
    MissingPermissionsDialogListener(HealthLinksFragment fragment, Activity activity, SwitchCompat toggle) {

        this.fragment = fragment;
        this.activity = activity;
        this.toggle = toggle;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {

        toggle.setChecked(false);
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {

        fragment.requestNewPermissions(activity);
    }
}
