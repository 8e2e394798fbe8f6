/*
 * Holds a request to connect to a device using a given context. Two requests are equal only when
 * both the device and the context are equal, and hashCode combines the same two fields so that
 * equal requests hash alike.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice
import android.content.Context

/**
 * Model to hold a request to connect to a [device].
 */
internal class ConnectRequest(
    override val device: BluetoothDevice,
    val context: Context
) : DeviceRequest() {
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + context.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectRequest) return false

        if (device != other.device) return false
        if (context != other.context) return false

        return true
    }

    override fun toString(): String {
        return "Connect(device=$device, context=$context)"
    }
}
