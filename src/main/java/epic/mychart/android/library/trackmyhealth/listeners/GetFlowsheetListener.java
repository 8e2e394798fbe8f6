/*
 * Callback pair FlowsheetDetailActivity hands to FlowsheetRequests.fetchFlowsheetInfo; the
 * activity replaces a null failure error with a default one.
 */
package epic.mychart.android.library.trackmyhealth.listeners;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;

/**
 * Result of fetching one flowsheet's information by episode.
 */
public interface GetFlowsheetListener {
    void onFlowsheetFailed(@Nullable MyChartError error);

    void onFlowsheetLoaded(Flowsheet flowsheet);
}
