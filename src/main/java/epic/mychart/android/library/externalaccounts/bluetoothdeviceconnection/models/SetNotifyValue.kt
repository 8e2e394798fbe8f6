/*
 * Holds a request to write notification descriptor bytes for one characteristic type on a device.
 * The enable flag tells whether those bytes differ from the platform's disable value.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType

/**
 * Model that holds data to set a [bytes] on a [characteristicType] on a [device].
 */
class SetNotifyValue(override val device: BluetoothDevice, val characteristicType: BluetoothCharacteristicType, val bytes: ByteArray) : DeviceRequest() {
    /**
     * Computed once at construction from bytes; any value other than DISABLE_NOTIFICATION_VALUE,
     * including the indication value, counts as enabling.
     */
    val enable = !bytes.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)


    override fun equals(other: Any?): Boolean {
        if (other !is SetNotifyValue) {
            return false
        }

        if (this.device != other.device) {
            return false
        }

        if (this.characteristicType != other.characteristicType) {
            return false
        }

        if (this.bytes.contentEquals(other.bytes).not()) {
            return false
        }

        return true
    }

    /**
     * The array is hashed by content to match equals, which compares bytes with contentEquals; the
     * characteristic type contributes through its uuid.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicType.uuid.hashCode()
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "SetNotifyValue(device=$device, characteristicType=$characteristicType, bytes=${bytes.contentToString()})"
    }
}
