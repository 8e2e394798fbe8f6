/*
 * Builds a row of up to two equal-width tabs that switch between an encounter view and a patient
 * view for one encounter and feature type, both read from the fragment arguments. onCreateView
 * always creates the encounter tab, and adds the patient tab only when the feature type grants
 * patient security. It returns an empty layout early when the type, encounter context, encounter
 * or its context id is missing. Clicking a tab stores the chosen context, updates each tab's
 * selection and notifies a listening parent fragment. Badge counts come from encounter and patient
 * alerts, computed on creation and again on each alert-invalidated broadcast received while the
 * view exists.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import static com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;
import static com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.views.MyChartNowSwitcherItem;

import java.util.List;
import java.util.Optional;

public class NowSwitcherFragment extends Fragment implements IMyChartNowComponentAPI.IMyChartNowSwitcher {
    private LinearLayout switcherLayout;

    private MyChartNowSwitcherItem encounterTab;
    private MyChartNowSwitcherItem patientTab;

    /**
     * Starts at Encounter and lives on the fragment instance, so a re-created view restores the
     * last chosen tab.
     */
    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext = Encounter;

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_ENCOUNTER_CONTEXT";
    /**
     * Stored as the enum ordinal, with -1 when no type is given.
     */
    private static final String KEY_FEATURE_TYPE = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_FEATURE_TYPE";

    @Override
    public Fragment getFragment() {
        return this;
    }

    public static IMyChartNowComponentAPI.IMyChartNowSwitcher newInstance(EncounterContext encounterContext, MyChartNowFeatureType featureType) {
        IMyChartNowComponentAPI.IMyChartNowSwitcher fragment = new NowSwitcherFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bundle.putInt(KEY_FEATURE_TYPE, featureType == null ? -1 : featureType.ordinal());
        ((Fragment)fragment).setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On view re-creation the old layout and tabs are dropped, so these fields only point at
        // the current view's children.
        if (switcherLayout != null) {
            switcherLayout.removeAllViews();
            switcherLayout = null;
            encounterTab = null;
            patientTab = null;
        }

        switcherLayout = (LinearLayout)inflater.inflate(R.layout.wp_mychart_now_switcher_fragment, container, false);

        MyChartNowFeatureType featureType = getFeatureType();
        EncounterContext encounterContext = getEncounterContext();

        // Returning here leaves no tabs, no elevation and no alert receiver.
        if (featureType == null || encounterContext == null || encounterContext.getEncounter() == null) {
            return switcherLayout;
        }

        NowContextID categoryEnum = NowContextID.getValueFromString(encounterContext.getEncounter().getNowContextId());
        if (categoryEnum == null) {
            return switcherLayout;
        }

        // The elevation is the dimension resource's pixel size, or 0 without a context. The BOUNDS
        // outline gives the container a rectangular shape for its elevation shadow.
        if (container != null) {
            float elevationInDp = 0;
            if (getContext() != null) {
                elevationInDp = getContext().getResources().getDimensionPixelSize(R.dimen.wp_mychart_now_switcher_elevation);
            }
            container.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            container.setElevation(elevationInDp);
        }

        // The encounter tab takes its label and icon from the encounter's context id; the patient
        // tab uses None. Both start with false as the second argument, while clicks pass true.
        encounterTab = createTab(Encounter, categoryEnum);
        encounterTab.updateSelection(switcherContext == Encounter, false);

        if (featureType.hasSecurityForPatient(encounterContext)) {
            patientTab = createTab(Patient, NowContextID.None);
            patientTab.updateSelection(switcherContext == Patient, false);
        }

        // Registered only when tabs were built, and unregistered in onDestroyView.
        Optional.ofNullable(getContext()).ifPresent(this::registerAlertReceiver);

        // Runs after the tabs exist, because updateBadgeCounts skips any tab field that is null.
        updateBadgeCounts();
        return switcherLayout;
    }

    @Override
    public void onDestroyView() {
        Optional.ofNullable(getContext()).ifPresent(this::unregisterAlertReceiver);
        super.onDestroyView();
    }

    @Override
    public MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        return null;
    }

    /**
     * -1 maps back to null, and any other value indexes values(). The stored ordinal therefore
     * relies on the enum keeping its order.
     */
    private MyChartNowFeatureType getFeatureType() {
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURE_TYPE)) {
            int featureType = getArguments().getInt(KEY_FEATURE_TYPE);
            if (featureType == -1) {
                return null;
            }

            return MyChartNowFeatureType.values()[featureType];
        }

        return null;
    }

    /**
     * Each tab gets zero width and weight 1, so one tab fills the row and two tabs split it
     * equally.
     */
    private MyChartNowSwitcherItem createTab(MyChartNowSwitcherContext switcherContext, NowContextID nowContextID) {
        MyChartNowSwitcherItem tab = new MyChartNowSwitcherItem(getContext());
        tab.setSwitcherContext(switcherContext);
        MyChartNowFeatureType featureType = getFeatureType();
        tab.setLabel(nowContextID.getTabName(featureType));
        tab.setImage(nowContextID.getTabIcon(featureType));

        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof MyChartNowSwitcherItem) {
                    selectSwitcherTab((MyChartNowSwitcherItem)v);
                }
            }
        });

        switcherLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return tab;
    }

    /**
     * Ignores a null tab or a tab without a context. Otherwise it records the choice, marks only
     * the matching tab as selected, and tells the parent fragment only if it implements the
     * context-switch listener.
     */
    private void selectSwitcherTab(MyChartNowSwitcherItem selectedTab) {
        if (selectedTab == null) {
            return;
        }

        MyChartNowSwitcherContext tabContext = selectedTab.getSwitcherContext();
        if (tabContext == null) {
            return;
        }

        this.switcherContext = tabContext;

        boolean isEncounterContext = tabContext == Encounter;
        boolean isPatientContext = tabContext == Patient;

        if (encounterTab != null) {
            encounterTab.updateSelection(isEncounterContext, true);
        }

        if (patientTab != null) {
            patientTab.updateSelection(isPatientContext, true);
        }

        Fragment parentFrag = getParentFragment();
        if (parentFrag instanceof IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) {
            ((IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) parentFrag).onContextSwitched(tabContext);
        }
    }

    /**
     * Recomputes both badge counts on every alert-invalidated broadcast, without checking any
     * extras.
     */
    private final BroadcastReceiver alertInvalidatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadgeCounts();
        }
    };

    private void registerAlertReceiver(Context fragmentContext) {
        BroadcastManager.registerReceiverForAction(fragmentContext, alertInvalidatedReceiver, "com.brivitra.patientengagement.mychartnow.broadcast.IMyChartNowComponentAPI#ACTION_PATIENT_ALERT_INVALIDATED");
    }

    private void unregisterAlertReceiver(Context fragmentContext) {
        BroadcastManager.unregisterReceiver(fragmentContext, alertInvalidatedReceiver);
    }

    /**
     * Each existing tab gets a count, which is 0 when its encounter or patient, or the feature
     * type, is missing. The encounter count filters the encounter's alerts for the patient by the
     * type's encounter-specific alert types. The patient count filters the patient's alerts by the
     * type's alert types. A null type list is passed on as a null array.
     */
    private void updateBadgeCounts() {
        EncounterContext encounterContext = getEncounterContext();
        MyChartNowFeatureType featureType = getFeatureType();

        IPEEncounter encounter = null;
        IPEPatient patient = null;

        if (encounterContext != null) {
            encounter = encounterContext.getEncounter();
            patient = encounterContext.getPatient();
        }

        if (encounterTab != null) {
            int encounterBadgeCount = 0;
            if (encounter != null && featureType != null) {
                List<IPEAlert> encounterAlerts = encounter.getAlerts(encounterContext.getPatient());
                IPEAlert.PEAlertType[] encounterAlertTypes = Optional.ofNullable(featureType.getEncounterSpecificAlertTypes()).map(types -> types.toArray(new IPEAlert.PEAlertType[0])).orElse(null);
                encounterBadgeCount = IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(encounterAlerts, encounterAlertTypes);
            }

            encounterTab.setBadgeCount(encounterBadgeCount);
        }

        if (patientTab != null) {
            int patientBadgeCount = 0;
            if (patient != null && featureType != null) {
                List<IPEAlert> patientAlerts = patient.getAlerts();
                IPEAlert.PEAlertType[] patientAlertTypes = Optional.ofNullable(featureType.getAlertTypes()).map(types -> types.toArray(new IPEAlert.PEAlertType[0])).orElse(null);
                patientBadgeCount = IPEAlert.PEAlertType.getBadgeCountForAlertTypes(patientAlerts, patientAlertTypes);
            }

            patientTab.setBadgeCount(patientBadgeCount);
        }
    }
}
