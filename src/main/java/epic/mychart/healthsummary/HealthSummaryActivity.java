/*
 * Hosts the allergies, immunizations and health issues screens as tabs, each tab running its own
 * activity inside this one. onCreate builds a LocalActivityManager, restores its saved state,
 * attaches it to the tab host and adds a tab for each enabled feature. Each lifecycle callback is
 * passed on to the manager after the superclass call. Saved state holds the manager's state, the
 * current tab tag and the set of tab tags selected so far. The other base-class overrides are
 * empty or return false or null, apart from layoutID.
 */
package epic.mychart.healthsummary;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPUtil;

import java.util.HashSet;

/**
 * Landing activity for showing allergies, immunizations, and health issues.
 *
 */
public class HealthSummaryActivity extends TitledMyChartActivity {

    private static final String PARCEL_SET = "Parcel set";
    /**
     * Tags of the tabs selected so far, seeded with the starting currentTab value and grown by the
     * tab change listener.
     */
    private HashSet<String> set;
    /**
     * Starting tag, replaced by the saved tag on restore and by each tab change.
     */
    private String currentTab = "medications";
    private TabHost tabHost;
    LocalActivityManager activityManager;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        set = new HashSet<String>();
        set.add(currentTab);

        // Set the title
        TextView titleBar = (TextView)findViewById(R.id.TitleBar_Title);
        titleBar.setText(CustomStrings.get(CustomStrings.StringType.HealthSummaryTitle,
                getString(R.string.healthsummary_title)));

        // Passing false turns single mode off, so the manager can keep several embedded
        // activities, one per tab.
        activityManager = new LocalActivityManager(this,false);
        // The manager's create must be dispatched, with the saved bundle if there is one, before
        // the tab host is set up with it, so the embedded activities come back with their state.
        if (savedInstanceState != null){
            activityManager.dispatchCreate(savedInstanceState.getBundle("ACTIVITY_MNGR_STATE"));
        } else {
            activityManager.dispatchCreate(null);
        }

        tabHost = (TabHost)findViewById(R.id.tabhost);
        tabHost.setup(activityManager);

        this.tabSetup();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // isFinishing tells the manager whether the embedded activities are finishing along with
        // this one.
        activityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onResume(){
        super.onResume();
        activityManager.dispatchResume();
    }

    @Override
    protected void onStop(){
        super.onStop();
        activityManager.dispatchStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        activityManager.dispatchDestroy(isFinishing());
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // The key must match the one read in onCreate; the tab tag and the visited set are read
        // back in onRestoreInstanceState.
        bundle.putBundle("ACTIVITY_MNGR_STATE", activityManager.saveInstanceState());
        bundle.putString("CurrentTab", tabHost.getCurrentTabTag());
        bundle.putSerializable(PARCEL_SET,set);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
        currentTab = bundle.getString("CurrentTab");
        // The framework calls this after onCreate, so the tabs already exist when the saved tag is
        // selected.
        tabHost.setCurrentTabByTag(currentTab);
        set = (HashSet)bundle.getSerializable(PARCEL_SET);
    }

    private void tabSetup(){
        Intent intent;
        TabHost.TabSpec spec;
        final Resources res = getResources();

        // Tabs are added in this fixed order and only for enabled features, so any of the three
        // may be absent and the first one added is shown by default.
        if (WPUtil.isFeatureEnabled("ALLERGIES")) {
            intent = new Intent().setClass(this,AllergiesActivity.class);
            spec = tabHost.newTabSpec("allergies")
                .setIndicator(getString(R.string.healthsummary_allergiestitle),
                                res.getDrawable(R.drawable.allergies_tab))
                                .setContent(intent);
            tabHost.addTab(spec);
        }

        if (WPUtil.isFeatureEnabled("IMMUNIZATIONS")) {
            intent = new Intent().setClass(this,ImmunizationsActivity.class);
            spec = tabHost.newTabSpec("immunizations")
                .setIndicator(getString(R.string.healthsummary_immunizationstitle),
                                res.getDrawable(R.drawable.immunizations_tab))
                                .setContent(intent);
            tabHost.addTab(spec);
        }

        if (WPUtil.isFeatureEnabled("HEALTHISSUES")) {
            intent = new Intent().setClass(this,HealthIssuesActivity.class);
            spec = tabHost.newTabSpec("healthissues")
                .setIndicator(getString(R.string.healthsummary_healthissuestitle),
                                res.getDrawable(R.drawable.healthissues_tab))
                                .setContent(intent);
            tabHost.addTab(spec);
        }

        // Records the selected tab in both currentTab and the visited set; the set ignores
        // repeated tags.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            public void onTabChanged(String tabId){
                currentTab = tabId;
                set.add(tabId);
            }
        });
    }

    public void doLoad(){}

    protected boolean isDataDisplayed() {return false;}

    protected boolean isDataReady() {return false;}

    protected boolean unpackNonConfigurationInstance(Object state) {return false;}

    protected void packInstanceState(Bundle state) {}

    protected void unpackInstanceState(Bundle state) {}

    protected void displayData() {}

    protected Object packNonConfigurationInstance() {return null;}

    protected void setupBasicLayout() {}

    /**
     * Layout id this screen reports to the base class; the other overrides above do nothing or
     * return false or null.
     */
    protected int layoutID() {return R.layout.healthsummary;}

}
