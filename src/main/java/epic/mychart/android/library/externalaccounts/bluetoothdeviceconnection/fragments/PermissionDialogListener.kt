/*
 * Reacts to the buttons of the dialog shown after a permission request is denied. Cancel closes
 * the onboarding component. Set permissions requests the fragment's pendingPermissionGroup again
 * when canRetry is true, and otherwise opens the app's settings page, whose result restarts the
 * disclosure flow.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.content.Context
import android.content.DialogInterface
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.utilities.PermissionUtil

class PermissionDialogListener(private val canRetry: Boolean, private val fragment: BluetoothDeviceConnectionFragment, private val context: Context): AlertDialogHelper.DialogActionListener {

    override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
        fragment.getComponentHost()?.dismissComponent(fragment.id)
    }

    override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
        if (canRetry) {
            // If no group is pending, nothing is requested and the dialog just closes.
            fragment.pendingPermissionGroup?.let {
                fragment.permissionRequestLauncher.launch(it.permissions)
            }
            return
        }
        // We can't retry requesting permissions, send the user to the app's settings page
        fragment.appSettingsLauncher.launch(PermissionUtil.createAppSettingsIntent(context))
    }

    override fun onDismiss(dialog: DialogInterface?) {
    }
}
