/*
 * Describes one pending write of a byte payload to a given characteristic type on a Bluetooth
 * device, as a DeviceRequest. Equality and hashing go by value, so two separately built writes
 * with the same device, characteristic type, write type and byte contents count as the same
 * request.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType

internal class BluetoothWriteOperation(
    override val device: BluetoothDevice,
    val characteristicType: BluetoothCharacteristicType,
    val writeType: Int,
    val bytes: ByteArray
) : DeviceRequest(){

    /**
     * Bytes are compared by content with contentEquals, because == on arrays would compare only
     * references.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BluetoothWriteOperation) return false
        return device == other.device
                && characteristicType == other.characteristicType
                && writeType == other.writeType
                && bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicType.uuid.hashCode()
        result = 31 * result + writeType
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Write(device=$device, characteristicType=$characteristicType, writeType=$writeType, bytes=${bytes.contentToString()})"
    }
}
