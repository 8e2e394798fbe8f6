/*
 * Describes a beacon search, identified by uniqueId, and tests scanned beacons against it by uuid,
 * major and minor.
 */
package com.brivitra.patientengagement.bluetooth

class BluetoothBeaconSearch(
	val uniqueId: String,
	val uuid: String,
	val major: Int?,
	val minor: Int?,
) {
	fun matches(beacon: BluetoothBeacon): Boolean {
		// The uuid is compared ignoring case, and a null major or minor acts as a wildcard. For
		// example, a search with major 5 and a null minor matches beacons with major 5 and any
		// minor.
		if (!uuid.equals(beacon.uuid, ignoreCase = true)) return false

		if (major != null && major != beacon.major) return false
		if (minor != null && minor != beacon.minor) return false

		return true
	}

	/**
	 * Ids and uuids are compared ignoring case here, but equals compares them exactly, so two
	 * searches can be the same search without being equal.
	 */
	fun isSameSearchAs(other: BluetoothBeaconSearch): Boolean {
		if (!(uniqueId.equals(other.uniqueId, ignoreCase = true))) return false
		if (!(uuid.equals(other.uuid, ignoreCase = true))) return false
		return major == other.major && minor == other.minor
	}

	override fun toString(): String {
		return "BluetoothBeaconSearch(uniqueId=$uniqueId, uuid=$uuid, major=$major, minor=$minor)"
	}

	override fun equals(other: Any?): Boolean = when {
		this === other -> true
		other is BluetoothBeaconSearch -> uniqueId == other.uniqueId &&
				uuid == other.uuid &&
				major == other.major &&
				minor == other.minor
		else -> false
	}

	/**
	 * Uses the same fields as equals, so equal searches produce equal hashes; a null major or
	 * minor hashes to 0.
	 */
	override fun hashCode(): Int {
		var result = uniqueId.hashCode()
		result = 31 * result + uuid.hashCode()
		result = 31 * result + major.hashCode()
		result = 31 * result + minor.hashCode()
		return result
	}
}
