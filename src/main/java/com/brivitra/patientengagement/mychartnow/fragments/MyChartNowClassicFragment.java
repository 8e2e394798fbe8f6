/*
 * Builds the classic Now page for one patient. Once the view exists it asks the MyChartNow
 * component API for the page data, and onNowInfoLoaded registers the encounter with
 * ContextProvider, creates a bedside context and sorts the encounter's features into header
 * buttons, activities and widgets. It then installs the header, activity and widget child
 * fragments in one transaction, sets the footer images and shows a welcome dialog unless a stored
 * preference marks it dismissed. As an IComponentHost it forwards navigation and errors to its own
 * host.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The Now Page implementation for the classic view
 */

public class MyChartNowClassicFragment extends Fragment implements IComponentHost {
    /**
     * KEY_PATIENT_CONTEXT is an argument key and KEY_IS_SHOWING_WELCOME a saved-state key;
     * WELCOME_MESSAGE_REQUEST is the request code onActivityResult matches for the welcome dialog.
     */
    private static final String KEY_PATIENT_CONTEXT = "MyChartNowClassicFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_IS_SHOWING_WELCOME = ".mychartnow.fragments.MyChartNowClassicFragment._isShowingWelcomeMessage";
    private static final int WELCOME_MESSAGE_REQUEST = 1;

    /**
     * Stays null until a load arrives with a patient context; the activity header and the welcome
     * methods read it.
     */
    private NowInfo nowInfo;
    /**
     * True while the welcome dialog is up; any result for its request clears it, and the saved
     * state keeps it across recreation.
     */
    private boolean welcomeShowing;

    /**
     * Creates the now classic fragment
     *
     * @param patientContext the patient for this now page
     * @return the now page fragment
     */
    public static Fragment newInstance(PatientContext patientContext) {
        Fragment nowFragment = new MyChartNowClassicFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        nowFragment.setArguments(bundle);

        return nowFragment;
    }

    /**
     * Parent fragment first, then the hosting activity; when neither implements IComponentHost
     * this returns null, and the forwarding methods then do nothing or return false.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        } else {
            return null;
        }
    }

    @Override
    public void showTitle(String title) {
        // no title displayed for this fragment
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        // not needed for this fragment
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType navType, Pair<View, String>[] sharedElements) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithSharedElements(fragment, navType, sharedElements);
        }
    }

    /**
     * Only this fragment's own child fragments are searched; an id that is not found, or a
     * fragment that is not added, is ignored.
     */
    @Override
    public void closeComponent(int fragmentId) {
        // remove the child fragment with this id, if it is attached
        Fragment frag = getChildFragmentManager().findFragmentById(fragmentId);

        if (frag != null && frag.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(frag).commit();
        }
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException ex) {
        return getComponentHost() != null && getComponentHost().handleServiceError(ex);
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException ex) {
        return getComponentHost() != null && getComponentHost().handleSessionError(ex);
    }

