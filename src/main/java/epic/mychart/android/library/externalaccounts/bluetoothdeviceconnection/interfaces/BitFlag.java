package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces;

import kotlin.a0;
import kotlin.c0;
import kotlin.h0;

/**
 * Interface used to define, set and check bit flags in bitmasks.
 * This interface can be applied to any enum.
 */
@SuppressWarnings("unused")
public interface BitFlag {
    /**
     * The bit index (power of two) of this flag.
     */
    int getValue();

    /**
     * Check if a flag is active in the associated bitmask.
     *
     * @param bitmask Bitmask to check within.
     * @return {@code boolean} If the flag is active in the bitmask.
     */
    default boolean isPresent_7apg3OU(byte bitmask) {
        // getValue() must be 0 to 7 here. A larger shift leaves no bit inside the byte after the
        // cast, so the flag is never found.
        byte mask = a0.d((byte) (1 << getValue()));

        return c0.d(a0.d((byte) (mask & bitmask)) & 0xff) != 0;
    }

    /**
     * Set a flag in the associated bitmask.
     *
     * @param bitmask Bitmask to set the flag within.
     * @return {@code byte} Bitmask with the flag set.
     */
    default byte set_UGUG2fk(byte bitmask) {
        // The same 0 to 7 range applies. Outside it, the bitmask is returned unchanged.
        byte mask = a0.d((byte) (1 << getValue()));

        return a0.d((byte) (mask | bitmask));
    }

    /**
     * Check if a flag is active in the associated bitmask.
     *
     * @param bitmask Bitmask to check within.
     * @return {@code boolean} If the flag is active in the bitmask.
     */
    default boolean isPresent_xj2QHRw(short bitmask) {
        // Here getValue() must be 0 to 15 to fit in the short.
        short mask = h0.d((short) (1 << getValue()));

        return c0.d(h0.d((short) (mask & bitmask)) & 0xffff) != 0;
    }
}
