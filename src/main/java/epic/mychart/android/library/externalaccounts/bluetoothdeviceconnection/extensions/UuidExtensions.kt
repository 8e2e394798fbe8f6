package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import java.util.UUID

// Bluetooth Base UUID; 16-bit assigned numbers sit in bits 96-111 (0000xxxx-...).
private const val BLUETOOTH_BASE_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB"

/**
 * Expands a 16-bit assigned number ("180A") to its full 128-bit UUID string.
 */
fun String.toFullUuid(): String = "0000$this$BLUETOOTH_BASE_UUID_SUFFIX"

/**
 * Reduces a UUID built on the Bluetooth Base UUID to its 16-bit short form; any other UUID
 * is returned in full.
 */
fun UUID.toShortUuid(): String {
    val full = toString().uppercase()
    return if (full.startsWith("0000") && full.endsWith(BLUETOOTH_BASE_UUID_SUFFIX)) full.substring(4, 8) else full
}
