package epic.mychart.android.library.open;

import androidx.fragment.app.Fragment;

/**
 * Receives the outcome of creating the goals Fragment, success or failure.
 */
public interface IWPGoalsFragmentCreatedListener {
    /**
     * Report that the goals fragment was created.
     */
    void onGoalsFragmentCreated(Fragment item, boolean contentExists);

    /**
     * Report that the goals fragment could not be created.
     */
    void onGoalsFragmentFailed();
}
