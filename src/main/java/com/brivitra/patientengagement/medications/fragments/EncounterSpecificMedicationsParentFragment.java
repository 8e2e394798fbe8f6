/*
 * Hosts a medications screen made of two child fragments: a MyChart/Now switcher in
 * wp_switcher_layout and a content fragment in wp_content_layout. After the view is created, it
 * gets the switcher from the MyChartNow component API, shows it, and applies the switcher's
 * current context. Later switches arrive through onContextSwitched, which swaps the content for
 * the web, native or bridging medications fragment. The encounter context and title travel in the
 * arguments bundle and are read in onCreate. As an IComponentHost for its children, it forwards
 * navigation, app-bar, title-mode and error calls to the nearest parent fragment or activity that
 * is itself a host.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.R;

/**
 * A fragment that wraps the native bedside medications (EncounterSpecificMedicationsFragment)
 * or a MyChart web view from the medications component API (if the organization has the feature available).
 * It also displays a switcher between MyChart and Now.
 */
public class EncounterSpecificMedicationsParentFragment extends Fragment implements IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener, IComponentHost, IComponentFragment {

    /**
     * Keys for the arguments bundle that newInstance writes and onCreate reads back.
     */
    private final static String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ENCOUNTER_CONTEXT";
    private final static String KEY_ACTIVITY_TITLE = "com.brivitra.patientengagement.medications.EncounterSpecificMedicationsParentFragment.KEY_ACTIVITY_TITLE";
    /**
     * Both are filled from the arguments in onCreate and stay null if no arguments were set.
     */
    private EncounterContext encounterContext;
    private String activityTitle;
    /**
     * Assigned in onViewCreated; showSwitcher reads it, so it must be set before that call.
     */
    private IMyChartNowComponentAPI.IMyChartNowSwitcher switcher;

    /**
     * Create a new instance of {@link EncounterSpecificMedicationsParentFragment}.
     *
     * @param encounterContext The encounter context to display.
     * @param activityTitle The title of the medications experience associated with this activity.
     */
    public static EncounterSpecificMedicationsParentFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        // Arguments go in a Bundle rather than a constructor so the framework can recreate the
        // fragment with them, for example after a configuration change.
        EncounterSpecificMedicationsParentFragment fragment = new EncounterSpecificMedicationsParentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bundle.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.wp_med_encounterspecific_parent_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume so the host shows this screen's title again each time it
        // becomes active.
        updateActivityTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        IMyChartNowComponentAPI myChartNowApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // Without the MyChartNow component neither child is added, so both the switcher and
        // content containers stay empty.
        if (myChartNowApi == null) {
            return;
        }

        // Create the switcher.
        switcher = myChartNowApi.createSwitcher(encounterContext, "WB_MEDICATIONS");
        // A null switcher likewise leaves both containers empty.
        if (switcher == null) {
            return;
        }

