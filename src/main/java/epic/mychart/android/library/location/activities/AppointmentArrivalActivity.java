/*
 * Abstract host activity for arrival workflows. Subclasses supply the intent parsing, the user
 * context, the first fragment and the cancel handling. onCreate reads the extras, inflates the
 * setup layout, tints the header from the organization theme and shows the first fragment on a
 * fresh start. navigateTo carries out component navigation: replacements skip the back stack,
 * drilldowns push onto it, and alerts show as dialogs, with system bar insets reapplied each time.
 * The parent's content-loading hooks do nothing because all content comes from fragments.
 */
package epic.mychart.android.library.location.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;

public abstract class AppointmentArrivalActivity extends PostLoginMyChartActivity implements IComponentHost {

    /**
     * Called only from onCreate on a fresh start; a null return shows nothing because showFragment
     * ignores null.
     */
    public abstract Fragment createInitialFragment();

    /**
     * Read during onCreate for header theming; a null context, organization or theme leaves the
     * default header.
     */
    public abstract UserContext getUserContext();

    /**
     * Runs when back is pressed with an empty back stack.
     */
    public abstract void onWorkflowCancelled();

    @Override
    public void setNavigationEnabled(boolean enabled) {

    }

    @Override
    public void setToolbarVisible(boolean visible) {
        // Ignored when there is no app bar; GONE also frees the bar's layout space.
        if (appBarLayout != null) {
            if (visible) {
                appBarLayout.setVisibility(View.VISIBLE);
            } else {
                appBarLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        switch (navigationType) {
            case REPLACEMENT:
                getSupportFragmentManager().popBackStack(null, 1);
                // A replacement gets no back stack entry, so back cannot return to the screen it
                // replaced.
                showFragment(fragment, false);
                break;
            case DRILLDOWN:
                showFragment(fragment, true);
                break;
            case ALERT:
                // A non-dialog fragment passed as ALERT is ignored.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(getSupportFragmentManager(), "");
                }
                break;
        }
        // Runs after every navigation type, alerts included.
        MyChartActivitySystemBarsKt.applySystemBarInsets(this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_fragment_frame));
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType navigationType, Pair[] pairs) {
        // Shared element pairs are ignored; this is plain navigation.
        navigateTo(fragment, navigationType);
    }

    /**
     * Null fragments are ignored. An already added fragment leaves the transaction empty, so
     * nothing is committed and the back stack stays unchanged.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (!fragment.isAdded()){
                transaction.replace(R.id.wp_fragment_frame, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                if(addToBackStack) {
                    transaction.addToBackStack(null);
                }
            }
            if(!transaction.isEmpty()) {
                transaction.commit();
            }
        }
    }


    /**
     * The title becomes the activity title. Without an action bar it is dropped.
     */
    @Override
    public void showTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null){
            return;
        }
        // Hiding the up arrow and any custom view leaves only the plain title.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        setTitle(title);

    }

    @Override
    public boolean shouldInterceptBack() {
        // With nothing left to pop, back leaves the workflow, so the cancel hook runs before the
        // parent decides on interception.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            onWorkflowCancelled();
        }
        return super.shouldInterceptBack();
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException f) {
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException f) {
        return false;
    }


    public abstract void readIntentExtras(Intent intent);

    @Override
    public void closeComponent(int fragmentId) {
        //no-op
    }

    /**
     * Content is built from fragments, so this and the load, session and state hooks below do
     * nothing.
     */
    @Override
    protected void setUpContent(Bundle bundle) {
        //no-op
    }

    @Override
    protected void onContentReady() {
        //no-op
    }

    @Override
    protected void onContentFailed() {
        //no-op
    }


    @Override
    protected boolean handleSession(Object o) {
        //no-op
        return false;
    }

    @Override
    protected boolean hasCachedContent() {
        //no-op
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        //no-op
        return false;
    }

    @Override
    protected void loadContent() {
        //no-op
    }

    @Override
    protected void onSaveState(Bundle bundle) {
        //no-op
    }

    @Override
    protected Object getRetainedState() {
        //no-op
        return null;
    }

    /**
     * Header colour comes from applyHeaderTheme, not setupActionBar.
     */
    @Override
    protected boolean usesCustomActionBar() {
        return true;
    }

    /**
     * Empty because applyHeaderTheme colours the bar, as usesCustomActionBar signals.
     */
    @Override
    protected void setupActionBar(IPETheme theme) {
        //no-op
    }

    /**
     * Blends the branded header colour 20% toward black, so white (255) becomes about 204 per
     * channel. The status bar and the action bar get the same colour.
     */
    private void applyHeaderTheme(IPETheme theme) {
        int black = getResources().getColor(R.color.wp_Black);

        int color = ColorUtils.blendARGB(theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR), black, 0.2F);

        SystemBarsUtils.applyStatusBarColor(this, color);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent, neither the layout nor any fragment is set up.
        if (intent == null) {
            return;
        }

        // Extras are read before theming because getUserContext depends on them.
        readIntentExtras(intent);

        setContentView(R.layout.wp_apt_arrival_setup_activity);

        if (getUserContext() != null && getUserContext().getOrganization() != null && getUserContext().getOrganization().getTheme() != null) {
            applyHeaderTheme(getUserContext().getOrganization().getTheme());
        }

        // On recreation the fragment manager restores the current fragment, so adding the initial
        // one again would duplicate it.
        if(savedInstanceState == null) {
            Fragment initialFragment = createInitialFragment();
            showFragment(initialFragment,false);
        }
        MyChartActivitySystemBarsKt.applySystemBarInsets(
                this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_fragment_frame));
    }

    @Override
    public boolean isLocationMonitoringEnabled() {
        // No location monitoring runs while an arrival workflow is on screen.
        return false;
    }
}
