package epic.mychart.android.library.trackmyhealth.enums;

/**
 * Kind of value a flowsheet row takes; value is the server's code ("ValueType" of rows and readings).
 */
public enum FlowsheetRowValueType {
    UNKNOWN(0),
    NUMERIC(1),
    STRING(2),
    CUSTOM_LIST(3);

    private final int value;

    FlowsheetRowValueType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes give UNKNOWN.
     */
    public static FlowsheetRowValueType toRowValueType(int value) {
        for (FlowsheetRowValueType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
