/*
 * Merges two row-with-readings objects into one entry. The first row's row and reading list become
 * this object's own, and the second row stays reachable through the delegating secondary and
 * second-reading members. The reading list is assigned, not copied, so readings added here or
 * through firstRow land in the same list. hasReadings looks at both rows, and copy copies each
 * half.
 */
package epic.mychart.android.library.trackmyhealth.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

/**
 * Two rows entered and shown as one, such as systolic and diastolic blood pressure. The first row
 * is the wrapped row; the second row's data and readings are read through the secondary and
 * second-reading members. Each row keeps its readings in its own list.
 */
public class FlowsheetTwoRowsWithReadings extends FlowsheetRowWithReadings {

    private final FlowsheetRowWithReadings firstRow;
    private final FlowsheetRowWithReadings secondRow;

    /**
     * id and name are passed in rather than taken from either row, because the combined entry has
     * its own identity.
     */
    public FlowsheetTwoRowsWithReadings(FlowsheetRowWithReadings firstRow, FlowsheetRowWithReadings secondRow, String id, String name) {
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        setId(id);
        setName(name);
        // The inherited getters such as getRowId and getUnits read the wrapped row, so it must be
        // set here; the no-argument super constructor leaves it null.
        setRow(firstRow.getRow());
        // The first row's list object itself becomes this entry's list, so changes through either
        // object show in both.
        setReadings(firstRow.getReadings());
    }

    public FlowsheetRow getSecondaryRow() {
        return secondRow.getRow();
    }

    public String getSecondaryRowId() {
        return secondRow.getRowId();
    }

    public String getSecondaryName() {
        return secondRow.getName();
    }

    public String getSecondaryUnits() {
        return secondRow.getUnits();
    }

    public int getSecondaryDecimals() {
        return secondRow.getDecimals();
    }

    public boolean hasSecondaryDecimals() {
        return secondRow.hasDecimals();
    }

    public String getSecondaryInstructions() {
        return secondRow.getInstructions();
    }

    public String getSecondaryDescription() {
        return secondRow.getDescription();
    }

    public boolean hasSecondaryDescription() {
        return !StringUtils.isNullOrEmpty(getSecondaryDescription());
    }

    public boolean isSecondaryNumeric() {
        return secondRow.isNumeric();
    }

    public boolean isSecondarySystolic() {
        return secondRow.isSystolic();
    }

    public boolean isSecondaryDiastolic() {
        return secondRow.isDiastolic();
    }

    public boolean isSecondaryAccumulated() {
        return secondRow.isAccumulated();
    }

    /**
     * Second readings live only in secondRow's own list, which FlowsheetDataCache clears and
     * refills through these members.
     */
    public List<FlowsheetReading> getSecondReadings() {
        return secondRow.getReadings();
    }

    public void addSecondReading(FlowsheetReading reading) {
        secondRow.addReading(reading);
    }

    public void clearSecondReadings() {
        secondRow.clearReadings();
    }

    @Override
    public boolean hasReadings() {
        // An entry whose only readings belong to the second row still counts as having readings.
        return super.hasReadings() || secondRow.hasReadings();
    }

    @Override
    public FlowsheetTwoRowsWithReadings copy() {
        // Both halves are copied, so the result is again a two-row entry, and its reading lists
        // are separate from this one's.
        return new FlowsheetTwoRowsWithReadings(firstRow.copy(), secondRow.copy(), getId(), getName());
    }
}
