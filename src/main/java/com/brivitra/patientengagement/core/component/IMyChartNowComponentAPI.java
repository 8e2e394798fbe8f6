/*
 * Declares what a feed component offers its callers: an availability flag and a per-patient access
 * check, factories for fragments, intents and switchers, refresh control, and badge counts per
 * activity. Loading is asynchronous: loadActivities reports through OnMyChartNowActivitiesLoaded,
 * with a raw List on success or an int code on error. The nested types carry state back the other
 * way. Switchers report a Patient or Encounter context, feed themes supply icon values, and an
 * auto-refresh owner holds the widgettes registered with it.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IMyChartNowComponentAPI extends IComponentAPI {

    boolean isNowAvailable();
    ComponentAccessResult getAccessResult(final PatientContext oPatientContext);

    Fragment createNowFragment(final PatientContext oPatientContext);
    Fragment createActivitiesFragment(final PatientContext oPatientContext);
    /**
     * oParameters is a raw Map, so the compiler checks neither key nor value types; getQueryString
     * below takes a map of the same raw kind.
     */
    Intent createIntent(final Context oContext, final Map oParameters);

    void setRefreshEnabled(boolean bRefreshEnabled);
    void refresh();
    String getQueryString(final Map oParameters);
    /**
     * Results arrive through the listener rather than a return value. Callers read getActivities
     * or getBadgeCount only after a callback has fired.
     */
    void loadActivities(final PatientContext oPatientContext, final IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded oListener);
    List getActivities();
    /**
     * Badges are keyed by an activity name string; invalidateActivityBadge takes the same kind of
     * string together with an EncounterContext.
     */
    int getBadgeCount(final String sActivity);

    void sendWebRequest(final Context oContext, final PatientContext oPatientContext, final String sAction, final OnWebServiceCompleteListener oListener);

    void invalidateActivityBadge(final Context oContext, final EncounterContext oEncounterContext, final String sActivity);

    ArrayList getEncounterItems(final IPEEncounter oEncounter);
    Fragment createPatientFragment(final PatientContext oPatientContext);
    Fragment createContextFragment(final PatientContext oPatientContext, final String sEncounterCsn, boolean bFocused);
    /**
     * The returned switcher pairs a Fragment with the MyChartNowSwitcherContext it stands for.
     */
    IMyChartNowSwitcher createSwitcher(final EncounterContext oEncounterContext, final String sActivity);
    IMyChartNowItemFeedTheme getFeedTheme(final String sContextId);

    String getDefaultTitle();
    CharSequence getLabel(final Context oContext, final String sLabelName);

    /**
     * Supplies one int per icon slot of a feed item; getFeedTheme picks a theme by context id.
     */
    public interface IMyChartNowItemFeedTheme {
        int getStartDateIcon();
        int getEndDateIcon();
        int getLocationIcon();
    }

    public enum MyChartNowSwitcherContext {
        Patient,
        Encounter
    }

    public interface IMyChartNowSwitcher {
        MyChartNowSwitcherContext getSwitcherContext();
        Fragment getFragment();
    }

    public interface OnMyChartNowActivitiesLoaded {
        void myChartNowActivitiesLoaded(final List oMyChartNowActivities);
        void myChartNowActivitiesError(int iErrorCode);
    }

    public interface AutoRefreshOwner {
        void registerAutoRefresh(final IMyChartNowComponentAPI.AutoRefreshWidgette oWidgette);
    }

    /**
     * onAutoRefresh takes no arguments, so a widgette has to reach whatever state it refreshes on
     * its own.
     */
    public interface AutoRefreshWidgette {
        void onAutoRefresh();
    }

    public interface OnMyChartNowContextSwitchListener {
        void onContextSwitched(final IMyChartNowComponentAPI.MyChartNowSwitcherContext oContext);
    }
}
