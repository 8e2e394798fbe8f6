/*
 * Reads unsigned little-endian values from a byte array through a shared cursor in position, which
 * each successful read moves past the bytes it used. A read that would run past the end, or that
 * starts at a negative position, returns zero and leaves position unchanged, so a zero result
 * alone can't tell real data from a short buffer. readFloat is built on readInt and readByte, so
 * it advances the same cursor.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

/**
 * Allows convenient reading of values from a byte array that has sequential data in it
 */
class ByteReader(val bytes: UByteArray, var position: Int = 0) {

    fun readByte(): UByte {
        var value: UByte = 0u
        if (position in 0..(bytes.size - 1)) {
            value = bytes[position]
            ++position
        }

        return value
    }

    fun readShort(): UShort {
        var value = 0u
        if (position in 0..(bytes.size - 2)) {
            for (i in 0 until 2) {
                // Byte i is shifted left by 8*i, so the bytes [0x34, 0x12] give 0x1234.
                value = value or ((bytes[position + i].toUInt() and 0xFFu) shl (i * 8))
            }
            position += 2
        }
        return value.toUShort()
    }

    fun readInt(size: Int = 4): UInt {
        var value: UInt = 0u
        // A size outside 1..4 returns zero without moving position.
        if (size in 1..4 && position in 0..(bytes.size - size)) {
            for (i in 0 until size) {
                value = value or ((bytes[position + i].toUInt() and 0xFFu) shl (i * 8))
            }
            position += size
        }
        return value
    }

    fun readLong(size: Int): ULong {
        var value: ULong = 0u
        if (size in 1..8 && position in 0..(bytes.size - size)) {
            for (i in 0 until size) {
                value = value or ((bytes[position + i].toULong() and 0xFFuL) shl (i * 8))
            }
            position += size
        }
        return value
    }

    fun readFloat(): Float {
        var value = 0.0f
        if (position in 0..(bytes.size - 4)) {
            // The value is a 3-byte signed mantissa followed by a signed exponent byte, read as
            // mantissa × 10^exponent; for example the bytes 0x72 0x00 0x00 0xFF give 114 × 10^-1 =
            // 11.4.
            val mantissaBits = this.readInt(3)
            val mantissaIsNegative = (mantissaBits and 0x800000u) != 0u
            // This sign-extends the 24-bit mantissa: 0xFFFFFE becomes 0xFFFFFFFE, which toInt
            // reads as -2.
            val mantissaRemaining = if (mantissaIsNegative) 0xFFu else 0u
            val mantissa = (mantissaRemaining shl 24) or mantissaBits

            val exponent = this.readByte().toByte()
            if (exponent.toInt() == 0) {
                // Reserved mantissa values with a zero exponent
                if (mantissa == 0x7FFFFEu) {
                    return Float.POSITIVE_INFINITY
                } else if (mantissa == 0x7FFFFFu) {
                    return Float.NaN
                } else if (mantissa == 0xFF800002u) {
                    return Float.NEGATIVE_INFINITY
                } else if (mantissa == 0xFF800000u || mantissa == 0xFF800001u) {
                    return Float.NaN
                }
            }
            // The exponent is a signed byte
            val exp10 = Math.pow(10.0, exponent.toDouble()).toFloat()
            value = (mantissa.toInt().toFloat()) * exp10
        }
        return value
    }
}
