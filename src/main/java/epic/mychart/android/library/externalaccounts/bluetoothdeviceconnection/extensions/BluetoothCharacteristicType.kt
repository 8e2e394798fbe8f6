/*
 * Names the Bluetooth characteristics the app recognizes, each by a short hex UUID string, and
 * ties each one to the BluetoothServiceType that groups it. Incoming GATT characteristics become
 * entries through fromCharacteristic, which goes through fromUuid and fromUuidString, with UNKNOWN
 * as the fallback; entries turn back into java UUIDs through toFullUuid. hasEncryptedValue flags
 * three entries, and the companion holds a fixed list of entries for reading before pairing.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

enum class BluetoothCharacteristicType(val uuid: String) {
    DEVICE_NAME(uuid = "2A00"),
    APPEARANCE(uuid = "2A01"),

    SERVICE_CHANGED(uuid = "2A05"),
    CLIENT_SUPPORTED_FEATURES(uuid = "2B29"),
    DATABASE_HASH(uuid = "2B2A"),
    SERVER_SUPPORTED_FEATURES(uuid = "2B3A"),


    SYSTEM_ID(uuid = "2A23"),
    MODEL_NUMBER(uuid = "2A24"),
    SERIAL_NUMBER(uuid = "2A25"),
    FIRMWARE_REVISION(uuid = "2A26"),
    HARDWARE_REVISION(uuid = "2A27"),
    SOFTWARE_REVISION(uuid = "2A28"),
    MANUFACTURER_NAME(uuid = "2A29"),
    MEDICAL_UDI(uuid = "2BFF"),

    BATTERY_LEVEL(uuid = "2A19"),
    BATTERY_CRITICAL_STATUS(uuid = "2BE9"),
    BATTERY_HEALTH_STATUS(uuid = "2BEA"),
    BATTERY_HEALTH_INFO(uuid = "2BEB"),
    BATTERY_INFO(uuid = "2BEC"),
    BATTERY_LEVEL_STATUS(uuid = "2BED"),
    BATTERY_TIME_STATUS(uuid = "2BEE"),
    ESTIMATED_SERVICE_DATE(uuid = "2BEF"),
    BATTERY_ENERGY_STATUS(uuid = "2BF0"),

    FIRST_NAME(uuid = "2A8A"),
    LAST_NAME(uuid = "2A90"),
    DATABASE_CHANGE_INCREMENT(uuid = "2A99"),
    USER_INDEX(uuid = "2A9A"),
    USER_CONTROL_POINT(uuid = "2A9F"),

    RC_FEATURE(uuid = "2B1D"),
    RC_SETTINGS(uuid = "2B1E"),
    RC_CONTROL_POINT(uuid = "2B1F"),

    CURRENT_ELAPSED_TIME(uuid = "2BF2"),

    LIVE_HEALTH_OBSERVATIONS(uuid = "2B8B"),
    HEALTH_SENSOR_FEATURES(uuid = "2BF3"),
    GHS_CONTROL_POINT(uuid = "2BF4"),

    SECURITY_LEVELS(uuid = "2BF5"),

    /**
     * Fallback for any UUID that matches no other entry; it has its own serviceType and toString
     * branches.
     */
    UNKNOWN(uuid = "");

    val serviceType: BluetoothServiceType
        get() {
            // The when covers every entry with no else branch, so adding an entry will not compile
            // until it is placed under a service type here.
            return when (this) {
                DEVICE_NAME, APPEARANCE -> BluetoothServiceType.GENERIC_ACCESS_PROFILE

                SERVICE_CHANGED, CLIENT_SUPPORTED_FEATURES, DATABASE_HASH, SERVER_SUPPORTED_FEATURES ->
                    BluetoothServiceType.GENERIC_ATTRIBUTE_PROFILE

                SYSTEM_ID, MODEL_NUMBER, SERIAL_NUMBER, FIRMWARE_REVISION,
                HARDWARE_REVISION, SOFTWARE_REVISION, MANUFACTURER_NAME, MEDICAL_UDI ->
                    BluetoothServiceType.DEVICE_INFORMATION

                BATTERY_LEVEL, BATTERY_CRITICAL_STATUS, BATTERY_HEALTH_STATUS, BATTERY_HEALTH_INFO,
                BATTERY_INFO, BATTERY_LEVEL_STATUS, BATTERY_TIME_STATUS, ESTIMATED_SERVICE_DATE,
                BATTERY_ENERGY_STATUS ->
                    BluetoothServiceType.BATTERY

                FIRST_NAME, LAST_NAME, DATABASE_CHANGE_INCREMENT, USER_INDEX, USER_CONTROL_POINT ->
                    BluetoothServiceType.USER_DATA

                RC_FEATURE, RC_SETTINGS, RC_CONTROL_POINT ->
                    BluetoothServiceType.RECONNECTION_CONFIGURATION

                CURRENT_ELAPSED_TIME ->
                    BluetoothServiceType.ELAPSED_TIME

                LIVE_HEALTH_OBSERVATIONS, HEALTH_SENSOR_FEATURES, GHS_CONTROL_POINT, SECURITY_LEVELS ->
                    BluetoothServiceType.GENERIC_HEALTH_SENSOR

                UNKNOWN -> BluetoothServiceType.UNKNOWN
            }
        }

    val UUID: UUID get() = java.util.UUID.fromString(uuid.toFullUuid())

    fun hasEncryptedValue(): Boolean {
        return when (this) {
            // Only these three return true; every other entry, UNKNOWN included, returns false.
            SYSTEM_ID, SERIAL_NUMBER, MEDICAL_UDI -> true
            else -> false
        }
    }

    override fun toString(): String {
        return when (this) {
            // UNKNOWN prints its uuid field; all other entries print their enum name, e.g.
            // BATTERY_LEVEL.
            UNKNOWN -> uuid
            else -> name
        }
    }

    companion object {
        /**
         * getTypesToReadBeforePairing hands out this same array, so a caller writing into it
         * changes what every later caller receives.
         */
        private val typesToReadBeforePairing = arrayOf(
            DEVICE_NAME,
            MODEL_NUMBER,
            FIRMWARE_REVISION,
            HARDWARE_REVISION,
            SOFTWARE_REVISION,
            MANUFACTURER_NAME,
            HEALTH_SENSOR_FEATURES,
            SECURITY_LEVELS
        )

        fun fromCharacteristic(characteristic: BluetoothGattCharacteristic): BluetoothCharacteristicType {
            return fromUuid(characteristic.uuid)
        }

        fun fromUuidString(uuid: String): BluetoothCharacteristicType {
            // Matching is case-insensitive and the short strings are distinct, so "2a19" and
            // "2A19" both give BATTERY_LEVEL; no match gives UNKNOWN.
            return entries.find {
                it.uuid.equals(uuid, ignoreCase = true)
            } ?: UNKNOWN
        }

        fun fromUuid(uuid: UUID): BluetoothCharacteristicType {
            // The UUID is first reduced by toShortUuid, so only its short form has to equal an
            // entry's uuid.
            return fromUuidString(uuid.toShortUuid())
        }

        fun getTypesToReadBeforePairing(): Array<BluetoothCharacteristicType> {
            return typesToReadBeforePairing
        }
    }
}
