package epic.mychart.android.library.trackmyhealth.listeners;

import androidx.annotation.Nullable;

import epic.mychart.android.library.customobjects.MyChartError;

/**
 * Result of sending an add (or delete) readings request.
 */
public interface AddReadingsListener {
    /** The request failed; the error is null when the server gave no detail. */
    void onAddFailed(@Nullable MyChartError error);

    /** Every reading was saved. */
    void onSaveSucceeded();

    /** The request finished with only part of the readings saved. */
    void onSavePartiallySucceeded();
}
