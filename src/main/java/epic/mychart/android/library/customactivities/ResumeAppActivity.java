/*
 * Starts the app's launch intent when this activity is the root of its task, then always finishes.
 * Each content and session hook does nothing or returns false or null, so nothing is loaded.
 */
package epic.mychart.android.library.customactivities;

import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.customobjects.MyChartManager;

public class ResumeAppActivity extends MyChartActivity
{
    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
        //nothing
    }

    @Override
    protected void onContentReady()
    {
        //nothing
    }

    @Override
    protected void onContentFailed()
    {
        //nothing
    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    @Override
    protected boolean isDataAvailable()
    {
        return false;
    }

    @Override
    protected void loadContent()
    {
        //nothing
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState)
    {
        //nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When other activities sit below it in the task, finishing alone brings them back.
        if (isTaskRoot())
        {
            Intent intent = MyChartManager.getLaunchIntent(this);
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected boolean handleSession(Object retainedState)
    {
        return false;
    }
}
