package com.brivitra.patientengagement.bluetooth.web

/**
 * Request to start monitoring BLE using a list of UUID filters.
 */
data class MonitorBLERequest(
    val beaconFilters: List<UUIDFilter>
)
