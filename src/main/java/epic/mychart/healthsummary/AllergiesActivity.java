/*
 * Shows the patient's allergies in a list, fetched in the background as an "allergies" list whose
 * entries are Allergy elements. setupBasicLayout binds an adapter to the items list. doLoad fills
 * the list field and calls displayData, and useList copies the loaded entries into items. The
 * loaded list is carried across configuration changes as the non-configuration instance, and
 * isDataReady reports true after either a load or such a restore.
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

public class AllergiesActivity extends PostLoginMyChartActivity {
    private boolean isStateRestored;
    private boolean isDataLoaded;

    WPList<Allergy> list;

    /**
     * The adapter holds this exact list, so it is refilled in place and never replaced.
     */
    private final ArrayList<Allergy> items = new ArrayList<Allergy>(0);
    private AllergyListAdapter adapter;

    @Override
    public void doLoad() {
        WPAsyncTask<WPList<Allergy>> task = new WPAsyncTask<WPList<Allergy>>(this, new WPAsyncListener<WPList<Allergy>>() {
            @Override
            public void onTaskCompleted(WPList<Allergy> result) {
                list = result;
                isDataLoaded = true;
                displayData();
            }

            @Override
            public void onTaskFailed(WPCallInformation errorInformation) {
                handleFailedTask(errorInformation, true);
            }
        });
        // The load runs without a progress dialog; the Loading view, set as the list's empty view,
        // stands in while items is empty.
        task.setShowDialog(false);
        task.getList("allergies",null, Allergy.class,"Allergy");
    }

    @Override
    protected void packInstanceState(Bundle bundle) {

    }

    @Override
    protected void unpackInstanceState(Bundle bundle) {

    }

    @Override
    protected Object packNonConfigurationInstance() {
        // The loaded list is handed over as the non-configuration instance so it can reach the new
        // instance after a configuration change.
        return list;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object o) {
        // On null the flag is not set, so the method returns false unless it was already true.
        list = (WPList) o;
        if (list != null) {
            isStateRestored = true;
        }

        return isStateRestored;
    }

    @Override
    protected void setupBasicLayout() {
        // The adapter is bound to items here, before any data arrives, so useList only has to
        // refill items and notify.
        setContentView(R.layout.allergies);

        adapter = new AllergyListAdapter(this, items);
        ListView allergiesList = (ListView)findViewById(R.id.Allergies_AllergiesList);
        allergiesList.setEmptyView(findViewById(R.id.Allergies_Loading));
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

        // An empty result hides both the list and the Loading view and shows the separate empty
        // message; otherwise the adapter is told its backing list changed.
        if (items.isEmpty()) {
            findViewById(R.id.Allergies_AllergiesList).setVisibility(View.GONE);
            findViewById(R.id.Allergies_Loading).setVisibility(View.GONE);
            findViewById(R.id.Allergies_EmptyView).setVisibility(View.VISIBLE);
        } else {
            // Update the adapter view
            adapter.notifyDataSetChanged();
        }
    }
}
