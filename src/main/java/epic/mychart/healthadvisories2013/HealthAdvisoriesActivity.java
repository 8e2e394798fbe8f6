package epic.mychart.healthadvisories2013;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that loads health advisories from the 2013 service. Items are shown in the order the
 * server returns them, with no sorting.
 */
public class HealthAdvisoriesActivity extends TitledMyChartActivity
{
	private List<HealthAdvisory> list;
	private ArrayList<HealthAdvisory> items;
	private HealthAdvisoryListAdapter adapter;
	private View loader;
	
	private boolean isStateRestored, isDataLoaded;
	
////////////////////////////////////////////////////////////////////////////////
// Functions
////////////////////////////////////////////////////////////////////////////////
	
	// Load the health advisories list
	@Override
	public void doLoad()
	{
		// On success the list is shown as received. On failure the shared failure handling takes
		// over, and the list stays as it was.
		WPAsyncTask<WPList<HealthAdvisory>> task = new WPAsyncTask<WPList<HealthAdvisory>>(this, new WPAsyncListener<WPList<HealthAdvisory>>()
		{
			@Override
			public void onTaskCompleted(WPList<HealthAdvisory> result)
			{
				list = result.getObjectList();
				isDataLoaded = true;
				displayData();
			}
			
			@Override
			public void onTaskFailed(WPCallInformation callInfo)
			{
				handleFailedTask(callInfo, true);
			}
		});
		// Sends the request to the 2013 service namespace. HealthAdvisory here parses that
		// service's fields, such as Status codes and PriorityKey.
		task.setNamespace(WPAsyncTask.Namespace.MyChart_2013_Service);
		// No task dialog is shown. The inline loader inflated in setupBasicLayout shows progress,
		// and useList hides it.
		task.setShowDialog(false);
		task.getList("healthAdvisory", null, HealthAdvisory.class, "HealthAdvisory");
	}
	
	// Layout for the health advisories list
	@Override
    protected int layoutID()
    {
		return R.layout.healthadvisories;
    }
	
	// Save instance state
	@Override
	protected void packInstanceState(Bundle savedInstanceState)
	{
		
	}
	
	// Restore instance state
	@Override
	protected void unpackInstanceState(Bundle savedInstanceState)
	{
		
	}
	
	// Save non-configuration instance state
	@Override
	protected Object packNonConfigurationInstance()
	{
		// Handing the fetched list to the next instance lets a rotation reuse it without fetching
		// again. It is null if the fetch has not finished yet.
		return list;
	}
	
	// Restore non-configuration instance state
	@Override
	protected boolean unpackNonConfigurationInstance(Object state)
	{
		// Only a non-null list counts as restored, so isDataReady stays false until data has
		// arrived or has been carried over.
		list = (List<HealthAdvisory>) getLastNonConfigurationInstance();
		if (list != null)
		{
			isStateRestored = true;
		}
		return isStateRestored;
	}
	
	// Set up the basic layout here
	@Override
	protected void setupBasicLayout()
	{
		// Set up the dynamic fields
		((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.HealthAdvisoriesTitle, getString(R.string.healthadvisories_title)));

		LayoutInflater inflater = getLayoutInflater();
		View root = findViewById(R.id.HealthAdvisories_Root);
		
		// Inflate the loading dialog and store the loader
		View inflated = inflater.inflate(R.layout.loadingdialog, (ViewGroup)root);
		// With a non-null root, inflate attaches the loading layout to root and returns root. The
		// loader is therefore looked up inside root.
		loader = inflated.findViewById(R.id.Loading_Container);
		
		// Must run before displayData, because useList relies on items and adapter being created
		// here.
		setupList();
	}
	
	// Display the data
	@Override
	protected void displayData()
	{
		useList();
	}
	
	// Is the data displayed?
	@Override
	protected boolean isDataDisplayed()
	{
		return false;
	}
	
	// Is the data ready?
	@Override
	protected boolean isDataReady()
	{
		return (isStateRestored || isDataLoaded);
	}
	
	// Use the pre-existing list of health advisories
	private void useList()
	{
		// The adapter holds a reference to items, so the list is refilled in place rather than
		// replaced.
		items.clear();
		items.addAll(list);
		
		loader.setVisibility(View.GONE);
		findViewById(R.id.HealthAdvisories_Parent).setVisibility(View.VISIBLE);
		// When items is empty, the ListView shows the empty view set in setupList instead.
		adapter.notifyDataSetChanged();
	}

	// Set up the list for the health advisories list
	private void setupList()
	{
		// Set up the list
		items = new ArrayList<HealthAdvisory>(0);
		adapter = new HealthAdvisoryListAdapter(this, items);
		ListView list = (ListView)findViewById(R.id.HealthAdvisories_AdvisoriesList);
		list.setEmptyView(findViewById(R.id.HealthAdvisories_EmptyView));
		list.setAdapter(adapter);
	}
}
