/*
 * Hosts the medications screen and decides which page it shows. The static factories build launch
 * intents only when the patient has the MEDSREVIEW security point, and they can add a refill mode
 * and a prescription ID. After login, onPostLoginCreate adds one fragment to the constraint layout
 * under the tag MED_ACTIVITY_FRAGMENT_TAG: a web view fragment when the MO_MEDICATIONS feature bit
 * and the web app are on, or a native MedicationsFragment when the bit is off. A receiver
 * registered in onCreate and removed in onDestroy reloads that web fragment on two broadcast
 * actions, one of which MedicationsWebViewManager sends when the page closes. Back and
 * closeComponent pop the fragment back stack first and run MedicationsHelper.onMedicationsExit
 * once it is empty.
 */
package epic.mychart.android.library.medications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.alerts.models.RefillAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.webapp.LoginTokenRequester;

import java.util.ArrayList;

public class MedicationsActivity extends TitledMyChartActivity implements IComponentHost
{
    /**
     * Returns null when the patient at patientId lacks the MEDSREVIEW security point, so every
     * caller must check the result before starting it.
     */
    public static Intent createMedicationsIntent(Context context, int patientId)
    {
        if (MyChartPerson.hasSecurityPoint("MEDSREVIEW", WPUser.getPatientContextAt(patientId).getPatient()))
        {
            return new Intent(context, MedicationsActivity.class);
        }
        return null;
    }

    /**
     * Returns null in the same case as createMedicationsIntent. MED_REFILL_MODE is always
     * "medslist" here, and the prescription ID is added only when the feature bit and the web app
     * are both on and the alert is a RefillAlert; onPostLoginCreate reads both extras.
     */
    public static Intent createRefillIntent(Context context, Alert alert)
    {
        Intent intent = createMedicationsIntent(context, alert.getPatientIndex());
        if (intent != null)
        {
            if (WPUser.hasFeatureBit(EpicServicesAvailable2019.MO_MEDICATIONS) && LoginTokenRequester.isWebAppEnabled(false) &&
                    alert instanceof RefillAlert)
            {
                RefillAlert refillAlert = (RefillAlert) alert;
                intent.putExtra("MED_REFILL_RXID", refillAlert.getPrescriptionId());
            }
            intent.putExtra("MED_REFILL_MODE", "medslist");
        }
        return intent;
    }

    /**
     * Calls createRefillIntent and then overwrites its "medslist" mode with the given mode;
     * onPostLoginCreate adds rx=1 only when this mode equals "medrefill", ignoring case.
     */
    public static Intent createRefillIntentWithMode(Context context, Alert alert, String mode)
    {
        Intent intent = createRefillIntent(context, alert);
        if (intent != null)
        {
            intent.putExtra("MED_REFILL_MODE", mode);
        }
        return intent;
    }

    /**
     * Null until loadContent looks it up; onOffsetChanged skips its margin update while it is
     * null.
     */
    private ConstraintLayout mainConstraintLayout;

