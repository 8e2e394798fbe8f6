package epic.mychart.android.library.trackmyhealth.models;

/**
 * A row-group header placed among the rows of the add-readings form. It wraps no row.
 */
public class DummyRowWithReadings extends FlowsheetRowWithReadings {
    private final String title;

    public DummyRowWithReadings(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
