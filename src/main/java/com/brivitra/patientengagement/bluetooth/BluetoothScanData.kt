/*
 * Wraps the raw advertisement bytes from a scan result together with the device address, signal
 * strength and a wall-clock timestamp. fromScanResult returns null when the result carries no scan
 * record bytes. Equality and hashing use only the address and the byte content, so repeated
 * identical advertisements from one device compare equal whatever their rssi or time.
 */
package com.brivitra.patientengagement.bluetooth

import android.bluetooth.le.ScanResult
import android.os.SystemClock

class BluetoothScanData(
    val data: ByteArray,
    val address: String,
    val rssi: Int?,
    val timestampMillis: Long?,
) {
    companion object {
        fun fromScanResult(scanResult: ScanResult): BluetoothScanData? {
            return scanResult
                .scanRecord
                ?.bytes
                ?.let { bytes ->
                    val timestampNanos = scanResult.timestampNanos
                    // The scan time counts from boot, so the boot moment in wall-clock time is
                    // found first. For example, a wall time of 10,000 ms, an elapsed time of 4,000
                    // ms and an event at 3,500,000,000 ns give 6,000 + 3,500 = 9,500 ms.
                    val timestampMillis = ((System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() / 1_000_000))
                        + (timestampNanos / 1_000_000))

                    BluetoothScanData(
                        bytes,
                        scanResult.device.address,
                        scanResult.rssi,
                        timestampMillis
                    )
                }
        }
    }

    override fun toString(): String {
        return "BluetoothScanData(data=${data.contentToString()}, address=$address, rssi=$rssi, timestampMillis=$timestampMillis)"
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // contentEquals compares the bytes themselves, since the default equals on arrays compares
        // only identity.
        other is BluetoothScanData -> address == other.address && data.contentEquals(other.data)
        else -> false
    }

    override fun hashCode(): Int {
        var result = address.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
