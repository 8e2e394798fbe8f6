/*
 * Turns the outcome of a permission request into calls on the caller's callback stored in a
 * ProminentDisclosureHandler, first showing a denied dialog when that handler's settings ask for
 * one. The dialog is given handler.callback directly, so its button and dismiss outcomes go
 * straight to the caller and bypass this class.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

class PermissionResultHandler implements PermissionUtil.PermissionRationaleCallback {
    final ProminentDisclosureHandler handler;
    PermissionResultHandler(ProminentDisclosureHandler handler) { this.handler = handler; }

    @Override
    public void onPermanentlyDenied() {
        // When both resource IDs are 0, no denied dialog is configured and the denial falls
        // through to onCancel.
        if (handler.deniedTitleResId != 0 || handler.deniedMessageResId != 0) {
            if (handler.deniedBehavior == PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR ||
                    handler.deniedBehavior == PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN) {
                Context context = handler.host.getContext();
                // Passing true adds the settings action: the positive button opens the app
                // settings screen instead of reporting onSkip.
                PermissionUtil.showPermissionDialog(context, handler.deniedTitleResId, handler.deniedMessageResId,
                        handler.positiveButtonResId, handler.negativeButtonResId, true, handler.callback);
                return;
            }
        }
        handler.callback.onCancel();
    }

    @Override
    public void onCancel() {
        // An ordinary denial gets a dialog only under ALWAYS_SHOW_ERROR; with
        // SHOW_IF_NEVER_ASK_AGAIN it goes straight to onCancel.
        if ((handler.deniedTitleResId != 0 || handler.deniedMessageResId != 0) &&
                handler.deniedBehavior == PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR) {
            Context context = handler.host.getContext();
            PermissionUtil.showPermissionDialog(context, handler.deniedTitleResId, handler.deniedMessageResId,
                    handler.positiveButtonResId, handler.negativeButtonResId, false, handler.callback);
        } else {
            handler.callback.onCancel();
        }
    }

    @Override
    public void onDismiss() {
        handler.callback.onDismiss();
    }
    @Override
    public void onGranted() {
        handler.callback.onGranted();
    }
    /**
     * Does nothing, so a skip reported here never reaches handler.callback.
     */
    @Override
    public void onSkip() { }
}
