package com.brivitra.patientengagement.bluetooth

import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class BluetoothBeacon(
	val uuid: String,
	val major: Int? = null,
	val minor: Int? = null,
) {
	companion object {
		// Starting at the beginning of the scan record
		//  • Count = 0x02, Type = 0x01 (Flags region)
		//  • Type = 0xFF (Manufacturer-specific data region)
		//  • Count = 0x00 (End of Advertisement)

		fun fromScanRecord(bytes: ByteArray?) =
			bytes?.takeIf { it.isNotEmpty() }
				?.let(::splitSegments)
				?.takeIf { it.size >= 2 }
				?.takeIf { segments -> findSegment(segments, 0x01)?.let(::isFlagsSegment) == true }
				?.let { findSegment(it, 0xFF) }
				?.let(::parseIBeacon)

		private fun findSegment(segments: List<ByteArray>, id: Int): ByteArray? {
			// Byte 1 is the segment type. It is read unsigned so that 0xFF matches id 255.
			return segments.find { it.size > 1 && it[1].toUByte().toInt() == id }
		}

		/**
		 * Each segment's first byte counts the bytes after it. A zero count ends parsing, and a
		 * segment running past the array makes the whole result null.
		 */
		private fun splitSegments(bytes: ByteArray?): List<ByteArray>? {
			if (bytes == null) return null

			val segments = mutableListOf<ByteArray>()
			var segmentBuffer: ByteArray? = null
			var segmentBufferIndex = 0

			bytes.forEachIndexed { index, byte ->
				val segBuffer = segmentBuffer
				if (segBuffer == null) {
					val size = byte.toUByte().toInt()
					if (size == 0) return segments

					// For example, size 2 at index 0 needs indexes 1 and 2, so the array needs at
					// least 3 bytes.
					if (index + size >= bytes.size) return null

					segmentBuffer = ByteArray(size + 1).also {
						it[0] = byte
						segmentBufferIndex = 1
					}
				} else {
					segBuffer[segmentBufferIndex] = byte
					++segmentBufferIndex

					if (segmentBufferIndex >= segBuffer.size) {
						segments.add(segBuffer)
						segmentBuffer = null
						segmentBufferIndex = 0
					}
				}
			}

			// Reaching the end of the array without a zero count still returns the segments
			// collected.
			return segments
		}

		private fun parseIBeacon(bytes: ByteArray): BluetoothBeacon? {
			// Count (1), Type (1), Mfg ID (2), Sub Type (1), Sub Length (1)
			// 16 byte uuid, 2 byte major, 2 byte minor
			// If we have less than the header, the segment is malformed
			if (bytes.size < 6) return null

			// If we aren't manufacturer-specific data, we can't do anything with it
			if (bytes[1] != 0xFF.toByte()) return null

			// Make sure this is the right size
			val subLength = bytes[5].toUInt().toInt()
			// The sub length must cover exactly the rest of the segment. For example, a 26-byte
			// segment needs sub length 20.
			if (subLength != bytes.size - 6) return null

			// We must have a UUID, otherwise it isn't useful to us
			if (subLength < 16) return null
			// Bytes 6 to 21 hold the uuid.
			val uuid = parseUuid(bytes.copyOfRange(6, 22)) ?: return null

			// If we don't have a major or minor piece, just return the uuid
			if (subLength < 20) return BluetoothBeacon(uuid)

			val major = parseUint16(bytes.copyOfRange(22, 24))
			val minor = parseUint16(bytes.copyOfRange(24, 26))

			return BluetoothBeacon(uuid, major, minor)
		}

		private fun parseUuid(bytes: ByteArray): String? {
			if (bytes.size != 16) return null

			return ByteBuffer.wrap(bytes)
				.order(ByteOrder.BIG_ENDIAN)
				.let { buffer ->
					UUID(buffer.long, buffer.long).toString()
				}
		}

		private fun parseUint16(bytes: ByteArray): Int {
			if (bytes.size != 2) {
				throw IllegalArgumentException("Expected 2 bytes, got ${bytes.size}")
			}

			// The value is unsigned big-endian, so bytes 0x01 and 0x02 give 258.
			return bytes[0].toUByte().toInt().shl(8) or bytes[1].toUByte().toInt()
		}

		private fun isFlagsSegment(bytes: ByteArray): Boolean {
			// Flags segments hold the count byte plus 2 bytes
			if (bytes.size != 3) return false

			// If the first byte isn't 2, it isn't a flag segment
			if (bytes[0].toUInt().toInt() != 2) return false

			// If the second byte isn't 1, it isn't a flag segment
			return bytes[1].toUInt().toInt() == 1
		}
	}

	var timestampMillis: Long? = null
		private set

	var rssi: Int? = null
		private set

	var txPower: Int? = null
		private set

	/**
	 * A null result clears rssi, txPower and the timestamp.
	 */
	fun updateFromScan(result: ScanResult?) {
		rssi = result?.rssi
		txPower = result?.txPower
		val timestampNanos = result?.timestampNanos
		// The scan time counts from boot. Adding wall clock minus uptime turns it into epoch
		// millis. For example, uptime 5000 ms, clock 9000 ms and scan at 4000 ms give 8000.
		timestampMillis = timestampNanos?.let {
			((System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() / 1_000_000))
				+ (timestampNanos / 1_000_000))
		}
	}
}
