/*
 * Lists the services that BluetoothCharacteristicType.serviceType maps into, each by a short hex
 * UUID string expanded through toFullUuid into java UUID and ParcelUuid forms.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.os.ParcelUuid
import java.util.UUID

enum class BluetoothServiceType(val uuid: String) {
    GENERIC_ACCESS_PROFILE(uuid = "1800"),
    GENERIC_ATTRIBUTE_PROFILE(uuid = "1801"),
    DEVICE_INFORMATION(uuid = "180A"),
    BATTERY(uuid = "180F"),
    USER_DATA(uuid = "181C"),
    RECONNECTION_CONFIGURATION(uuid = "1829"),
    ELAPSED_TIME(uuid = "183F"),
    GENERIC_HEALTH_SENSOR(uuid = "1840"),

    UNKNOWN(uuid = "");

    /**
     * Both properties build a new object on each access rather than caching one.
     */
    val parcelUuid: ParcelUuid get() = ParcelUuid.fromString(uuid.toFullUuid())
    val UUID: UUID get() = java.util.UUID.fromString(uuid.toFullUuid())
}