    /**
     * Returns this activity's layout resource ID.
     * @return The Activity's Layout
     */
    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_med_activity;
    }

    /**
     * Registers the receiver that reloads the medications page.
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so refresh broadcasts are received for the
        // activity's whole lifetime, not only while it is in front.
        BroadcastManager.registerReceiver(this, refreshReceiver, buildBroadcastFilter());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        BroadcastManager.unregisterReceiver(this, refreshReceiver);
    }

    @Override
    protected void onContentViewReady()
    {
        super.onContentViewReady();
        // Hands the status bar, action bar, root, main and constraint layout views to the inset
        // helper so each one is adjusted for the system bars.
        MyChartActivitySystemBarsKt.applySystemBarInsets(this, findViewById(R.id.wp_sudo_status_bar), findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view), findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_med_activity_constraint_layout));
    }

    @Override
    protected void onContentReady()
    {

    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    @Override
    protected boolean isDataAvailable()
    {
        return true;
    }

    @Override
    protected boolean handleSession(Object session)
    {
        return false;
    }

    @Override
    public void onContentFailed()
    {

    }

    @Override
    protected void setUpContent(Bundle savedInstanceState)
    {
    }

    @Override
    protected void loadContent()
    {
        setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));
        // Until this runs, mainConstraintLayout is null and onOffsetChanged ignores offset
        // changes.
        mainConstraintLayout = findViewById(R.id.wp_med_activity_constraint_layout);
    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState)
    {

    }

    @Override
    public boolean handleSessionError(WebServiceFailedException ex)
    {
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex)
    {
        return false;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType nav)
    {
        // Only NEW_WORKFLOW is handled, by opening the fragment in a new ComponentActivity; every
        // other navigation type is ignored.
        switch (nav)
        {
            case NEW_WORKFLOW:
                startActivity(ComponentActivity.createIntent(this,fragment));
                break;
        }
    }

    @Override
    public boolean shouldInterceptBack()
    {
        //Let the current fragment handle Back first. If it does, there's no need to check further.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        if(currentFragment instanceof IComponentFragment && ((IComponentFragment) currentFragment).onBackPressed())
        {
            return true;
        }

        // With an empty back stack the exit hook runs and the parent class decides; otherwise the
        // top entry is popped and Back is consumed.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            MedicationsHelper.onMedicationsExit();
            return super.shouldInterceptBack();
        }
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void setTitleMode(String title)
    {
        // Titles requested by hosted components are shown through agent mode.
        setAgentMode(title);
    }

    @Override
    public boolean supportsH2GLaunchContext()
    {
        // Uses the same feature bit that selects the web fragment in onPostLoginCreate.
        return WPUser.hasFeatureBit(EpicServicesAvailable2019.MO_MEDICATIONS);
    }

    @Override
    public void setNavigationEnabled(boolean shouldNavigationBeEnabled)
    {

    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType nav, @Nullable Pair[] viewPairs)
    {

    }

    @Override
    public void showTitle(@NonNull String title)
    {

    }

    @Override
    public void setAppBarExpanded(boolean expanded)
    {
        // Acts only when the app bar exists, the requested state differs from appBarExpanded, and
        // titleHidden is false. It then sets titleHidden, so later calls change nothing while that
        // flag stays set.
        if(appBarLayout != null && expanded != appBarExpanded)
        {
            if(!titleHidden ){
                titleHidden = true;
                setToolbarVisible(true);
                appBarLayout.setExpanded(expanded, true);
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if(mainConstraintLayout != null)
        {
            // Set the constraint layout's bottom margin from the app bar's visible height
            if(appBarLayout != null)
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainConstraintLayout.getLayoutParams();
                // verticalOffset is zero or negative as the bar collapses. For example, a measured
                // height of 168 and an offset of -56 give a bottom margin of 112, and a fully
                // collapsed bar gives 0.
                int bottomBarHeight = appBarLayout.getMeasuredHeight() + verticalOffset;

                params.setMargins(0, 0, 0, bottomBarHeight);
                // A margin change on existing layout params takes effect only after a new layout
                // pass.
                mainConstraintLayout.requestLayout();
            }
        }
    }

    @Override
    public void closeComponent(int fragmentId)
    {
        //If the current fragment has the given id
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        // Acts only when the tagged fragment's id equals fragmentId. When nothing is popped, the exit
        // hook runs and the activity finishes.
        if(currentFragment != null && currentFragment.getId() == fragmentId)
        {
            //If there is a fragment to pop, pop it
            if(getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getSupportFragmentManager().popBackStack();
            }
            else
            {
                MedicationsHelper.onMedicationsExit();
                finish();
            }
        }
    }

    @Override
    public void onPostLoginCreate(Bundle savedInstanceState)
    {
        super.onPostLoginCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // Looked up before adding anything, so a fragment the fragment manager restored after
        // recreation is not added a second time.
        Fragment currentFragment = fm.findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        // When the feature bit is on but the web app is disabled, no fragment is added.
        if(WPUser.hasFeatureBit(EpicServicesAvailable2019.MO_MEDICATIONS))
        {
            if (WPUser.isWebAppEnabled(false))
            {
                String mode = getIntent().getStringExtra("MED_REFILL_MODE");
                String selectedRxIDs = getIntent().getStringExtra("MED_REFILL_RXID");
                ArrayList<Parameter> queryParams = new ArrayList<>();
                // selectedRxIDs is null when the intent has no MED_REFILL_RXID extra, and the
                // parameter is added anyway.
                queryParams.add(new Parameter("selectedPrescriptionIDs" , selectedRxIDs));

                if ("medrefill".equalsIgnoreCase(mode))
                {
                    queryParams.add(new Parameter("rx", "1"));
                }

                // From the "queryparameters" extra, only entries named eorgID are forwarded to the
                // web page; if that name repeats, each entry is added.
                ArrayList<epic.mychart.android.library.webapp.Parameter> params =
                        getIntent().getParcelableArrayListExtra("queryparameters");
                if (params != null)
                {
                    for (epic.mychart.android.library.webapp.Parameter p : params)
                    {
                        if (p.getName().equals("eorgID"))
                        {
                            queryParams.add(new Parameter("eorgID", p.getValue()));
                        }
                    }
                }

                if(!(currentFragment instanceof MyChartWebViewFragment))
                {
                    FragmentTransaction ft = fm.beginTransaction();
                    UserContext userContext = ContextProvider.getInstance().getUserContext(
                            WebServer.currentServer,
                            WPUser.getCurrentUser()
                    );
                    // The patient context is for the patient at the current proxy index.
                    PatientContext patientContext = ContextProvider.getInstance().getPatientContext(
                            WebServer.currentServer,
                            WPUser.getCurrentUser(),
                            WPUser.getCurrentUserOrNew().getPatientAt(WPUser.getProxyIndex())
                    );
                    // Without a user context no fragment is added and the layout stays empty.
                    if (userContext != null)
                    {
                        // MedicationsWebViewManager handles this fragment's close request and page
                        // loads.
                        MyChartWebViewFragment medActivityFragment =
                                MyChartWebViewFragment.newWebInstance(
                                        new MyChartWebArgs(userContext, patientContext, "medslist", queryParams),
                                        new MedicationsWebViewManager(),
                                        null,
                                        MyChartWebViewFragment.ButtonStyle.CLOSE
                                );
                        ft.add(
                                R.id.wp_med_activity_constraint_layout, medActivityFragment, "MED_ACTIVITY_FRAGMENT_TAG");
                        ft.commit();
                    }
                }
            }
        }
        else if (!(currentFragment instanceof MedicationsFragment))
        {
            // Native path, used when the MO_MEDICATIONS feature bit is off.
            FragmentTransaction ft = fm.beginTransaction();
            MedicationsFragment medsFragment = MedicationsFragment.newInstance();
            ft.add(R.id.wp_med_activity_constraint_layout, medsFragment, "MED_ACTIVITY_FRAGMENT_TAG");
            ft.commit();
        }
    }

    /**
     * Build filter for events that indicate the Medications Fragment needs to reload
     *
     * @return broadcast intent filter
     */
    private IntentFilter buildBroadcastFilter()
    {
        ArrayList<String> broadcastActions = new ArrayList<>();
        broadcastActions.add("epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_COMMUNITY_CONNECTION_UPDATE");
        broadcastActions.add("epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_MEDICATIONS_REFILL");
        // Both actions match the cases handled in refreshReceiver.
        return BroadcastGlobalsKt.createIntentFilter(broadcastActions);
    }

    private void reloadWebFragment()
    {
        final Fragment medActivityFragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");

        // A native MedicationsFragment is not reloaded by these broadcasts.
        if (medActivityFragment instanceof MyChartWebViewFragment)
        {
            ((MyChartWebViewFragment) medActivityFragment).reloadWebView();
        }
    }

    /**
     * Broadcast receiver to handle events that indicate the Medications Fragment needs to reload
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (BroadcastGlobalsKt.getBroadcastAction(intent))
            {
                case "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_COMMUNITY_CONNECTION_UPDATE":
                case "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_MEDICATIONS_REFILL":
                    reloadWebFragment();
                    break;
            }
        }
    };
}
