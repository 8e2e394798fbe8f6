package com.brivitra.patientengagement.bluetooth.web

/**
 * Filter for a single beacon UUID. Major/minor are optional.
 */
data class UUIDFilter(
    val uuid: String,
    val major: Int? = null,
    val minor: Int? = null
)
