/*
 * Holds a request for a device's MTU. Equality and hashCode depend only on the device, so two
 * requests for the same device count as duplicates.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice

/**
 * Model to hold a request for a [device]'s MTU value.
 */
internal class RequestMtu(override val device: BluetoothDevice) : DeviceRequest() {

    override fun hashCode(): Int {
        return device.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RequestMtu) return false

        if (device != other.device) return false

        return true
    }

    override fun toString(): String {
        return "RequestMTU(device=$device)"
    }

    companion object
}
