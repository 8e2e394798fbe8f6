/*
 * Holds every option of one permission request and continues that request after the core library's
 * disclosure step. A skipped disclosure ends in onDismiss. A completed one leads to an optional
 * rationale dialog and then to the system request for the missing permissions.
 * PermissionResultHandler and RationaleDialogListener read its fields directly.
 */
package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

class ProminentDisclosureHandler implements IOnProminentDisclosuresCompleted {
    final PermissionUtil.PermissionResultCallback callback;
    /**
     * Every requested permission, including any that were already granted; used only for the
     * rationale check.
     */
    final String[] permissions;
    /**
     * The permissions that were not granted when the request started; these are the only ones
     * passed to the host.
     */
    final String[] missingPermissions;
    final int deniedTitleResId;
    final int deniedMessageResId;
    final PermissionUtil.DeniedPermissionBehaviorEnum deniedBehavior;
    final PermissionUtil.PermissionHost host;
    final int positiveButtonResId;
    final int negativeButtonResId;
    final int rationaleTitleResId;
    final int rationaleMessageResId;
    ProminentDisclosureHandler(
            PermissionUtil.PermissionResultCallback callback, int deniedTitleResId, int deniedMessageResId,
            PermissionUtil.DeniedPermissionBehaviorEnum deniedBehavior, PermissionUtil.PermissionHost host, int positiveButtonResId, int negativeButtonResId,
            int rationaleTitleResId, int rationaleMessageResId, String[] permissions, String[] missingPermissions) {
        this.callback = callback;
        this.deniedTitleResId = deniedTitleResId;
        this.deniedMessageResId = deniedMessageResId;
        this.deniedBehavior = deniedBehavior;
        this.host = host;
        this.positiveButtonResId = positiveButtonResId;
        this.negativeButtonResId = negativeButtonResId;
        this.rationaleTitleResId = rationaleTitleResId;
        this.rationaleMessageResId = rationaleMessageResId;
        this.permissions = permissions;
        this.missingPermissions = missingPermissions;
    }
    @Override
    public void onSkipped() {
        // Prominent disclosure dialog was dismissed
        callback.onDismiss();
    }

    @Override
    public void onCompleted() {
        PermissionResultHandler resultHandler = new PermissionResultHandler(this);
        // The rationale dialog appears only when a rationale title or message is set and at least
        // one requested permission needs a rationale. Its listener passes the same resultHandler
        // on when the user accepts.
        if ((rationaleTitleResId != 0 || rationaleMessageResId != 0) &&
                PermissionUtil.needsRationale(host.getActivity(), permissions)) {
            AlertDialogHelper.showAlertDialog(host.getContext(), rationaleTitleResId, rationaleMessageResId, positiveButtonResId, negativeButtonResId, new RationaleDialogListener(this, resultHandler));
        } else {
            // request missing permissions
            host.requestPermissionsWithCallback(missingPermissions, resultHandler);
        }
    }
}
