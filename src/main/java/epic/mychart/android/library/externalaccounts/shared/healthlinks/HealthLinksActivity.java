/*
 * Hosts one health links fragment in a general fragment container and passes it the workflow that
 * opened the screen. That workflow comes from an intent extra read in onCreate and is mapped to
 * SourceWorkflow. Back presses are turned into a manual sync while health data is linked and the
 * fragment reports a pending sync. Two flags, set through the public setters, decide at finish
 * whether the home page feed is invalidated and whether web view cookies are cleared. Most of the
 * base class's content hooks are left empty or return false or null.
 */
package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker;

public class HealthLinksActivity extends TitledMyChartActivity {

    /**
     * Holds either the fragment already in the container or a newly created one. It stays null
     * until loadContent runs, which is why shouldInterceptBack checks for null.
     */
    private HealthLinksFragment fragment;
    /**
     * Set through setReturnToHomePage and read only in finish.
     */
    private boolean returnToHomePage;
    private boolean clearWebViewOnFinish;
    private SourceWorkflow sourceWorkflow;

    /**
     * Lists the workflows that can open this screen, each tied to the string expected in the
     * intent extra.
     */
    public enum SourceWorkflow {
        HEALTH_CONNECT_ONBOARDING("onboarding"),
        JOB_SCHEDULER_DISCONNECT("disconnect"),
        NEW_PERMISSIONS_REQUIRED("permissions"),
        REQUEST_BACKGROUND_ACCESS("backgroundAccess"),
        OTHER("");

        private final String _value;
        SourceWorkflow(String value) {
            _value = value;
        }
        public String getValue() {
            return _value;
        }

        /**
         * Matching ignores case, so "Onboarding" yields HEALTH_CONNECT_ONBOARDING. A null value
         * matches nothing, because equalsIgnoreCase(null) is false, so it falls through to OTHER,
         * as does any unknown string.
         */
        public static SourceWorkflow getEnum(String value){
            for(SourceWorkflow enumValue : values()){
                if(enumValue.getValue().equalsIgnoreCase(value)){
                    return enumValue;
                }
            }
            //default return value if the string equated to nothing
            return OTHER;
        }
    }

    /**
     * Instantiates and sets up the health links fragment.
     */
    @Override
    protected void loadContent() {
        setTitle(R.string.wp_health_links_activity_title);

        // Get the existing Health Links fragment if it exists.
        FragmentManager manager = getSupportFragmentManager();
        // Looking in the container first reuses a fragment the manager already holds, such as one
        // it restored after the activity was recreated, so a second copy is not added on top.
        fragment = (HealthLinksFragment) manager.findFragmentById(R.id.wp_general_fragment_container);
        // If no fragment exists, create a new one.
        if (fragment == null) {
            // A new fragment receives the workflow that onCreate read from the intent.
            fragment = HealthLinksFragment.newInstance(sourceWorkflow);
        }

        // Attach the fragment if it isn't already added.
        if (!fragment.isAdded()) {
            manager.beginTransaction()
                    .add(R.id.wp_general_fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        HealthDataChecker healthDataChecker = new HealthDataChecker(this);
        // All four conditions must hold. If the fragment is missing or not added, no health data
        // is linked, or no sync is pending, the base class decides what back does.
        if (fragment != null && fragment.isAdded() && healthDataChecker.isLinked() && fragment.isSyncPending()) {
            // Returning true consumes the back press, so the screen stays open while the manual
            // sync starts.
            fragment.startManualSync(true);
            return true;
        }

        return super.shouldInterceptBack();
    }

    @Override
    protected void setUpContent(Bundle savedBundle) {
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

    public void setReturnToHomePage(boolean returnToHomePage) {
        this.returnToHomePage = returnToHomePage;
    }

    @Override
    protected void onSaveState(Bundle state) {

    }

    @Override
    public void finish() {
        // Skipped silently when the provider returns no home page component API.
        if (returnToHomePage) {
            IHomePageComponentAPI componentApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (componentApi != null) {
                componentApi.invalidateHomePageFeed(this);
            }
        }

        // Cookies are cleared before super.finish, and only when a caller set this through
        // setClearWebViewOnFinish.
        if (clearWebViewOnFinish) {
            WebViewUtil.clearCookies(this);
        }

        super.finish();
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives null, which getEnum maps to OTHER.
        sourceWorkflow = SourceWorkflow.getEnum(getIntent().getStringExtra("extras_health_links_source_workflow"));
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();
        final View statusBar = findViewById(R.id.wp_sudo_status_bar);
        final View actionBar = findViewById(R.id.wp_sudo_action_bar);
        final View rootView = findViewById(R.id.wp_root_component_view);
        final View mainLayoutView = findViewById(R.id.wp_main_layout_view);
        final View generalFragmentContainerView = findViewById(R.id.wp_general_fragment_container);
        // Passes all five views to the shared helper that applies system bar insets to them.
        MyChartActivitySystemBarsKt.applySystemBarInsets(this, statusBar, actionBar, rootView, mainLayoutView, generalFragmentContainerView);
    }

    @Override
    protected boolean handleSession(Object retainedObj) {
        return false;
    }

    public void setClearWebViewOnFinish(boolean clearWebViewOnFinish) {
        this.clearWebViewOnFinish = clearWebViewOnFinish;
    }
}
