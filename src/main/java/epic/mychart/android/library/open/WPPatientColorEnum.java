package epic.mychart.android.library.open;

/**
 * Possible colors to be requested when calling getPatientColor.
 */
public enum WPPatientColorEnum {
    /**
     * getPatientColor switches on these names, so reordering them does not change its results.
     */
    HIGHLIGHT,
    NORMAL,
    BACKGROUND
}
