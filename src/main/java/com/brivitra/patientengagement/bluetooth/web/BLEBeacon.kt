package com.brivitra.patientengagement.bluetooth.web

/**
 * A scanned Bluetooth beacon.
 */
data class BLEBeacon(
    val uuid: String,
    val major: Int? = null,
    val minor: Int? = null,
    val rssi: Int? = null,
    val timestampMillis: Long? = null
)
