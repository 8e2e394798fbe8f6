package epic.mychart.android.library.customobjects;

/**
 * The period a flowsheet graph shows. Positions count the period selector's segments from the
 * left: Day, Week, Month, Year, or the reverse in a right-to-left layout.
 */
public enum DayWeekMonthYear {
    DAY,
    WEEK,
    MONTH,
    YEAR;

    public int getPosition(boolean rightToLeft) {
        return rightToLeft ? values().length - 1 - ordinal() : ordinal();
    }

    /** The period at the position; an unknown position gives MONTH. */
    public static DayWeekMonthYear get(int position, boolean rightToLeft) {
        for (DayWeekMonthYear period : values()) {
            if (period.getPosition(rightToLeft) == position) {
                return period;
            }
        }
        return MONTH;
    }
}
