/*
 * Decodes one time-sync-source value from a ByteReader into this enum. Any value outside 0–7 maps
 * to UNKNOWN instead of failing.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader

enum class HealthObservationTimeSyncSource(val value: UByte) {
    UNKNOWN(0u),
    NETWORK_TIME_PROTOCOL(1u),
    GLOBAL_POSITIONING_SYSTEM(2u),
    RADIO_SIGNAL(3u),
    MANUAL(4u),
    ATOMIC_CLOCK(5u),
    CELLULAR_NETWORK(6u),
    NONE(7u);

    companion object {
        fun ByteReader.toTimeSyncSource(): HealthObservationTimeSyncSource {
            val byteValue = readByte()
            val syncSource = HealthObservationTimeSyncSource.entries.firstOrNull {
                it.value == byteValue
            }

            return syncSource ?: UNKNOWN
        }
    }
}
