/*
 * Gives the 2-bit time resolution a flag byte carries, converts between milliseconds and time
 * values in that unit, and reads or writes it in bits 2–3.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums

enum class HealthObservationTimeResolution(val value: UByte) {
    ONE_SECOND(0u),
    ONE_HUNDRED_MILLISECONDS(1u),
    ONE_MILLISECOND(2u),
    ONE_HUNDRED_MICROSECONDS(3u);

    /**
     * Division truncates: with ONE_HUNDRED_MILLISECONDS, 1234 ms becomes 12, which converts back
     * to 1200. ONE_HUNDRED_MICROSECONDS multiplies instead, so 5 ms becomes 50.
     */
    fun convertMillisecondsToTimeValue(milliseconds: Long): Long {
        return when(this) {
            ONE_MILLISECOND -> milliseconds
            ONE_HUNDRED_MILLISECONDS -> milliseconds.div(100)
            ONE_SECOND -> milliseconds.div(1000)
            ONE_HUNDRED_MICROSECONDS -> milliseconds.times(10)
        }
    }

    fun convertTimeValueToMilliseconds(timeValue: Long) : Long {
        return when(this) {
            ONE_MILLISECOND -> timeValue
            ONE_HUNDRED_MILLISECONDS -> timeValue.times(100)
            ONE_SECOND -> timeValue.times(1000)
            ONE_HUNDRED_MICROSECONDS -> timeValue.div(10)
        }
    }

    companion object {
        const val ResolutionBitMask: UByte = 0b00001100u

        fun UByte.withResolution(resolution: HealthObservationTimeResolution?): UByte {
            if (resolution == null) {
                return this
            }
            // Clears bits 2–3 and ORs in the shifted value, so other flag bits are kept. For
            // example, 0b00000001 with ONE_MILLISECOND (2) gives 0b00001001.
            val shiftedValue = resolution.value.toInt() shl 2

            return this.and(ResolutionBitMask
                    .inv()).or(shiftedValue.toUByte())
        }

        fun UByte.getResolution() : HealthObservationTimeResolution {
            var intValue : Int = this.toInt()
            intValue = intValue.and(ResolutionBitMask.toInt())
            intValue = intValue.shr(2)

            // The masked value is always 0–3 and all four entries cover 0–3, so the !! never
            // throws.
            return HealthObservationTimeResolution.entries.firstOrNull {
                it.value.toInt().and(0xFF) == intValue
            }!!
        }
    }
}
