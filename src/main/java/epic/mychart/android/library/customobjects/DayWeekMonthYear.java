package epic.mychart.android.library.customobjects;

import java.util.Date;

import epic.mychart.android.library.utilities.DateUtil;

/**
 * The period a flowsheet graph shows. Positions count the period selector's segments from the
 * left: Day, Week, Month, Year, or the reverse in a right-to-left layout.
 */
public enum DayWeekMonthYear {
    DAY,
    WEEK,
    MONTH,
    YEAR;

    /**
     * @return the start of the span the period shows, ending now: 24 hours ago for DAY, else one
     * week, month or year ago.
     */
    public Date getStartDate() {
        switch (this) {
            case DAY:
                return new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
            case WEEK:
                return DateUtil.getDateOneWeekAgo();
            case MONTH:
                return DateUtil.getDateOneMonthAgo();
            default:
                return DateUtil.getDateOneYearAgo();
        }
    }

    /**
     * @return the end of the span the period shows: now.
     */
    public Date getEndDate() {
        return new Date();
    }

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
