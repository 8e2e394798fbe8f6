package epic.mychart.android.library.trackmyhealth.enums

/**
 * Where a flowsheet reading came from. value is the server's numeric code (readings' "externalsource"),
 * string the name used for linked devices' "platform" and new readings' source.
 */
enum class FlowsheetReadingExternalSource(val value: Int, val string: String) {
    UNKNOWN(0, "Unknown"),
    GOOGLE_FIT(1, "GoogleFit"),
    BLUETOOTH_LOW_ENERGY(2, "BluetoothLowEnergy"),
    HEALTH_CONNECT(3, "HealthConnect");

    companion object {
        /** Unknown codes give UNKNOWN. */
        @JvmStatic
        fun getExternalSource(value: Int): FlowsheetReadingExternalSource =
            entries.firstOrNull { it.value == value } ?: UNKNOWN

        /** Matched case-insensitively; unknown or null names give UNKNOWN. */
        @JvmStatic
        fun getExternalSource(string: String?): FlowsheetReadingExternalSource =
            entries.firstOrNull { it.string.equals(string, ignoreCase = true) } ?: UNKNOWN
    }
}
