package epic.mychart.android.library.open;

import androidx.fragment.app.Fragment;

/**
 * Receives the outcome of creating the care team Fragment, success or failure.
 */
public interface IWPCareTeamFragmentCreatedListener {
    /**
     * Report that the care team fragment was created.
     */
    void onCareTeamFragmentCreated(Fragment item, boolean contentExists);

    /**
     * Report that the care team fragment could not be created.
     */
    void onCareTeamFragmentFailed();
}
