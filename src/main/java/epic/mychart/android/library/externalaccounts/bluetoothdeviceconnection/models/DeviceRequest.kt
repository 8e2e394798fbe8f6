package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice

/**
 * A queued request to a [device].
 */
abstract class DeviceRequest {
    abstract val device: BluetoothDevice
}
