/*
 * Hosts one component fragment, tagged "fragmentTag" in wp_component_frame, inside its own
 * activity, rebuilding it from intent extras that carry the fragment class and arguments.
 * createIntentWithOptions packs those extras. loadContent reuses the tagged fragment or builds one
 * through getFragmentFromIntent and adds it. The IComponentHost callbacks drive navigation (new
 * activity, replacement, drill-down onto the back stack, dialog or popover), closing, back
 * handling and title and app bar state. On edge-to-edge devices setupComponentLayout sends window
 * insets to the fragment or applies system-bar insets, waiting for the tagged fragment to attach
 * if it is not yet present.
 */
package epic.mychart.android.library.components;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Hosts a component fragment in its own activity.
 */
public class ComponentActivity extends TitledMyChartActivity implements IComponentHost {

    /**
     * Cached in loadContent; onOffsetChanged changes its bottom margin as the app bar scrolls.
     */
    private FrameLayout componentFrame;
    /**
     * When false, isLocationMonitoringEnabled also returns false.
     */
    private boolean backEnabled = true;
    /**
     * Blocks a second shared-element launch until onActivityResult reports back.
     */
    private boolean activityResultPending = false;

    /**
     * Rebuilds the hosted fragment from intent extras. If either extra is missing, the activity
     * finishes and null is returned. If the class cannot be instantiated, for example because it
     * lacks a public no-argument constructor, the error is printed, the activity finishes and null
     * is returned.
     */
    protected Fragment getFragmentFromIntent(){
        Intent intent = getIntent();
        Fragment fragment = null;
        // Both extras are required; missing either one finishes the activity.
        if (intent != null && getIntent().hasExtra("fragmentArguments") && getIntent().hasExtra("fragmentClassName")){
            Bundle fragmentArgs = getIntent().getBundleExtra("fragmentArguments");
            // The class travels as a Serializable extra, as written by createIntentWithOptions.
            Class fragmentClass = (Class)getIntent().getSerializableExtra("fragmentClassName");

            try{
                // Class.newInstance needs an accessible no-argument constructor; the saved
                // arguments replace any that constructor set.
                fragment = (Fragment)fragmentClass.newInstance();
                fragment.setArguments(fragmentArgs);
            }
            catch(Exception e){
                e.printStackTrace();
                fragment = null;
                finish();
            }
        }
        else{
            finish();
        }

        return fragment;
    }

    private Fragment findComponentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The same tag is used by loadContent and by the replacement and drill-down transactions,
        // so this always finds the current component.
        Fragment fragment = fragmentManager.findFragmentByTag("fragmentTag");

