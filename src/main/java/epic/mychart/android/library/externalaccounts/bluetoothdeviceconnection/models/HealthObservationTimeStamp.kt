package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeResolution
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeResolution.Companion.getResolution
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeResolution.Companion.withResolution
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeSyncSource
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.HealthObservationTimeSyncSource.Companion.toTimeSyncSource
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.bitflags.TimeStampFlag
import java.nio.ByteBuffer
import java.util.Date
import java.util.TimeZone

/**
 * Represents a Time Stamp on a health observation value.
 *
 * Holds the date, the time stamp flags and the time sync source, with time zone offset support.
 */
class HealthObservationTimeStamp(
    var date: Date,
    var flags: UByte,
    var timeSyncSource: HealthObservationTimeSyncSource = HealthObservationTimeSyncSource.UNKNOWN
) {

    /**
     * Produces 9 bytes: flags, a 48-bit little-endian time value, the time sync source, and the
     * offset. This is the layout parse reads.
     */
    fun toBytes(): UByteArray {
        val buffer = mutableListOf<UByte>()

        // Get flags
        buffer.add(this.flags)

        // Add Time to Buffer
        val currentTime = date.time - EPOCH.time
        val currentTimeOffset = TimeZone.getDefault().getOffset(date.time)
        val currentTimeWithOffset =
            if (TimeStampFlag.IS_UTC.isPresent(flags)) currentTime else currentTime + currentTimeOffset
        var timeIntraDay =
            flags.getResolution()
                .convertMillisecondsToTimeValue(currentTimeWithOffset)
        // The long is written big-endian. Dropping its first two bytes keeps the low 48 bits, so
        // values of 2^48 or more lose their high bits.
        val timeBytes = ByteBuffer.allocate(Long.SIZE_BYTES).apply {
            this.putLong(timeIntraDay)
        }.array()
            .toUByteArray()
            .drop(Long.SIZE_BYTES - 6) // Truncate the 64 bit array down to 48 bits
            .reversed() // Little-endian byte order
        buffer.addAll(timeBytes)

        // Add Time Sync Source
        buffer.add(timeSyncSource.value)

        // Add offset used if needed
        if (TimeStampFlag.OFFSET_USED.isPresent(flags)) {
            // Offset is a multiple of 15 minutes
            val offset = currentTimeOffset / (15 * 60 * 1000)
            // Integer division truncates toward zero. For example, UTC-5 is -18,000,000 ms, which
            // gives -20 and is written as 0xEC.
            buffer.add(offset.toByte().toUByte())
        } else {
            // The offset byte is always written, so the output length stays 9.
            buffer.add(0u)
        }

        return buffer.toUByteArray()
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + flags.hashCode()
        result = 31 * result + timeSyncSource.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HealthObservationTimeStamp) return false

        if (date != other.date) return false
        if (flags != other.flags) return false
        if (timeSyncSource != other.timeSyncSource) return false

        return true
    }

    fun isFromCurrentTimeline(): Boolean {
        return TimeStampFlag.FROM_CURRENT_TIMELINE.isPresent(flags)
    }

    override fun toString(): String {
        return "HealthObservationTimeStamp(date=$date, flagData=$flags, timeSyncSource=$timeSyncSource)"
    }

    companion object {
        private val DEFAULT_FLAGS: UByte = 0x32u

        /**
         * The resolution is merged into DEFAULT_FLAGS, and the date is taken at the moment of the
         * call.
         */
        fun createNow(resolution: HealthObservationTimeResolution? = null): HealthObservationTimeStamp {
            return HealthObservationTimeStamp(
                Date(), DEFAULT_FLAGS.withResolution(resolution)
            )
        }

        // Start of the year 2000 (UTC), from which time values are counted.
        // 946684800000 is epoch for 2000
        private val EPOCH = Date(946684800000)

        fun parse(array: ByteReader): HealthObservationTimeStamp? {
            var index = array.position
            // Needs 9 bytes from the current position. With fewer, it returns null without moving
            // the position.
            if (index !in 0..(array.bytes.lastIndex - 8)) {
                return null
            }

            // Get flags
            val flags = array.readByte()

            // If time is a tick counter, skip past the rest of the time stamp.
            if (TimeStampFlag.IS_TICK_COUNTER.isPresent(flags)) {
                // Skips the 8 bytes after the flags so the reader stays aligned, but yields no
                // time stamp.
                array.position = array.position + 8
                return null
            }

            // Get time
            val timeIntraDay = array.readLong(6)

            // Get Time Sync Source
            val timeSyncSource = array.toTimeSyncSource()

            // Get offset read (signed)
            val offset = array.readByte().toByte().toInt()


            val resolution = flags.getResolution()
            var date = Date(EPOCH.time + resolution.convertTimeValueToMilliseconds(timeIntraDay.toLong()))
            // Times flagged as UTC are used without adjustment.
            if (!TimeStampFlag.IS_UTC.isPresent(flags)) {
                // Offset is a multiple of 15 minutes
                val offsetTime = if (TimeStampFlag.OFFSET_USED.isPresent(flags)) {
                    // The offset is read as a signed byte. For example, -20 gives -18,000,000 ms,
                    // and subtracting it moves the local time 5 hours later to reach UTC.
                    offset * 15 * 60 * 1000
                } else {
                    // Without an explicit offset, the default zone's offset at that instant is
                    // used.
                    TimeZone.getDefault().getOffset(date.time)
                }
                date = Date(date.time - offsetTime)
            }

            return HealthObservationTimeStamp(date, flags, timeSyncSource)
        }
    }
}
