/*
 * Combines two readings rows into one insulin row. Each reading added here is kept in this row's
 * own list and is also passed to one of the two sub-rows, chosen by its bolus or basal type code.
 * Reading checks and clearing cover all three lists, and the graph type is fixed to INSULIN. A
 * period code string starts as "2", changes only through setPeriodForUnit and is carried over by
 * copy.
 */
package epic.mychart.android.library.trackmyhealth.models;

import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.graphics.GraphView;

public class FlowsheetInsulinRowWithReadings extends FlowsheetRowWithReadings {

    private final FlowsheetRowWithReadings firstRow;
    private final FlowsheetRowWithReadings secondRow;
    private String periodCode = "2";

    public FlowsheetInsulinRowWithReadings(FlowsheetRowWithReadings firstRow, FlowsheetRowWithReadings secondRow, String id, String name) {
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        setType( "insulin");
        setId( id);
        setName( name);

        // The row definition comes from firstRow alone; secondRow's definition is not used here.
        setRow(firstRow.getRow());
    }

    @Override
    public boolean hasReadings() {
        return firstRow.hasReadings() || secondRow.hasReadings();
    }

    @Override
    public boolean isInsulin() {
        return true;
    }

    public String getPeriodCode() {
        return periodCode;
    }

    @Override
    public void clearReadings() {
        super.clearReadings();
        firstRow.clearReadings();
        secondRow.clearReadings();
    }

    public FlowsheetRowWithReadings getSecondRow() {
        return secondRow;
    }

    public FlowsheetRowWithReadings getFirstRow() {
        return firstRow;
    }

    @Override
    public GraphView.GraphType getGraphType() {
        return GraphView.GraphType.INSULIN;
    }

    @Override
    public void addReading(FlowsheetReading reading) {
        super.addReading(reading);
        // Bolus readings go to firstRow and basal readings to secondRow. Readings
        // of any other kind stay only in this row's own list.
        if (reading.isBolus()) {
            firstRow.addReading(reading);
        } else if (reading.isBasal()) {
            secondRow.addReading(reading);
        }
    }

    @Override
    public FlowsheetInsulinRowWithReadings copy() {
        // Each sub-row is copied through its own copy(), and the constructor routes nothing. The
        // sub-rows' readings therefore come only from those copies, while the combined list is
        // taken from the base class copy.
        final FlowsheetInsulinRowWithReadings copy = new FlowsheetInsulinRowWithReadings(firstRow.copy(), secondRow.copy(), getId(), getName());
        copy.setReadings(super.copy().getReadings());
        copy.periodCode = periodCode;
        return copy;
    }

    public void setPeriodForUnit(DayWeekMonthYear unit) {
        // DAY maps to "2", WEEK and MONTH both map to "3", and YEAR maps to "5". Any other unit,
        // null included, falls back to the same "2" the field starts with.
        if (unit == DayWeekMonthYear.DAY) {
            periodCode = "2";
        } else if (unit == DayWeekMonthYear.WEEK) {
            periodCode = "3";
        } else if (unit == DayWeekMonthYear.MONTH) {
            periodCode = "3";
        } else if (unit == DayWeekMonthYear.YEAR) {
            periodCode = "5";
        } else {
            periodCode = "2";
        }
    }
}
