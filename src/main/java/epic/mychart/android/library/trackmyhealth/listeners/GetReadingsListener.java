package epic.mychart.android.library.trackmyhealth.listeners;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.trackmyhealth.models.GetReadingsResponse;

/**
 * Result of fetching one page of a flowsheet's readings.
 */
public interface GetReadingsListener {
    void onReadingsFailed(@Nullable MyChartError error);

    void onReadingsLoaded(GetReadingsResponse response);
}
