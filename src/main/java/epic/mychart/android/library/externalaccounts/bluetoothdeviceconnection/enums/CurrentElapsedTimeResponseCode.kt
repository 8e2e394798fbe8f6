/*
 * Maps the one-byte result code of a Current Elapsed Time write to readable text.
 * describeResponseCode keeps only the low 8 bits of the Int, so 0x181 reads as 0x81, "Incorrect
 * Time Format". Any other byte is reported in hex.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

enum class CurrentElapsedTimeResponseCode(val value: UByte) {
    SUCCESS(0x00u),
    TIME_SOURCE_QUALITY_TOO_LOW(0x80u),
    INCORRECT_TIME_FORMAT(0x81u),
    OUT_OF_RANGE(0xFFu);

    companion object {
        fun describeResponseCode(code: Int): String {
            val byteCode = code.toUByte()
            return "Current Elapsed Time - " + when (byteCode) {
                SUCCESS.value -> "Time Set Successfully"
                TIME_SOURCE_QUALITY_TOO_LOW.value -> "Time Source Quality Too Low"
                INCORRECT_TIME_FORMAT.value -> "Incorrect Time Format"
                OUT_OF_RANGE.value -> "Time Out Of Range"
                else -> "Unknown Response Code (${byteCode.toHexString()})"
            }
        }
    }
}