        return fragment;
    }

    public static Intent createIntent(Context context, Fragment fragment){
        // All three flags are false, so the new activity closes with a plain finish.
        return createIntentWithOptions(context, fragment, false, false, false);
    }

    public static Intent createIntentWithOptions(Context context, Fragment fragment, boolean isUserInfoHidden, boolean isPatientSwitchEnabled, boolean transitionAnimations){
        // A null fragment yields a null intent rather than an exception.
        if(fragment == null)
            return null;

        Intent intent = new Intent(context, ComponentActivity.class);
        intent.putExtra("fragmentArguments", fragment.getArguments());
        intent.putExtra("fragmentClassName", fragment.getClass());
        // isUserInfoHidden is stored under showUserInfoInTitleBar and read back by
        // isAgentModeHidden.
        intent.putExtra("showUserInfoInTitleBar", isUserInfoHidden);
        // isPatientSwitchEnabled is stored under hidePhotoInTitleBar and read back by
        // isPatientSwitchEnabled.
        intent.putExtra("hidePhotoInTitleBar", isPatientSwitchEnabled);
        intent.putExtra("hasTransitionAnimations", transitionAnimations);

        // The hasH2GSupported extra is only present for fragments implementing
        // IRemoteOrganizationSupport.
        if (fragment instanceof IRemoteOrganizationSupport) {
            //Flag for H2G Launch Context Retrieval
            boolean hasH2GSupports = ((IRemoteOrganizationSupport)fragment).supportsH2GLaunchContext();
            intent.putExtra("hasH2GSupported", hasH2GSupports);
        }

        return intent;
    }

    public static Intent putFragmentArgument(Intent intent, String argumentKey, String argumentValue){
        // Without a key or a fragmentArguments extra, the intent is returned unchanged.
        if (intent == null || argumentKey == null || !intent.hasExtra("fragmentArguments"))
            return intent;

        Bundle fragmentArgs = intent.getBundleExtra("fragmentArguments");
        if (fragmentArgs == null)
            return intent;

        fragmentArgs.putString(argumentKey, argumentValue);
        // Writing the bundle back keeps the intent extra in step with the added string.
        intent.putExtra("fragmentArguments", fragmentArgs);
        return intent;
    }

    @Override
    public boolean isLocationMonitoringEnabled() {
        // Location monitoring also needs navigation to be enabled through setNavigationEnabled.
        return (super.isLocationMonitoringEnabled() && backEnabled);
    }

    private static WindowInsetsCompat applyInsetsToFragment(IComponentFragment fragment, View insetsView, WindowInsetsCompat insets) {
        fragment.onApplyInsets(insets, insetsView);
        // Returning CONSUMED stops the insets from reaching child views, so the fragment alone
        // handles them.
        return WindowInsetsCompat.CONSUMED;
    }

    public void setupComponentLayout() {
        Fragment found = findComponentFragment();
        // Before the fragment exists, an attach listener reruns this method once the tagged
        // fragment attaches.
        if (found == null) {
            getSupportFragmentManager().addFragmentOnAttachListener(this::onFragmentBackStackChanged);
            return;
        }

        if (found instanceof IComponentFragment) {
            IComponentFragment fragment = (IComponentFragment) found;
            // A fragment that handles insets itself gets them through the container listener;
            // every other case falls through to the standard system-bar handling.
            if (fragment.handlesWindowInsets()) {
                View containerView = findViewById(R.id.wp_component_container);
                if (containerView == null) {
                    return;
                }

                ViewCompat.setOnApplyWindowInsetsListener(containerView, (insetsView, insets) -> applyInsetsToFragment(fragment, insetsView, insets));
                return;
            }
        }

        MyChartActivitySystemBarsKt.applySystemBarInsets(
                this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_component_container)
        );
    }

    private boolean hasTransitionAnimations() {
        return getIntent() != null && getIntent().getBooleanExtra("hasTransitionAnimations", false);
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException e) {
        // Session errors are left to other handlers.
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        // Steps back one fragment if the back stack has entries; otherwise the activity closes,
        // using the shared-element exit when it was opened with transitions.
        try {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            }
            else if (hasTransitionAnimations()) {
                supportFinishAfterTransition();
            }
            else {
                finish();
            }
        } catch (IllegalStateException ignored) {
            if (hasTransitionAnimations()) {
                supportFinishAfterTransition();
            }
            else {
                finish();
            }
        }

        // Every service error counts as handled here.
        return true;
    }

    /**
     * The activity's own component (its tagged fragment) dismissed goes back to the previous one, or closes the
     * activity when it is the first; any other fragment is only removed.
     */
    @Override
    public void dismissComponent(int fragmentId) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(fragmentId);
        // A missing fragment or one that is not the tagged component goes to the interface's
        // default dismissal.
        if (fragment == null || fragment != fm.findFragmentByTag("fragmentTag")) {
            IComponentHost.super.dismissComponent(fragmentId);
        } else if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void onSaveState(Bundle out) {
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onContentFailed() {

    }

    @Override
    public boolean canGoBack() {
        FragmentManager fm = getSupportFragmentManager();
        // Back is refused once the fragment manager has saved its state.
        return !fm.isStateSaved();
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return true;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

    }

    @Override
    protected void loadContent() {
        componentFrame = findViewById(R.id.wp_component_frame);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // After recreation the fragment manager already holds the tagged fragment, so the intent
        // is only read on first creation.
        Fragment fragment = fm.findFragmentByTag("fragmentTag");
        if(fragment == null){
            fragment = getFragmentFromIntent();
        }

        if(fragment != null) {
            // Skipping an already added fragment leaves the transaction empty, and nothing is
            // committed.
            if(!fragment.isAdded()) {
                transaction.add(R.id.wp_component_frame, fragment, "fragmentTag");
            }

            if(!transaction.isEmpty()){
                if (hasTransitionAnimations()) {
                    // commitNow adds the fragment before this method returns, which shared-element
                    // launches rely on; otherwise commit schedules the add.
                    transaction.commitNow();
                }
                else {
                    transaction.commit();
                }
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_com_component_activity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clears the guard so navigateWithSharedElements can start another launch.
        activityResultPending = false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment found = findComponentFragment();
        if (found instanceof IComponentFragment) {
            IComponentFragment fragment = (IComponentFragment) found;
            // The fragment is told it is shown again after the configuration change.
            fragment.onHostShown();
        }

        // Reset so that setAppBarExpanded can act once more.
        titleHidden = false;
        setAppBarExpanded(true);
    }

    @Override
    public void refreshHostContent() {
        // Location is only rechecked when both the superclass and backEnabled allow monitoring.
        if (isLocationMonitoringEnabled()) {
            checkLocationOnResume();
        }
    }

    @Override
    protected boolean isPatientSwitchEnabled(){
        if (getIntent() != null && getIntent().hasExtra("hidePhotoInTitleBar")) {
            // A missing extra falls through to false.
            return getIntent().getBooleanExtra("hidePhotoInTitleBar", false);
        }

        return false;
    }

    @Override
    protected boolean isAgentModeHidden(){
        if (getIntent() != null && getIntent().hasExtra("showUserInfoInTitleBar")){
            return getIntent().getBooleanExtra("showUserInfoInTitleBar", false);
        }

        // Fallback: returns true if any query parameter is named showUserInfoInTitleBar, ignoring
        // case, and its value equals "1".
        ArrayList<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
        // With no query parameters there is nothing to check, so the result is false.
        if (parameters == null) return false;

        for (Parameter param : parameters){
            // A parameter named "SHOWUSERINFOINTITLEBAR" with value "1" returns true, while the
            // same name with value "true" does not match.
            if("showUserInfoInTitleBar".equalsIgnoreCase(param.getName()) && param.getValue().equals("1")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setTitleMode(String title) {
        setAgentMode(title);
    }

    @Override
    public boolean shouldInterceptBack() {
        // Back is intercepted when the component fragment's onBackPressed handles it. Otherwise the
        // superclass decides.
        Fragment fragment = findComponentFragment();
        if (fragment instanceof IComponentFragment) {
            IComponentFragment componentFragment = (IComponentFragment) fragment;
            if (componentFragment.onBackPressed()) {
                return true;
            }
        }

        return super.shouldInterceptBack();
    }

    @Override
    protected boolean handleSession(Object session) {
        return false;
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);

        if (componentFrame != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)componentFrame.getLayoutParams();
            // The bottom margin equals the app bar's height plus the offset: with a height of 168,
            // an offset of 0 gives 168 and -168 gives 0.
            margin.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            componentFrame.requestLayout();
        }
    }

    @Override
    public void setAppBarExpanded(boolean expanded) {
        // Acts only when expanded differs from appBarExpanded and titleHidden is false. It then
        // sets titleHidden, so later calls do nothing until onConfigurationChanged resets it.
        if (appBarLayout != null && expanded != appBarExpanded) {
            if (!titleHidden) {
                titleHidden = true;
                setToolbarVisible(true);
                appBarLayout.setExpanded(expanded, true);
            }
        }
    }

    @Override
    public void setToolbarVisible(boolean isVisible){
        if(appBarLayout != null) {
            // Hiding uses GONE, so the app bar takes no layout space.
            if(isVisible)
                appBarLayout.setVisibility(View.VISIBLE);
            else
                appBarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setNavigationEnabled(boolean enable) {
        // Also controls isLocationMonitoringEnabled.
        backEnabled = enable;
    }

    @Override
    public void navigateTo(Fragment f, NavigationType type) {
        navigateWithSharedElements(f, type, null);
    }

    @Override
    public void navigateWithSharedElements(Fragment f, NavigationType type, Pair[] sharedElements) {
        switch (type) {
            case NEW_WORKFLOW:
                // Without shared elements the workflow starts as a plain activity with default
                // options.
                if (sharedElements == null || sharedElements.length <= 0) {
                    startActivity(createIntent(this, f));
                    return;
                }

                if (!activityResultPending) {
                    activityResultPending = true;
                    // Request code 1 and transitionAnimations true, so the new activity commits
                    // its fragment immediately and finishes after the transition.
                    startActivityForResult(createIntentWithOptions(this, f, false, false, true), 1, ActivityOptions.makeSceneTransitionAnimation(this, sharedElements).toBundle());
                }
                break;
            case REPLACEMENT:
                // The whole back stack is popped first, so back does not return to earlier
                // drill-downs after a replacement.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transactionReplace = getSupportFragmentManager().beginTransaction();
                transactionReplace.replace(R.id.wp_component_frame, f, "fragmentTag");
                transactionReplace.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transactionReplace.commit();
                break;
            case DRILLDOWN:
                FragmentTransaction transactionAdd = getSupportFragmentManager().beginTransaction();
                transactionAdd.replace(R.id.wp_component_frame, f, "fragmentTag");
                transactionAdd.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Added to the back stack, so back or dismissComponent returns to the previous
                // fragment.
                transactionAdd.addToBackStack(null);
                transactionAdd.commit();
                break;
            case ALERT:
                // Fragments that are not DialogFragments are ignored for ALERT.
                if (f instanceof DialogFragment) {
                    ((DialogFragment)f).show(getSupportFragmentManager(), "alertTag");
                }
                break;
            case INFORMATION_POPOVER:
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                // Large and extra-large screens show the fragment in ComponentPopupActivity;
                // smaller screens open a full ComponentActivity.
                if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    startActivity(ComponentPopupActivity.createIntent(this, f));
                    return;
                }

                startActivity(createIntent(this, f));
                break;
        }
    }

    @Override
    public void closeComponent(int fragmentId) {
        Fragment found = findComponentFragment();
        // Only acts when the id belongs to the tagged component fragment.
        if (found != null && found.getId() == fragmentId) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
            else if (hasTransitionAnimations()) {
                supportFinishAfterTransition();
            }
            else {
                finish();
            }
        }
    }

    private void onFragmentBackStackChanged(FragmentManager manager, Fragment backStackFragment) {
        // Only the tagged fragment triggers setup; the listener stays registered, so each later
        // attach of a tagged fragment runs setup again.
        if ("fragmentTag".equals(backStackFragment.getTag())) {
            setupComponentLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();

        // Window features must be requested before super.onCreate sets the content view.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        window.setSharedElementsUseOverlay(false);

        super.onCreate(savedInstanceState);

        // Inset handling is only configured on devices that support edge-to-edge layout.
        if (SystemBarsUtils.isEdgeToEdgeSupported()) {
            setupComponentLayout();
        }
    }
}
