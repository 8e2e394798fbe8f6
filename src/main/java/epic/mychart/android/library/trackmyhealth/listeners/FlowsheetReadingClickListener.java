package epic.mychart.android.library.trackmyhealth.listeners;

import epic.mychart.android.library.trackmyhealth.models.Flowsheet;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.models.FlowsheetRowWithReadings;

/**
 * Told when a reading in a flowsheet row's history is tapped.
 */
public interface FlowsheetReadingClickListener {
    void onReadingClicked(Flowsheet flowsheet, FlowsheetRowWithReadings rowWithReadings, FlowsheetReading reading);
}
