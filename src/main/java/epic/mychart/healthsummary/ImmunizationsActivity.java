/*
 * Shows the patient's immunizations. doLoad fetches them in the background, and the completion
 * callback stores the WPList and calls displayData. useList copies the result into the items list
 * the adapter is bound to. On a configuration change the fetched list is handed over by
 * packNonConfigurationInstance. unpackNonConfigurationInstance then marks state as restored, so
 * isDataReady is true without a new fetch.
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

public class ImmunizationsActivity extends PostLoginMyChartActivity {

	private ArrayList<Immunization> items;
	private ImmunizationListAdapter adapter;
	private WPList<Immunization> list;
	private boolean isStateRestored;
	private boolean isDataLoaded;
	
	@Override
	protected void packInstanceState(Bundle data) {	}

	@Override
	protected void unpackInstanceState(Bundle data) { }

	@Override
	public void doLoad() 
	{
		WPAsyncTask<WPList<Immunization>> task = new WPAsyncTask<WPList<Immunization>>(this, new WPAsyncListener<WPList<Immunization>>() {
			@Override
			public void onTaskCompleted(WPList<Immunization> result) {
				// isDataLoaded is set before displayData so isDataReady reports true from then on.
				list = result;
				isDataLoaded = true;
				displayData();
			}

			@Override
			public void onTaskFailed(WPCallInformation callInfo) {
				handleFailedTask(callInfo, true);
			}
		});
		// No progress dialog is shown; the loading view set as the list's empty view fills that
		// role.
		task.setShowDialog(false);
		// Each "Immunization" element in the "immunizations" response is parsed into an
		// Immunization.
		task.getList("immunizations", null, Immunization.class, "Immunization");
	}

	@Override
	protected Object packNonConfigurationInstance() {
		return this.list;
	}

	@Override
	protected boolean unpackNonConfigurationInstance(Object data) {
		list = (WPList<Immunization>)data;
		// A null list means nothing was carried over, so the method returns false and
		// isStateRestored stays unchanged.
		if (list != null)
			isStateRestored = true;
		
		return isStateRestored;
	}

	@Override
	protected void setupBasicLayout() {
		setContentView(R.layout.immunizations);
		
		items = new ArrayList<Immunization>();
		adapter = new ImmunizationListAdapter(this, items);
		ListView listView = (ListView)findViewById(R.id.Immunizations_ImmunizationsList);
		// The loading view is shown whenever the items list is empty, which covers the time before
		// data arrives.
		listView.setEmptyView(findViewById(R.id.Immunizations_Loading));
		listView.setAdapter(adapter);
	}

	@Override
	protected void displayData() 
	{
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

	private void useList() {
		// Clearing and refilling the same list instance the adapter was built with lets the
		// adapter show new data without being recreated.
		items.clear();
		items.addAll(list.getObjectList());
		// An empty result hides both the list and the loading view, which would otherwise stay
		// visible as the empty view, and shows the empty-state message.
		if(items.isEmpty())
		{
			findViewById(R.id.Immunizations_ImmunizationsList).setVisibility(View.GONE);
			findViewById(R.id.Immunizations_Loading).setVisibility(View.GONE);
			findViewById(R.id.Immunizations_EmptyView).setVisibility(View.VISIBLE);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}
}
