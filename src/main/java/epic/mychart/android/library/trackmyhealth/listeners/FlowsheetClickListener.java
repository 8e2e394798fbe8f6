package epic.mychart.android.library.trackmyhealth.listeners;

import epic.mychart.android.library.trackmyhealth.models.Flowsheet;

/**
 * Told when a flowsheet cell is tapped.
 */
public interface FlowsheetClickListener {
    void onFlowsheetClicked(Flowsheet flowsheet);
}
