package epic.mychart.android.library.trackmyhealth.models;

/**
 * The row, placed after a blood glucose or VO2 max row of the add-readings form, in which the
 * reading's metadata (meal time or test type) is chosen.
 */
public class FlowsheetFakeMetadataRowWithReadings extends FlowsheetRowWithReadings {

    public FlowsheetFakeMetadataRowWithReadings(FlowsheetFakeMetadataRow row) {
        super(row);
    }
}