    /**
     * Widgets are added rather than replaced because several share one container; onNowInfoLoaded
     * removes the earlier ones first.
     */
    private void addWidgetFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext bedsideContext, Feature feature) {
        Fragment widgetFragment = NowClassicWidgetFragment.newInstance(patientContext, bedsideContext, feature);
        transaction.add(R.id.widget_fragments, widgetFragment);
    }

    /**
     * Add the activity fragment to the container
     *
     * @param transaction                 the fragment transaction
     */
    private void addActivityFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext bedsideContext, ArrayList<Feature> activities) {
        // The header stays null unless the loaded encounter has a context id, and a null header
        // makes the activity fragment hide its header row. replace swaps out any activity fragment
        // from an earlier load.
        NowContextID contextID;
        CharSequence activityHeader = null;

        if (nowInfo != null && nowInfo.getEncounter() != null && nowInfo.getEncounter().getContextId() != null) {
            contextID = nowInfo.getEncounter().getContextId();
            activityHeader = contextID.getActivityHeader(getContext(), patientContext);
        }

        Fragment activityFragment = MyChartNowClassicActivityFragment.newInstance(patientContext, bedsideContext, activities, activityHeader);

        transaction.replace(R.id.activity_fragment_holder, activityFragment);
    }

    private void addHeaderFragment(FragmentTransaction transaction, NowInfo nowInfo, ArrayList<Feature> buttonPlusFeatures) {
        Fragment headerFragment = NowClassicHeaderFragment.newInstance(getPatientContext(), nowInfo, buttonPlusFeatures);

        transaction.replace(R.id.header_fragment_holder, headerFragment);
    }

    /**
     * nowInfo is stored even when the view is already gone, so the welcome methods can still read
     * it; child fragments are built only while the view exists.
     */
    private void onNowInfoLoaded(NowInfo nowInfo) {
        PatientContext patientContext = getPatientContext();
        NowEncounter nowEncounter = nowInfo.getEncounter();

        if (patientContext == null) {
            return;
        }

        this.nowInfo = nowInfo;

        View root = getView();

        if (root == null) {
            return; // view got destroyed already.
        }

        // load bedside provider with encounter context for this nowpage
        ContextProvider.getInstance().setEncountersForPatient(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(nowEncounter));

        // Nothing is built if no bedside context can be created for this patient and encounter.
        BedsideContext bedsideContext = ContextProvider.getInstance()
                .createBedsideContext(patientContext.getOrganization(),
                        patientContext.getUser(), patientContext.getPatient(), nowEncounter);

        if (bedsideContext == null) {
            return;
        }

        ArrayList<Feature> activities = new ArrayList<>();
        ArrayList<Feature> widgets = new ArrayList<>();
        ArrayList<Feature> buttonPluses = new ArrayList<>();

        // sort the features into widgets, button pluses and activities
        for (Feature feature : nowEncounter.getFeatures()) {
            // The widget check comes first, so a type that reports both widget and button-plus
            // goes to widgets only; anything that is neither becomes an activity.
            if (feature.getFeatureType().isWidget()) {
                widgets.add(feature);
            } else if (feature.getFeatureType().isButtonPlus()) {
                buttonPluses.add(feature);
            } else {
                activities.add(feature);
            }
        }

        // Header, activity and widget changes go into one transaction and are committed together.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        addHeaderFragment (transaction, nowInfo, buttonPluses);
        addActivityFragment (transaction, patientContext, bedsideContext, activities);

        // Earlier widget fragments are removed first because addWidgetFragment adds rather than
        // replaces, so a second load would otherwise stack duplicates.
        for(Fragment f : getChildFragmentManager().getFragments())
        {
            if(f instanceof NowClassicWidgetFragment){
               transaction.remove(f);
            }
        }

        for (Feature feature : widgets) {
            // create a fragment for the widget
            if (feature.getFeatureType().hasSecurityForEncounter(bedsideContext)) {
                // check to see if the widget has security to display the content
                addWidgetFragment(transaction, patientContext, bedsideContext, feature);
            }
        }

        transaction.commit();

        ((ImageView)root.findViewById(R.id.footerImageLeft)).setImageResource(nowInfo.getContextId().getFooterImageLeft());
        ((ImageView)root.findViewById(R.id.footerImageRight)).setImageResource(nowInfo.getContextId().getFooterImageRight());

        // Reached only after the transaction is committed and the footer images are set;
        // showWelcomeMessage itself guards against a second dialog.
        showWelcomeMessage();
    }

    /**
     * Shows the welcome dialog by default when the context, context id or encounter is missing.
     * Otherwise it shows the dialog unless the dismissed flag is true under a key built from the
     * context id's unique identifier and the encounter id, e.g. "X" and "7" give a key ending in
     * "welcomeMessageDismissed_X_7".
     */
    private boolean shouldShowWelcome(NowContextID contextID) {
        if (getContext() == null || contextID == null || nowInfo.getEncounter() == null) {
            return true;
        }

        SharedPreferences sharedPrefs = getContext().getSharedPreferences("MyChartNow", 0);

        return !sharedPrefs.getBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextID.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), false);
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        } else {
            return null;
        }
    }

    /**
     * Stores the dismissed flag under the encounter's context id and the encounter id; apply
     * writes it in the background, and the method returns quietly if any part is missing.
     */
    private void dismissWelcomeMessage() {
        if (getContext() == null || nowInfo == null || nowInfo.getEncounter() == null || nowInfo.getEncounter().getContextId() == null) {
            return;
        }

        NowContextID contextID = nowInfo.getEncounter().getContextId();

        SharedPreferences.Editor sharedPrefs = getContext().getSharedPreferences("MyChartNow", 0).edit();
        sharedPrefs.putBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + contextID.uniqueIdentifier() + "_" + nowInfo.getEncounter().getIdentifier(), true);
        sharedPrefs.apply();
    }

    private void showWelcomeMessage() {
        // The flag is set before the dialog opens, so a second load while it is up does not open
        // another.
        if (!welcomeShowing && nowInfo != null && shouldShowWelcome(nowInfo.getContextId())) {
            welcomeShowing = true;

            // present the welcome message view
            WelcomeMessageDialog.show(
                    this, getPatientContext(), nowInfo, WELCOME_MESSAGE_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WELCOME_MESSAGE_REQUEST) {
            // Only result codes 1 and 2 record a dismissal; any other result leaves the dialog
            // eligible to show on the next load.
            if (resultCode == 1 || resultCode == 2) {
                dismissWelcomeMessage();
            }

            // always reset the welcomeShowing flag.
            welcomeShowing = false;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_classic_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A recreated fragment reads this back in onViewCreated, so it knows the dialog is still
        // up and does not show another.
        outState.putBoolean(KEY_IS_SHOWING_WELCOME, welcomeShowing);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            welcomeShowing = savedInstanceState.getBoolean(KEY_IS_SHOWING_WELCOME);
        }

        // Uses the shared API if one is registered, otherwise a new instance; the result arrives
        // in onNowInfoLoaded, or a failure in reportWebServiceFailure.
        MyChartNowComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);

        if (componentAPI == null) {
            componentAPI = new MyChartNowComponentAPI();
        }

        componentAPI.loadNowInfo(getPatientContext(), this::onNowInfoLoaded, this::reportWebServiceFailure);
    }

    /**
     * Reports only when the hosting activity is an IComponentHost; the parent fragment is not
     * consulted here, and the boolean from handleServiceError is ignored.
     */
    private void reportWebServiceFailure(WebServiceFailedException ex) {
        if (getContext() instanceof IComponentHost) {
            IComponentHost host = (IComponentHost)getContext();
            host.handleServiceError(ex);
        }
    }
}
