package com.brivitra.patientengagement.bluetooth.web

/**
 * Raw scan data with its signal strength and timestamp.
 */
data class BLEScanData(
    val data: String,
    val rssi: Int?,
    val timestampMillis: Long?
)
