/*
 * Holds a Bluetooth device together with its GATT connection and its health device info, and
 * either of the last two may be null. Equality and hashing use all three values, and a null gatt
 * or info hashes as 0.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice

/**
 * [device] Currently connected device.
 * [gatt] Current Bluetooth GATT connection instance.
 * [info] Information associated with this device.
 */
internal class ConnectedDevice (
    private var device: BluetoothDevice,
    val gatt: BluetoothGatt?,
    var info: HealthDevice?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConnectedDevice) return false

        if (device != other.device) return false
        if (gatt != other.gatt) return false
        if (info != other.info) return false

        return true
    }

    /**
     * Uses the same three fields as equals, so equal instances hash alike. Reassigning info
     * changes the result.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + (gatt?.hashCode() ?: 0)
        result = 31 * result + (info?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ConnectedDevice(device=$device, gatt=$gatt, info=$info)"
    }
}
