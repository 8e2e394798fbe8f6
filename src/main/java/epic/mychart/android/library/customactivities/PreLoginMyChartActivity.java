package epic.mychart.android.library.customactivities;

import android.os.Bundle;
import android.view.View;

/**
 * A MyChartActivity that a user can see prior to logging in.
 *
 */
public abstract class PreLoginMyChartActivity extends MyChartActivity
{
    /**
     * When set, the activity finishes as it pauses. See {@link #onPause()}.
     */
    private boolean finishOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state is restored before the subclass continues its own onCreate.
        restoreState(savedInstanceState);

        setIconVisibility(View.GONE);
    }

    @Override
    protected void onPause()
    {
        if (finishOnPause)
        {
            finish();
        }

        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A subclass may finish during onCreate; content is refreshed only when the activity
        // stays.
        if (!isFinishing())
        {
            refreshContent();
        }
    }

}
