/*
 * Holds a beacon uuid with optional major and minor values as a key.
 */
package com.brivitra.patientengagement.bluetooth

internal data class BeaconKey(
	val uuid: String,
	val major: Int?,
	val minor: Int?,
)
