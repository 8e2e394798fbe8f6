package epic.mychart.android.library.trackmyhealth.listeners;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.trackmyhealth.models.Flowsheet;

import java.util.List;

/**
 * Result of fetching the patient's flowsheets.
 */
public interface FlowsheetsCallback {
    void onSuccess(List<Flowsheet> flowsheets);

    /** The call succeeded but the patient has no flowsheets. */
    void onEmpty();

    /** The error is null when the server gave no detail. */
    void onError(@Nullable MyChartError error);
}
