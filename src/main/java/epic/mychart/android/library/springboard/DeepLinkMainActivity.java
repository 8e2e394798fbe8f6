/*
 * Shows no content of its own: each time it resumes, it tries to execute a pending deep link, and
 * if there is none or execution fails, it clears the link, starts the main activity and finishes.
 * The launched flag is saved and restored with instance state and records whether a deep link
 * already succeeded. The session id captured in onCreate is checked before handing off to the main
 * activity.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionUtils;

/**
 * Attempts to relaunch a pending deep link. If there is none, or it cannot be launched,
 * the pending deep link is cleared and the Main Activity is opened instead.
 */
public class DeepLinkMainActivity extends TitledMyChartActivity {
    /**
     * Bundle key under which launched is written in onSaveState and read back in setUpContent.
     */
    private static String launchedKey = "DeepLinkMainActivity_launched";

    private int sessionId; // Session captured on creation, checked again before opening the Main Activity

    /**
     * Set once a pending deep link executes successfully. When the user later resumes here, the
     * main activity is opened with overlay NONE rather than USE_DEFAULT_LOGIC.
     */
    private boolean launched = false;

    @Override
    protected void loadContent() {}

    @Override
    protected void onContentReady(){}

    @Override
    protected void onContentFailed() {}

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void onSaveState(Bundle outState){
        outState.putBoolean(launchedKey, launched);
    }

    @Override
    protected void setUpContent(Bundle inState){
        launched = inState.getBoolean(launchedKey);
    }

    @Override
    protected boolean handleSession(Object lastCustomNonConfigurationInstance) {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_web_view;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = SessionUtils.getSessionId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The && short-circuits, so executePendingDeepLink runs only when hasPendingDeepLink
        // reports a link.
        if (DeepLinkManager.hasPendingDeepLink() && DeepLinkManager.Companion.executePendingDeepLink(this) == WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
            launched = true;
        }
        else {
            // Clearing the link here means a missing or failed deep link is not attempted again on
            // a later resume.
            DeepLinkManager.consumePendingDeepLink();

            PatientAccess patientAccess = SessionUtils.getCurrentPatientAccess();
            SessionUtils.checkSession(this, sessionId);
            startActivity(MyChartManager.getMainActivityIntentInternal(this, launched ? IHomePageComponentAPI.HomepageOverlayType.NONE : IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, patientAccess));
            // Finishing removes this activity from the back stack, so pressing back from the main
            // activity does not return here.
            finish();
        }
    }
}
