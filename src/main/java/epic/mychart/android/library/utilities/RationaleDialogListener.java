/*
 * Routes the rationale dialog's buttons: positive continues to the system request for the missing
 * permissions, while negative and dismiss end the request through the caller's callback.
 */
package epic.mychart.android.library.utilities;

import android.content.DialogInterface;

import epic.mychart.android.library.dialogs.AlertDialogHelper;

class RationaleDialogListener implements AlertDialogHelper.DialogActionListener {
    /**
     * The PermissionResultHandler created in ProminentDisclosureHandler.onCompleted; it receives
     * the system request's outcome.
     */
    final PermissionUtil.PermissionRationaleCallback rationaleCallback;
    final ProminentDisclosureHandler handler;
    RationaleDialogListener(ProminentDisclosureHandler handler, PermissionUtil.PermissionRationaleCallback rationaleCallback) {
        this.handler = handler;
        this.rationaleCallback = rationaleCallback;
    }

    @Override
    public void onPositiveClick(DialogInterface o, int which) {
        // If user opts in from Rationale, request only missing permissions
        handler.host.requestPermissionsWithCallback(handler.missingPermissions, rationaleCallback);
    }
    @Override
    public void onNegativeClick(DialogInterface o, int w) {
        // The rationale was declined.
        handler.callback.onCancel();
    }
    @Override
    public void onDismiss(DialogInterface o) {
        handler.callback.onDismiss();
    }
}
