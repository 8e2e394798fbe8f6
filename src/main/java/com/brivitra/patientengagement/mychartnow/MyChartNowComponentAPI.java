package com.brivitra.patientengagement.mychartnow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicFragment;
import com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The bedside (now) page: a patient's page for their hospital stay or emergency visit, loaded from the server,
 * with its header, widgets and activities.
 */
public class MyChartNowComponentAPI implements IMyChartNowComponentAPI {

    private boolean refreshEnabled;
    private String defaultTitle;
    private final ArrayList<Feature> activities = new ArrayList<>();

    @Override
    public boolean isNowAvailable() {
        return true;
    }

    @Override
    public ComponentAccessResult getAccessResult(PatientContext oPatientContext) {
        return oPatientContext == null || oPatientContext.getPatient() == null ? ComponentAccessResult.NOT_AUTHENTICATED : ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment createNowFragment(PatientContext oPatientContext) {
        return MyChartNowClassicFragment.newInstance(oPatientContext);
    }

    @Override
    public Fragment createActivitiesFragment(PatientContext oPatientContext) {
        return null;
    }

    /**
     * The page opens by its deep link (createNowFragment), not by an intent of its own.
     */
    @Override
    public Intent createIntent(Context oContext, Map oParameters) {
        return null;
    }

    @Override
    public void setRefreshEnabled(boolean bRefreshEnabled) {
        refreshEnabled = bRefreshEnabled;
    }

    /**
     * Drops the activities loaded last; the page loads afresh when it opens.
     */
    @Override
    public void refresh() {
        if (refreshEnabled) {
            activities.clear();
        }
    }

    @Override
    public String getQueryString(Map oParameters) {
        Uri.Builder builder = new Uri.Builder();
        for (Object key : oParameters.keySet()) {
            builder.appendQueryParameter(String.valueOf(key), String.valueOf(oParameters.get(key)));
        }
        return builder.build().getEncodedQuery();
    }

    /**
     * Loads the page and hands on its activities (the features that are neither widgets nor header buttons).
     */
    @Override
    public void loadActivities(PatientContext oPatientContext, OnMyChartNowActivitiesLoaded oListener) {
        loadNowInfo(oPatientContext, nowInfo -> {
            activities.clear();
            if (nowInfo.getEncounter() != null) {
                for (Feature feature : nowInfo.getEncounter().getFeatures()) {
                    if (!feature.getFeatureType().isWidget() && !feature.getFeatureType().isButtonPlus()) {
                        activities.add(feature);
                    }
                }
            }
            oListener.myChartNowActivitiesLoaded(activities);
        }, e -> oListener.myChartNowActivitiesError(e.getType() == null ? -1 : e.getType().ordinal()));
    }

    @Override
    public List getActivities() {
        return activities;
    }

    /**
     * The badge count of the loaded activity whose descriptor (e.g. WB_MESSAGES) is given.
     */
    @Override
    public int getBadgeCount(String sActivity) {
        for (Feature feature : activities) {
            if (sActivity != null && sActivity.equalsIgnoreCase(MyChartNowFeatureType.getFeatureActivityDescriptor(feature.getFeatureType()))) {
                return feature.getBadgeCount(null);
            }
        }
        return 0;
    }

    /**
     * No bedside request is made by action name.
     */
    @Override
    public void sendWebRequest(Context oContext, PatientContext oPatientContext, String sAction, OnWebServiceCompleteListener oListener) {
    }

    /**
     * Tells the bedside page that one of the encounter's features (sActivity, its activity descriptor, e.g. WB_MESSAGES)
     * was opened or left: the page's receivers of ACTION_BADGE_INVALIDATED ask again for that activity's count. The
     * callers stay where they are (a stay's page as it loads or is left, a test result's detail once loaded, the
     * onboarding video as it is made).
     */
    @Override
    public void invalidateActivityBadge(Context oContext, EncounterContext oEncounterContext, String sActivity) {
        if (oContext != null && oEncounterContext != null && sActivity != null) {
            Intent intent = new Intent("com.brivitra.patientengagement.mychartnow.broadcast.IMyChartNowComponentAPI#ACTION_BADGE_INVALIDATED");
            intent.putExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ACTIVITY", sActivity);
            intent.putExtra("IMyChartNowComponentAPI#EXTRA_BADGE_INVALIDATED_ENCOUNTER_CONTEXT", oEncounterContext);
            BroadcastManager.sendBroadcast(oContext, intent);
        }
    }

    @Override
    public ArrayList getEncounterItems(IPEEncounter oEncounter) {
        return new ArrayList<>();
    }

    @Override
    public Fragment createPatientFragment(PatientContext oPatientContext) {
        return createNowFragment(oPatientContext);
    }

    @Override
    public Fragment createContextFragment(PatientContext oPatientContext, String sEncounterCsn, boolean bFocused) {
        return createNowFragment(oPatientContext);
    }

    @Override
    public IMyChartNowSwitcher createSwitcher(EncounterContext oEncounterContext, String sActivity) {
        return NowSwitcherFragment.newInstance(oEncounterContext, MyChartNowFeatureType.enumFromActivity(sActivity));
    }

    /**
     * The home feed's bedside card icons for the kind of stay (sContextId, its context id, e.g. "1"): its location,
     * start and end date icons; null for an unknown kind.
     */
    @Override
    public IMyChartNowItemFeedTheme getFeedTheme(String sContextId) {
        NowContextID contextId = NowContextID.getValueFromString(sContextId);
        return contextId == null ? null : new IMyChartNowItemFeedTheme() {
            @Override
            public int getStartDateIcon() {
                return contextId.getStartDateIcon();
            }

            @Override
            public int getEndDateIcon() {
                return contextId.getEndDateIcon();
            }

            @Override
            public int getLocationIcon() {
                return contextId.getItemFeedLocationIcon();
            }
        };
    }

    @Override
    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String title) {
        defaultTitle = title;
    }

    @Override
    public CharSequence getLabel(Context oContext, String sLabelName) {
        return null;
    }

    /**
     * Loads the patient's bedside page from the server.
     */
    public void loadNowInfo(PatientContext patientContext, OnWebServiceCompleteListener<NowInfo> listener, OnWebServiceErrorListener errorListener) {
        MyChartNowWebServices.getInstance().getNowInfo(patientContext)
                .setCompleteListener(listener)
                .setErrorListener(errorListener)
                .run();
    }

    /**
     * Loads the patient's bedside page; bRefresh drops the activities loaded last first, as refresh() does.
     */
    public void loadNowInfo(boolean bRefresh, PatientContext patientContext, OnWebServiceCompleteListener<NowInfo> listener, OnWebServiceErrorListener errorListener) {
        if (bRefresh) {
            refresh();
        }
        loadNowInfo(patientContext, listener, errorListener);
    }
}
