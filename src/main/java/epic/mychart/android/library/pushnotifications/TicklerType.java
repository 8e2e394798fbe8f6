package epic.mychart.android.library.pushnotifications;

/**
 * The kind of reminder (tickler) a push notification was sent for, as numbered by the server in
 * the notification's ticklerType.
 */
public final class TicklerType {

    private final int value;

    private TicklerType(int value) {
        this.value = value;
    }

    /**
     * @return the tickler type of value, or null for a missing (negative) value
     */
    public static TicklerType fromValue(int value) {
        return value < 0 ? null : new TicklerType(value);
    }
}
