/*
 * Shows the patient's current health issues in a list, loaded in the background as a
 * "currentHealthIssues" list of CurrentHealthIssue elements. setupBasicLayout creates the items
 * list and binds the adapter to it. doLoad stores the result in list and calls displayData, whose
 * useList copies the entries into items. The loaded list passes to a new instance across
 * configuration changes, and isDataReady is true after either a load or such a restore.
 */
package epic.mychart.healthsummary;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import epic.mychart.android.R;
import epic.mychart.customactivities.PostLoginMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;

import java.util.ArrayList;

public class HealthIssuesActivity extends PostLoginMyChartActivity {
    private boolean isStateRestored;
    private boolean isDataLoaded;

    private WPList<HealthIssue> list;

    /**
     * Created in setupBasicLayout, so that must run before displayData, or useList fails on a null
     * items.
     */
    private ArrayList<HealthIssue> items;
    private HealthIssueListAdapter adapter;

    @Override
    public void doLoad() {
        WPAsyncTask<WPList<HealthIssue>> task = new WPAsyncTask<WPList<HealthIssue>>(this, new WPAsyncListener<WPList<HealthIssue>>() {
            @Override
            public void onTaskCompleted(WPList<HealthIssue> result) {
                list = result;
                isDataLoaded = true;
                displayData();
            }
            @Override
            public void onTaskFailed(WPCallInformation errorInformation) {
                handleFailedTask(errorInformation, true);
            }
        });
        // No progress dialog; the Loading view acts as the list's empty view until items are
        // added.
        task.setShowDialog(false);
        task.getList("currentHealthIssues", null, HealthIssue.class, "CurrentHealthIssue");
    }

    @Override
    protected void packInstanceState(Bundle bundle) {
    }

    @Override
    protected void unpackInstanceState(Bundle bundle) {
    }

    @Override
    protected Object packNonConfigurationInstance() {
        return list;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object o) {
        // The flag is set only for a non-null object, so a null object returns false unless the
        // flag was already true.
        list = (WPList) o;
        if (list != null) {
            isStateRestored = true;
        }
        return isStateRestored;
    }

    @Override
    protected void setupBasicLayout() {
        setContentView(R.layout.healthissues);

        // Init the adapter
        items = new ArrayList<HealthIssue>();
        // The adapter keeps this list object, which is why useList clears and refills it instead
        // of assigning a new one.
        adapter = new HealthIssueListAdapter(this, items);

        // Init the ListView
        ListView allergiesList = (ListView)findViewById(R.id.HealthIssues_IssuesList);
        allergiesList.setEmptyView(findViewById(R.id.HealthIssues_Loading));
        allergiesList.setAdapter(adapter);
    }

    @Override
    protected void displayData() {
        useList();
    }

    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    @Override
    protected boolean isDataReady() {
        return isStateRestored || isDataLoaded;
    }

    private void useList()
    {
        // List has been loaded, use the data
        items.clear();
        // Precondition: list is non-null, which holds after a successful load or a restore.
        items.addAll(list.getObjectList());

        // With no issues, the list and the Loading view are hidden and the empty message is shown;
        // otherwise notifyDataSetChanged makes the list redraw from the refilled items.
        if (items.isEmpty()) {
            findViewById(R.id.HealthIssues_EmptyView).setVisibility(View.VISIBLE);
            findViewById(R.id.HealthIssues_IssuesList).setVisibility(View.GONE);
            findViewById(R.id.HealthIssues_Loading).setVisibility(View.GONE);
        } else {
            // Update the adapter view
            adapter.notifyDataSetChanged();
        }
    }
}
