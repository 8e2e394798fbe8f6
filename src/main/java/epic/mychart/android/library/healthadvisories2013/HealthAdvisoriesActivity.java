/*
 * Fetches the patient's health advisories from the MyChart 2013 service and shows them as one list
 * split into overdue, due and other groups. A fetch goes through the callback in loadContent.
 * There, sortAdvisories splits the results into the three group lists, and
 * buildDisplayedAdvisories flattens them, each behind a header entry, into displayedAdvisories.
 * onContentReady then shows either the list or the empty view. Retained data takes a second path:
 * getRetainedState hands back the flat advisories and handleSession regroups them. The views are
 * looked up in onContentViewReady, so populateList and onContentReady depend on it having run
 * first.
 */
package epic.mychart.android.library.healthadvisories2013;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.springboard.SpringboardItem;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.CustomAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for displaying the list of all of the health advisories.
 */
public class HealthAdvisoriesActivity extends TitledMyChartActivity {
    /**
     * Set only by handleSession once it receives a non-null retained list, and never cleared
     * afterwards.
     */
    private boolean hasData;
    private boolean loaded;
    private View loadingView;
    private TextView emptyView;
    private RecyclerView recyclerView;

    /**
     * The three group lists keep the order the advisories arrived in, and sortAdvisories empties
     * and refills them on each call.
     */
    private final List<HealthAdvisory> overdueAdvisories = new ArrayList<>();
    private final List<HealthAdvisory> dueAdvisories = new ArrayList<>();
    private final List<HealthAdvisory> otherAdvisories = new ArrayList<>();
    
    /**
     * Flat mix of header entries and advisories; populateList passes this same list object to
     * HealthAdvisoriesAdapter.
     */
    private final List<HealthAdvisory> displayedAdvisories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadContent() {
        ResponseCallback<ParsedResultList<HealthAdvisory>> callback = new ResponseCallback<ParsedResultList<HealthAdvisory>>() {
            @Override
            public void onResponse(final ParsedResultList<HealthAdvisory> response) {
                // Regrouping from the fetched results replaces any groups that handleSession
                // restored earlier.
                sortAdvisories(response.getResults());

                buildDisplayedAdvisories();
                populateList();

                // Set before onContentReady so isDataAvailable reports true after a fetch even when no
                // retained data set hasData.
                loaded = true;
                onContentReady();
            }

            @Override
            public void onError(MyChartError errorInfo) {
                showError(errorInfo, true);
            }
        };

        CustomAsyncTask request = new CustomAsyncTask(this, callback);
        request.setNamespace(CustomAsyncTask.Namespace.MyChart_2013_Service);
        request.getList("healthAdvisory", null, HealthAdvisory.class, "HealthAdvisory");
    }

    /**
     * Groups by getStatus: Overdue goes to the overdue list, Due and DueSoon share the due list,
     * and every other status, Unknown included, goes to other. For example, statuses Due, Overdue,
     * Completed and DueSoon give one overdue, two due and one other, and the due list holds the
     * first and fourth in that order.
     */
    private void sortAdvisories(List<HealthAdvisory> advisoryList){
        overdueAdvisories.clear();
        dueAdvisories.clear();
        otherAdvisories.clear();

        for (HealthAdvisory advisory : advisoryList){
            switch (advisory.getStatus()) {
                case Overdue:
                    overdueAdvisories.add(advisory);
                    break;
                case Due:
                case DueSoon:
                    dueAdvisories.add(advisory);
                    break;
                default:
                    otherAdvisories.add(advisory);
                    break;
            }
        }
    }

    /**
     * Fills the generic list so we can grab the right elements to build the list. The order of
     * these blocks sets the display order: overdue, then due, then other. Each group gets its
     * header first, and an empty group gets no header. For example, 2 overdue, 0 due and 3 other
     * give 7 rows.
     */
    private void buildDisplayedAdvisories(){
        // Clearing first keeps a second build, such as handleSession followed by a fetch, from
        // repeating rows.
        displayedAdvisories.clear();
        if (!overdueAdvisories.isEmpty()){
            // Headers are the shared DummyHealthAdvisory singletons, whose flags say which group
            // they head.
            displayedAdvisories.add(DummyHealthAdvisory.getOverdueDummy());
            displayedAdvisories.addAll(overdueAdvisories);
        }
        if (!dueAdvisories.isEmpty()){
            displayedAdvisories.add(DummyHealthAdvisory.getDueDummy());
            displayedAdvisories.addAll(dueAdvisories);
        }
        if (!otherAdvisories.isEmpty()){
            displayedAdvisories.add(DummyHealthAdvisory.getOtherDummy());
            displayedAdvisories.addAll(otherAdvisories);
        }
    }

    private void populateList(){
        // An empty list leaves the view without an adapter, and onContentReady shows the empty view
        // instead.
        if (!displayedAdvisories.isEmpty()) {
            // Each call builds a new layout manager and adapter rather than updating the existing
            // ones.
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(new HealthAdvisoriesAdapter(this, displayedAdvisories));
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_healthadvisories;
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {

    }

    @Override
    protected Object getRetainedState() {
        // Keeps only the real advisories, with no header entries. handleSession sorts them
        // back into groups.
        List<HealthAdvisory> allAdvisories = new ArrayList<>();
        // Concatenating in overdue, due, other order means regrouping this list in handleSession
        // gives the same groups in the same order.
        allAdvisories.addAll(overdueAdvisories);
        allAdvisories.addAll(dueAdvisories);
        allAdvisories.addAll(otherAdvisories);
        return allAdvisories;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleSession(Object databaseRead) {
        List<HealthAdvisory> advisoryList = (List<HealthAdvisory>) databaseRead;

        // On null the groups stay as they were, and the return value is whatever hasData already
        // held.
        if (advisoryList != null){
            sortAdvisories(advisoryList);

            // Rebuild the generic list with headers in the same order as a fresh fetch.
            buildDisplayedAdvisories();

            hasData = true;
        }

        return hasData;
    }

    @Override
    protected void onContentViewReady() {
        setTitle(SpringboardItem.HEALTH_REMINDERS_LIST.getTitle(this));
        findViewById(R.id.wp_health_advisories_root).setBackgroundColor(AppSettings.getBackgroundColor());
        loadingView = findViewById(R.id.wp_healthadvisories_loading);
        emptyView = findViewById(R.id.wp_HealthAdvisories_EmptyView);
        recyclerView = findViewById(R.id.wp_HealthAdvisories_List);
        recyclerView.setBackgroundColor(AppSettings.getBackgroundColor());
    }

    @Override
    protected void onContentReady() {
        // The loading view is hidden on both branches; on the empty branch the recycler view keeps
        // whatever visibility the layout gave it.
        loadingView.setVisibility(View.GONE);

        if (displayedAdvisories.isEmpty()){
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            // Binding here covers content restored through handleSession, which builds the list
            // but never calls populateList; after a fetch this sets the adapter a second time.
            populateList();
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected void onContentFailed() {
    }

    @Override
    protected boolean isDataAvailable() {
        return hasData || loaded;
    }

    public static Intent createIntent(Context context, Alert alert) {
        // Returns null when the feature is off for the alert's patient, so callers must handle a
        // null intent; the alert is used only for its patient index.
        if (!AppSettings.isFeatureEnabled("HEALTHREMINDERS", alert.getPatientIndex())) {
            return null;
        }

        return new Intent(context, HealthAdvisoriesActivity.class);
    }
}
