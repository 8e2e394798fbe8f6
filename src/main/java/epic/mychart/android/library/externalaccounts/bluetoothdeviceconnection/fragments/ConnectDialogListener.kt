/*
 * Handles the dialog shown when notifications arrive from a device already linked to another
 * account. The positive button links it here anyway, the negative one disconnects the device and
 * clears the view model's selection, and a dismiss does nothing.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.content.DialogInterface
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager

class ConnectDialogListener(private val fragment: BluetoothDeviceConnectionFragment): AlertDialogHelper.DialogActionListener {
    override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
        fragment.viewModel.getConnectedDevice()?.let { BluetoothDeviceManager.disconnect(it) }
        fragment.viewModel.resetSelection()
    }

    override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
        fragment.viewModel.linkDevice()
    }

    override fun onDismiss(dialog: DialogInterface?) {

    }
}
