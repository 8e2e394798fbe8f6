package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BitFlag

/**
 * Bits of the Time Stamp flags field (Elapsed Time / Generic Health Sensor services).
 * Bits 2-3 hold the time resolution (see HealthObservationTimeResolution).
 */
enum class TimeStampFlag(override val value: Int) : BitFlag {
    IS_TICK_COUNTER(0),
    IS_UTC(1),
    OFFSET_USED(4),
    FROM_CURRENT_TIMELINE(5);
}