        // The switcher is attached first, then its current context is applied by calling
        // onContextSwitched directly, so content appears before any user switch.
        showSwitcher();
        onContextSwitched(switcher.getSwitcherContext());
    }

    ///
    // CALLBACKS
    ///

    /**
     * Called when the switcher context has been switched. Switch to display either MyChart medications or Now medications.
     * @param switcherContext The selected switcher context.
     */
    @Override
    public void onContextSwitched(IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext) {
        // Each early return below abandons this transaction uncommitted, so whatever content
        // fragment was already showing stays in place.
        FragmentTransaction contentTransaction = getChildFragmentManager().beginTransaction();
        if (switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter) {
            // In the Encounter context, an organization with MO_BEDSIDE_MEDICATIONS gets the
            // Medications API web view; a null organization or one without the feature gets the
            // native EncounterSpecificMedicationsFragment.
            if (encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.MO_BEDSIDE_MEDICATIONS)) {
                IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
                if (medicationsComponentAPI == null) {
                    return;
                }
                MyChartWebViewFragment myChartWebViewFragment = medicationsComponentAPI.createMedicationsWebFragment(encounterContext, activityTitle);
                if (myChartWebViewFragment == null) {
                    return;
                }
                contentTransaction.replace(R.id.wp_content_layout, myChartWebViewFragment);
            }
            else {
                contentTransaction.replace(R.id.wp_content_layout, EncounterSpecificMedicationsFragment.newInstance(encounterContext));
            }
        } else {
            // Every context other than Encounter uses the bridging component's fragment.
            IMedicationsBridgingComponentAPI medicationsBridgingComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if (medicationsBridgingComponentAPI == null) {
                return;
            }
            Fragment fragment = medicationsBridgingComponentAPI.createMedicationsFragment();
            contentTransaction.replace(R.id.wp_content_layout, fragment);
        }
        // replace removes whatever occupied wp_content_layout, so only one content fragment is
        // attached at a time.
        contentTransaction.commit();
    }

    ///
    // HELPERS
    ///

    private IComponentHost getComponentHost() {
        // Resolved anew on each call rather than cached; a parent fragment that is a host takes
        // precedence over the activity, and null means neither is a host.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getActivity() instanceof IComponentHost) {
            return (IComponentHost) getActivity();
        } else {
            return null;
        }
    }

    private void updateActivityTitle() {
        // This calls the host's showTitle, not this class's own, which is empty.
        if (getComponentHost() != null) {
            getComponentHost().showTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    /**
     * A helper method used to show the switcher.
     */
    private void showSwitcher() {
        FragmentTransaction contentTransaction = getChildFragmentManager().beginTransaction();
        // Uses the same child fragment manager as the content but a separate container, so the
        // switcher and content replacements never displace each other.
        contentTransaction.replace(R.id.wp_switcher_layout, switcher.getFragment());
        contentTransaction.commit();
    }

    ///
    // IComponentHost
    ///

    @Override
    public void onHostShown() {

    }


    @Override
    public boolean onBackPressed() {
        // Looked up by container id, so this follows whichever fragment onContextSwitched placed
        // last.
        Fragment medication = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);

        if (medication instanceof IComponentFragment) {
            return ((IComponentFragment) medication).onBackPressed();
        }
        // False when there is no content fragment or it is not an IComponentFragment, leaving the
        // press to the caller.
        return false;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        // Navigation requests from children are passed upward unchanged and dropped when there is
        // no host.
        if(getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType navigationType, Pair<View, String>... sharedElements) {
        if(getComponentHost() != null) {
            getComponentHost().navigateWithSharedElements(fragment, navigationType, sharedElements);
        }
    }

    @Override
    public void closeComponent(int fragmentId) {
        // A close for any other id, or with no content fragment or no host, is ignored.
        Fragment partner = getChildFragmentManager().findFragmentById(R.id.wp_content_layout);

        // Forward to the host with this fragment's id when the content fragment matches.
        if (partner != null && partner.getId() == fragmentId && getComponentHost() != null) {
            getComponentHost().closeComponent(getId());
        }
    }

    @Override
    public void setAppBarExpanded(boolean expanded) {
        if (getComponentHost() != null) {
            getComponentHost().setAppBarExpanded(expanded);
        }
    }

    /**
     * Titles requested by child fragments are ignored; the shown title comes from activityTitle
     * through updateActivityTitle.
     */
    @Override
    public void showTitle(String title) {}

    @Override
    public boolean handleSessionError(WebServiceFailedException ex) {
        // With no host the error is reported as not handled.
        if (getComponentHost() != null) {
            return getComponentHost().handleSessionError(ex);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex) {
        if (getComponentHost() != null) {
            return getComponentHost().handleServiceError(ex);
        }
        else {
            return false;
        }
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {}

    @Override
    public void setTitleMode(String title) {
        IComponentHost host = getComponentHost();
        if (host != null) {
            host.setTitleMode(title);
        }
    }
}
