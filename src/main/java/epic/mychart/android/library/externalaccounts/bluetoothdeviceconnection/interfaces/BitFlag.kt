package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces

/**
 * Interface used to define, set and check bit flags in bitmasks.
 * This interface can be applied to any enum.
 */
@Suppress("unused")
interface BitFlag {
    /**
     * The bit index (power of two) of this flag.
     */
    val value: Int

    /**
     * Check if a flag is active in the associated bitmask.
     *
     * @param bitmask Bitmask to check within.
     * @return {@code boolean} If the flag is active in the bitmask.
     */
    fun isPresent(bitmask: UByte): Boolean {
        // value must be 0 to 7 here. A larger shift leaves no bit inside the byte after the
        // cast, so the flag is never found.
        val mask = (1 shl value).toUByte()

        return (mask and bitmask).toUInt() != 0u
    }

    /**
     * Set a flag in the associated bitmask.
     *
     * @param bitmask Bitmask to set the flag within.
     * @return {@code byte} Bitmask with the flag set.
     */
    fun set(bitmask: UByte): UByte {
        // The same 0 to 7 range applies. Outside it, the bitmask is returned unchanged.
        val mask = (1 shl value).toUByte()

        return mask or bitmask
    }

    /**
     * Check if a flag is active in the associated bitmask.
     *
     * @param bitmask Bitmask to check within.
     * @return {@code boolean} If the flag is active in the bitmask.
     */
    fun isPresent(bitmask: UShort): Boolean {
        // Here value must be 0 to 15 to fit in the short.
        val mask = (1 shl value).toUShort()

        return (mask and bitmask).toUInt() != 0u
    }
}
