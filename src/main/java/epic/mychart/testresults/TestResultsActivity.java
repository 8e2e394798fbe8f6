package epic.mychart.testresults;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.MyChartActivity;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.custominterfaces.GrowableListActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.GrowableListView;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.GrowableListener;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pages of results are appended to compiledList, and nextTest holds the link for the next page.
 */
public class TestResultsActivity extends TitledMyChartActivity implements GrowableListActivity {

	private static final String STATE_NEXTTEST = "nt";
	
	/**
	 * "-1" requests the first page. After each page this becomes the server's NextLabLink, and
	 * null or empty means no pages remain.
	 */
	private String nextTest = "-1"; //first call has a link of "-1" to start at beginning
	
	private GrowableListView growableListView;
	private TestResultListAdapter adapter;
	/**
	 * Used only as initial capacity, not as a page limit.
	 */
	private final int MAX_TEST_RESULTS = 25;
	private ArrayList<TestResultHeader> compiledList;
	private View loader;
	
	private boolean isInstanceStateRestored;
	private boolean isNonConfigStateRestored;
	private boolean isDataLoaded;
	
	private int listPosition;
	private int listOffset;
	
	private final AtomicBoolean isLoading = new AtomicBoolean(false);
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		
		// Keeps a list that has already been set; otherwise starts empty.
		if (compiledList == null) {
			compiledList = new ArrayList<TestResultHeader>(MAX_TEST_RESULTS);	
		}
		
		//default result returned to the calling activity
		Intent intent = new Intent();
		// 103 is the result unless a result is opened, which switches it to 102.
		setResult(103, intent);
	}
	
	public void getNextPage(){
		//without a loaded or retained list, start again from the first page
		if (!isDataLoaded && !isNonConfigStateRestored) {
			nextTest = "-1";
		}
		//set up and perform test list async call
		WPAsyncTask<WPList<TestResultHeader>> task = 
				new WPAsyncTask<WPList<TestResultHeader>>(this,
						new WPAsyncListener<WPList<TestResultHeader>>(){
			public void onTaskCompleted(WPList<TestResultHeader> data) {
				//add returned tests to list
				compiledList.addAll(data.getObjectList());
				
				//save next test link
				nextTest = (String)data.getExtraElements().get("NextLabLink");
				
				//set data loaded indicator
				isDataLoaded = true;
				
				//render list
				displayData();
				
				//finally we can set loading to false
				isLoading.set(false);
			}

			public void onTaskFailed(WPCallInformation wpCall) {
				handleFailedTask(wpCall, true);
			}
		});
		
		//set task parameters and dispatch
		task.setShowDialog(false);
		task.getList("testList", new String[]{nextTest}, 
				TestResultHeader.class, "Test");
	}

	private void updateLoadMore() {
		//if server's link is blank or not provided, we've retrieved last tests and disable list growth
		if (nextTest == null || nextTest.length() == 0) {
			this.growableListView.markAsDone();
		}
	}

	@Override
	protected int layoutID() {
		return R.layout.testresults;
	}
	
	public AtomicBoolean getLoading() {
		return isLoading;
	}

	public void doLoad() {
		//If we're already loading, we don't want to fire another request
		if (isLoading.compareAndSet(false, true)) {
			getNextPage();
		}
	}

	public MyChartActivity getActivity() {
		return this;
	}
	
	protected void packInstanceState(Bundle outInstanceState) {
		outInstanceState.putString(STATE_NEXTTEST, nextTest);
		//save list position for restoring state
		outInstanceState.putInt("PARCEL_MESSAGES_POSITION", 
				growableListView != null ? growableListView.getFirstVisiblePosition() : 0);
		outInstanceState.putInt("PARCEL_MESSAGES_OFFSET", growableListView != null 
				&& growableListView.getChildAt(0) != null ? growableListView.getChildAt(0).getTop() : 0);
	}

	protected void unpackInstanceState(Bundle inInstanceState) {	
		nextTest = inInstanceState.getString(STATE_NEXTTEST);
		//restore list position
		listPosition = inInstanceState.getInt("PARCEL_MESSAGES_POSITION");
		listOffset = inInstanceState.getInt("PARCEL_MESSAGES_OFFSET");
		isInstanceStateRestored = true;
	}

	protected Object packNonConfigurationInstance() {
		// A null result makes unpackNonConfigurationInstance report nothing restored, so the list
		// is loaded again.
		ArrayList<TestResultHeader> result = null;
		try {
			result = new ArrayList<TestResultHeader>(compiledList);
		} catch (Exception e) {
			//do nothing, don't save list
		}
		return result;
	}

	protected boolean unpackNonConfigurationInstance(Object data) {
		compiledList = (ArrayList<TestResultHeader>)data;
		if (compiledList != null) {
			isNonConfigStateRestored = true;
		}
		return isNonConfigStateRestored;
	}
	
	protected void setupBasicLayout() {
		//set title
		((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.TestResultsTitle, getString(R.string.testresults_title)));
		
		//setup loader
		LayoutInflater inflater = this.getLayoutInflater();
		loader = inflater.inflate(R.layout.loadingdialog, ((ViewGroup)findViewById(R.id.TestResults_Root))).findViewById(R.id.Loading_Container);
		
		//Initialize and apply adapter
		adapter = new TestResultListAdapter(this, compiledList);
		
		//setup list view
		growableListView = (GrowableListView)findViewById(R.id.TestResults_ResultsList);
		growableListView.setEmptyView(findViewById(R.id.TestResults_EmptyView));
		growableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				//launch test details
				Intent intent = new Intent(TestResultsActivity.this, TestResultDetailActivity.class);
				// pos is used directly as an index into compiledList. The entry is marked read in
				// memory before the details open.
				TestResultHeader thisResult = compiledList.get(pos);

				//mark the test as read and change the result returned to the calling activity
				thisResult.setRead(true);
				Intent tmpIntent = new Intent();
				setResult(102, tmpIntent);
				
				intent.putExtra("id", thisResult.getObjectId());
				intent.putExtra("dat", thisResult.getDat());

				startActivity(intent);
			}
		});
		growableListView.setOnScrollListener(new GrowableListener(this));
		growableListView.setAdapter(adapter);
		growableListView.setClickable(WPUtil.isFeatureEnabled("LABDETAILS"));
		
		//Restore list view position using saved state data
		growableListView.setSelectionFromTop(listPosition, listOffset);
		updateLoadMore();
	}
	
	protected void displayData() {
		useList();
		updateLoadMore();
	}
	
	protected boolean isDataDisplayed() {
		return false; // We always want this to be false.
	}

	protected boolean isDataReady() {
		// Needs restored instance state and a restored list together, or a completed page.
		return (isInstanceStateRestored && isNonConfigStateRestored) || isDataLoaded;
	}
	
	protected void useList(){
		adapter.notifyDataSetChanged();
		setupViews();
	}
	
	/**
	 * After our tests are loaded, make the proper views visible.
	 */
	private void setupViews() {
		loader.setVisibility(View.GONE);
		findViewById(R.id.TestResults_Parent).setVisibility(View.VISIBLE);
	}

	public void aboutToGrow() {
	}
	
}
