package epic.mychart.android.library.trackmyhealth.models;

import epic.mychart.android.library.trackmyhealth.enums.FlowsheetRowValueType;

/**
 * Stands in for the missing side of a FlowsheetTwoReadings; it has no date and shows the given text.
 */
public class DummyReading extends FlowsheetReading {

    public DummyReading(String text) {
        setValueType(FlowsheetRowValueType.STRING);
        setStringValue(text);
    }
}
