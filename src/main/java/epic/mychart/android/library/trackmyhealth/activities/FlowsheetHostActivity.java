package epic.mychart.android.library.trackmyhealth.activities;

import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * The track my health screens that host a fragment in wp_general_fragment_container: they load nothing of their own
 * and keep no state across sessions, so the activity's content steps are empty.
 */
public abstract class FlowsheetHostActivity extends TitledMyChartActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onContentFailed() {
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void onSaveState(Bundle state) {
    }

    @Override
    protected boolean handleSession(Object retainedObj) {
        return false;
    }
}
