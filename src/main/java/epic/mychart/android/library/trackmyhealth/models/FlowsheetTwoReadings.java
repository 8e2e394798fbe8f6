package epic.mychart.android.library.trackmyhealth.models;

import java.util.Date;

/**
 * The readings of a two-row flowsheet row taken together, such as systolic and diastolic blood
 * pressure: this reading is the first row's, and the second row's is read through the second-value
 * members. Either side may be a DummyReading when its row has no reading at that time.
 */
public class FlowsheetTwoReadings extends FlowsheetReading {
    private final FlowsheetReading secondReading;

    public FlowsheetTwoReadings(FlowsheetReading firstReading, FlowsheetReading secondReading) {
        super(firstReading);
        this.secondReading = secondReading;
    }

    public FlowsheetReading getSecondReading() {
        return secondReading;
    }

    public Date getSecondDate() {
        return secondReading.getInstantTaken();
    }

    public boolean isSecondAbnormal() {
        return secondReading.isAbnormal();
    }

    public boolean isSecondEditable() {
        return secondReading.isEditable();
    }

    public String formatSecondValue(boolean useDisplayName, int decimals) {
        return secondReading.formatValue(useDisplayName, decimals);
    }
}
