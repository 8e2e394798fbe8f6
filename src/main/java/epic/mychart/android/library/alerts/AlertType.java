package epic.mychart.android.library.alerts;

/**
 * The kinds of pending alerts a springboard feature can show as its badge; each is keyed in the
 * pending-alert counts by its type string. NONE marks a feature without a badge.
 */
public enum AlertType {
    NONE("");

    private final String typeString;

    AlertType(String typeString) {
        this.typeString = typeString;
    }

    public String getTypeString() {
        return typeString;
    }
}
