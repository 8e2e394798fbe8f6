package com.brivitra.patientengagement.bluetooth

/**
 * How waiting for the first result of a started BLE scan ended.
 */
internal enum class ScanStartSignalOutcome {
    /** A scan result arrived, so the scan is running. */
    Started,

    /** The start signal reported failure or was missing. */
    Failed,

    /** A newer start replaced this one while it was awaited. */
    Canceled,

    /** No result arrived in time. */
    TimedOut
}
