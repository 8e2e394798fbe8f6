package epic.mychart.appointments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.MyChartActivity;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customadapters.SectionListAdapter;
import epic.mychart.custominterfaces.GrowableListActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.GrowableListView;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.scheduling.ScheduleStartActivity;
import epic.mychart.utilities.GrowableListener;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppointmentsActivity extends TitledMyChartActivity implements GrowableListActivity
{
	/**
	 * Number of upcoming appointments shown before the list is expanded. It is also the index
	 * where the LoadMore placeholder sits, which resolveOnFutureItemClick relies on when removing
	 * it.
	 */
	private final static int FUTURE_APPT_NUMBER = 4;
	
	private GrowableListView    growableListView;
    private AppointmentListAdapter    futureAdapter; 
    private AppointmentListAdapter    pastAdapter;    
    private SectionListAdapter  sectionAdapter;
    private ArrayList<Appointment>    futureList;
    private ArrayList<Appointment>	sublist;
    private ArrayList<Appointment>    pastList;
    private boolean				isInstanceStateRestored;
    private boolean				isNonConfigStateRestored;
    private boolean				isFutureListLoaded;
    private boolean				isPastListLoaded;
    private boolean				isFutureDataDisplayed;
    private boolean				isPastDataDisplayed;
    private int					badgeNum;
    private boolean				isFutureExpanded;
    private boolean				isBillingAvailable;  
   
    /**
     * Paging key sent with each past-appointments request and replaced by the server's LoadMoreDAT
     * value after every page; "-1" is only the value used for the first request.
     */
    private String loadMore = "-1";
	/**
	 * Only the initial capacity of pastList; it is not sent with the request.
	 */
	private final static int LOAD_INCREMENT = 25;
    // Used to know if we must make a call
    private final AtomicBoolean isLoading = new AtomicBoolean(false);
    
    // Keys used to store data in the saved state bundle
    private static final String PARCEL_LOADMORE = "lm";
    private static final String PARCEL_FUTUREEXPAND = "fe";
    
    // Controls appearance of sections
    private final boolean isFutureAllowed = WPUtil.isFeatureEnabled("APPTREVIEW");
    /**
     * The past section appears if either of the two features is enabled.
     */
    private final boolean isPastAllowed = (WPUtil.isFeatureEnabled("RECENTAPPTS") || 
    				WPUtil.isFeatureEnabled("RECENTVISITS"));
	
	/** 
	 * Called on creation of the activity.  
	 *  
	 * @param savedInstanceState The previous state if the activity has been killed.
	 */
    @Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.badgeNum = getBadgeNum();
		final Intent intent = new Intent();    
		// Default result for the caller; a direct or indirect cancellation replaces it with 102 in
		// onActivityResult.
		this.setResult(103, intent);
		this.isBillingAvailable = WPUtil.isFeatureAvailable2012(AuthenticateResponse.Available2012Features.Billing);
	}
	
    @Override
	public void doLoad() {
		//Futures list is loaded up first, no need to wait for the past list to load.
		if (isFutureAllowed)
            makeFutureList();
		if (isPastAllowed)
			makePastList();
	}
	
	/**
	 * Marks the growable list as done once there are no more pages to load.
	 * The paging key is empty when the last page has been loaded.
	 */
	protected void updateLoadMore() {
		if (loadMore.length() == 0) {
			growableListView.markAsDone();
	}
	}
	
	/**
	 * The ID for the layout (XML) file.
	 *  
	 * @return ID for the layout file.
	 */
    @Override
	protected int layoutID() {
    	return R.layout.appointments;
	}
    

	/** 
	 * Called on completion of a new activity call.  Not on first load.  
	 *  
	 * @param requestCode A code set by the previous Activity passed in.
	 * @param resultCode A code set by the previous Activity.
	 * @param data Additional data sent by the previous Activity.
	 */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Bundle tmpBundle = null;
    	if (data != null)
    		tmpBundle = data.getExtras();
    	// Request code 2 matches the startActivityForResult call in resolveOnFutureItemClick.
    	if (tmpBundle != null && requestCode == 2)
    	{
    		if (resultCode == 101) {
    			
    			//Appt wants to be cancelled.
    			//If this was a direct cancellation, remove the appointments here.
    			ArrayList<String> cancelledDats = tmpBundle.getStringArrayList("cancldAppts");
    			boolean isDirect = tmpBundle.getBoolean("isDirCancel");
    			if (isDirect) {
    				markApptsAsCancelled(cancelledDats);
    			}
    			Intent tmpIntent = new Intent();
    			this.setResult(102, tmpIntent);
    			
    		} else if (resultCode == 100) {
    			
    			//Appt Confirmed
    			markApptAsConfirmed((Appointment)tmpBundle.getParcelable("confirmedAppt"));
    			
    		}
    		
    		//Regardless it's possible that the user was authorized for copay. Let's handle it that way here.
    		Parcelable appt = tmpBundle.getParcelable("copayAuthAppt");
    		if (appt != null) {
    			markCopayAuthorized((Appointment)appt);
    		}
    	}
    }

	/**
	 * Load the appointments list asynchronously.
	 *
	 * @param showDialog Whether to show the dialog or not during the async call.
	 */
	public void getNextPage(boolean showDialog) {
		WPAsyncTask<WPList<Appointment>> task = new WPAsyncTask<>(this, new WPAsyncListener<WPList<Appointment>>() {
			@Override
			public void onTaskCompleted(WPList<Appointment> appointments) {
				// Used for paging
				loadMore = (String) appointments.getExtraElements().get("LoadMoreDAT");
                
				// Check to see if there are any appointments to display
                if (appointments.getObjectList().size() == 0) {
                	// Add to the list.
    				pastList.add(new DummyAppointment(DummyAppointment.DummyType.Empty));
                } else {
                	pastList.addAll(appointments.getObjectList());
                }
                
				// Make the adapter display the new information.
                displayPastList();
                // Clearing the flag lets makePastList or the scroll listener start the next page;
                // until then compareAndSet blocks overlapping requests.
                isLoading.set(false);	
                isPastListLoaded = true;
			}
			
			@Override
			public void onTaskFailed(WPCallInformation info) {
                handleFailedTask(info, true);
			}
		});
		task.setShowDialog(showDialog);
		task.getList( "appointments", new String[] { "past", loadMore }, Appointment.class, "Appointment" );
	}
		
    /** Starts the scheduling of a new appointment. */
    public void scheduleAppt(View v) {
    	Intent intent = new Intent(this, ScheduleStartActivity.class);
    	this.startActivity(intent);
    	
    }
			
	/**
	 * Convenience method to load asynchronously the next page.  Used for 
	 * pull down growing.  
	 */
    @Override
	public void getNextPage() {
		getNextPage(false);
	}
	
	/**
	 * Returns whether a page is currently loading or not for thread safety.
	 * 
	 * @return The local boolean that is thread safe.
	 */
    @Override
	public AtomicBoolean getLoading() { 
		// The same instance is shared with GrowableListener, so both sides use one flag to avoid
		// duplicate page requests.
		return isLoading; 
	}
	
	/**
	 * Returns the activity for the growable list.  
	 *  
	 * @return Current activity, which is us.  
	 */
    @Override
	public MyChartActivity getActivity() {
		return this;
	}
	
	
	/**
	 * A stub so it will override the growable if necessary.  
	 */
    @Override
	public void aboutToGrow() {
	}
	
	///////////// STATE SAVERS ///////////////
	/**
	 * Saves the instance state of the Activity.  
	 *  
	 * @param outState Bundle into which state is saved.
	 */
    @Override
	protected void packInstanceState( Bundle outState )
	{
    	// Only the paging key and the expansion flag go into the bundle; the appointment lists
    	// travel through the non-configuration instance.
    	if (isPastAllowed)
    		outState.putString(PARCEL_LOADMORE, loadMore);
    	if (isFutureAllowed)
		outState.putBoolean(PARCEL_FUTUREEXPAND, isFutureExpanded);
    }

	/**
	 * Unpack the contents of the incoming savedInstanceState bundle 
	 * into the activity's fields.  
	 *  
	 * @param savedInstanceState The previous state of the Activity.
	 */
    @Override
	protected void unpackInstanceState( Bundle savedInstanceState ) {
    	if (isPastAllowed)
    		loadMore = savedInstanceState.getString(PARCEL_LOADMORE);
    	if (isFutureAllowed)
		isFutureExpanded = savedInstanceState.getBoolean(PARCEL_FUTUREEXPAND);
		isInstanceStateRestored = true;
    }
    
    /**
	 * Package any non-configuration data that is to be kept.
	 * 
	 * This data is not saved in the instance state bundle.  It can
	 * be accessed by the same Activity when it is restarted.
	 * 
	 * @return A StorageContainer holding copies of the appointment lists, or null on failure.  
	 */
    @Override
	protected Object packNonConfigurationInstance() {
    	StorageContainer cont = null;
    	try {
    		cont = new StorageContainer(pastList, futureList);
    	} catch (Exception e) {
    		// There was a problem with the nonConfigurationInstance
    	}
		// Null when the container could not be built, which makes unpackNonConfigurationInstance
		// report false and the lists be loaded again.
		return cont;
	}
	
	/**
	 * This is data that was stored before the Activity was created anew.
	 * Pull out the appointment lists from the StorageContainer, if available.  
	 * 
	 * @param nonConfigurationInstance The StorageContainer stored earlier, or null.
	 * @return true if state successfully unpacked, false otherwise
	 */
    @Override
	protected boolean unpackNonConfigurationInstance(Object nonConfigurationInstance)
    {
    	if (nonConfigurationInstance != null) {
    		StorageContainer cont = (StorageContainer) nonConfigurationInstance;
    		this.futureList = cont.futureList;
    		this.pastList = cont.pastList;
    		// Both lists must be present to count as restored, so with one section disabled its
    		// list stays null and the data is fetched again instead.
    		if (this.futureList != null && this.pastList != null) {
    			isNonConfigStateRestored = true;
    		}
    	}
    	return isNonConfigStateRestored;
    }
    
    ///////////// END STATE SAVERS ///////////////
    
	/**
	 * Initial setup for the layout: title, list view, click listener and 
	 * the section adapters.  
	 */
    @Override
	protected void setupBasicLayout() { 
    	// Set up the view
    	((TextView)(findViewById(R.id.TitleBar_Title))).setText(CustomStrings.get(CustomStrings.StringType.AppointmentsTitle, getString(R.string.appointments_title)));
    	
		// Set up UI widgets
        growableListView = (GrowableListView) findViewById(R.id.Appointments_List); 
        growableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				resolveOnItemClick(parent, v, position, id);
			}
        });

    	// Set up section list
        sectionAdapter = new SectionListAdapter(this);
        if (isFutureAllowed)
        	setupFutureAdapter();
		if (isPastAllowed)
        	setupPastAdapter();
		growableListView.setAdapter(sectionAdapter);
		if(!isPastAllowed) {
			// Only the past section pages, so without it the list is marked done right away and
			// never asks for more.
			growableListView.markAsDone();
		}
		
		if (!WPUtil.isFeatureEnabled("MOBSCHED")) {
			findViewById(R.id.Appointments_NavigationBar).setVisibility(View.GONE);
		}
    }
	
    @Override
    protected boolean isDataDisplayed()
    {
    	// Always false, so displayData runs and decides per section from its own displayed flags.
    	return false;
    }
    
    @Override
    protected boolean isDataReady()
    {
    	// Either list alone is enough to start displaying; displayData loads whichever section is
    	// not ready yet.
    	return isAllStateRestored() || isFutureListLoaded || isPastListLoaded;
    }

    @Override
	protected void displayData() {
    	if (isFutureAllowed && !isFutureDataDisplayed)
    	{
	    	if(isFutureListReady()) {
	    		// The list is ready so calling this method will just display.
	    		displayFutureList();
	    	} else {
	    		// The list is not ready so calling this method will load the list.
	    		makeFutureList();
	    	}
    	}
    	if (isPastAllowed && !isPastDataDisplayed)
    	{
	    	if(isPastListReady()) {
	    		// The list is ready so calling this method will just display.
	    		displayPastList();
	    	} else {
	    		// The list is not ready so calling this method will load the list.
	    		makePastList();
	    	}
    	}
    }

    /**
	 * Re-displays the appointments in the growable list view after they are already downloaded into the list.
	 */
	private void displayFutureList() {
		adjustFutureList();
		isFutureDataDisplayed = true;
	}
	
	/**
	 * Re-displays the appointments in the growable list view after they are already downloaded into the list.
	 */
	private void displayPastList() {
		sectionAdapter.notifyDataSetChanged();
		
		updateLoadMore();
		isPastDataDisplayed = true;
	}
	
	/**
	 * Returns true if the states were retrieved through the two methods such that we 
	 * do not need to worry that the lists become null.
	 */
	private boolean isAllStateRestored() {
		return isInstanceStateRestored && isNonConfigStateRestored;
	}
	
	/**
	 * Returns true if we have retrieved the future appointment list or state information.
	 */
	private boolean isFutureListReady() {
		return isAllStateRestored() || isFutureListLoaded;
	}
	
	/**
	 * Returns true if we have retrieved the past appointment list or state information.
	 */
	private boolean isPastListReady() {
		return isAllStateRestored() || isPastListLoaded;
	}
	
	private int getBadgeNum(){
		// The badge count is nested in the "extras_springboard" bundle; 0 is used when either
		// bundle is absent.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = null;
		} else {
			extras = extras.getBundle("extras_springboard");
		}
		if (extras != null){
			return extras.getInt("extras_apptbadge");
		} else {
			return 0;
		}
	}
    
	/**
	 * Load the future appointments list asynchronously.
	 */
	private void loadFutureAppointments() {
		
		WPAsyncTask<WPList<Appointment>> task = new WPAsyncTask<>(this, new WPAsyncListener<WPList<Appointment>>() {
            @Override
            public void onTaskCompleted(WPList<Appointment> list) {
                futureList = list.getObjectList();
                adjustFutureList();
                isFutureListLoaded = true;
            }

            @Override
            public void onTaskFailed(WPCallInformation info) {
                handleFailedTask(info, true);
            }
        });
		task.setShowDialog(false);
		// The endpoint namespace follows billing availability; the future list is fetched in one
		// call with no paging key.
		if(isBillingAvailable)
			task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
		else
			task.setNamespace(WPAsyncTask.Namespace.MyChart_2010_Service);
		task.getList( "futureappointments", null, Appointment.class, "Appointment" );
	}
	
	/**
     * Updates the publicly displayed list with the values from the master list.  It shows only 
     * a few elements from the master list and provides a LoadMore element.  If future list already 
     * expanded, then it shows all elements. 
     */
	private void adjustFutureList() {
		// Rebuilt from futureList every time. Example: 6 upcoming appointments, not expanded, give
		// the first 4 plus a LoadMore row, so sublist holds 5 entries with LoadMore at index 4.
		sublist.clear();
		if (isFutureExpanded) {
			sublist.addAll(futureList);
		} else {
			if (futureList.size() > FUTURE_APPT_NUMBER)	{
				sublist.addAll(futureList.subList(0, FUTURE_APPT_NUMBER));
	    		sublist.add(new DummyAppointment(DummyAppointment.DummyType.LoadMore));
			} else if (futureList.size() > 0) {
				sublist.addAll(futureList);
	    	} else {
	    		sublist.add(new DummyAppointment(DummyAppointment.DummyType.Empty));
	    	}
		}
    	// Update the ListView.
    	sectionAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Start asynchronous task for next set of appointments.
	 */
	private void makePastList() {	
		// Starts a request only if none is running; the flag is cleared in onTaskCompleted.
		if (isLoading.compareAndSet(false, true)) {
			//without a retained list, start again from the first page
			if (pastList == null || pastList.isEmpty()) {
				loadMore = "-1";
			}
    		getNextPage(false);
    	}
	}
	
	/**
	 * Create the adapter for the past appointment list.
	 */
	private void setupPastAdapter() {
		// If we need to be able to grow our events, then we need
		// to start a master list that will be appended automatically.
		if (pastList == null) {
			pastList = new ArrayList<>(LOAD_INCREMENT);
		}
		
    	// Initialize the Adapter to bind to the display elements.
    	pastAdapter = new AppointmentListAdapter(this, R.layout.listitem, pastList, false);
    	
    	// Put the list into the displayed list view.
    	growableListView.setOnScrollListener(new GrowableListener(this));
		sectionAdapter.addList(getString(R.string.appointments_past), pastAdapter);
	}
	
	/**
	 * Start the PastAppointmentActivity for an appointment.
	 * 
	 * @param index is the position within pastList
	 */
    private void resolveOnPastItemClick(int index)
    {
    	// The index is into pastList directly; the past adapter shows pastList without a sublist.
    	Appointment theAppointment = pastList.get(index);
    	// With VISITSUMMARY on, ordinary visits pass only the DAT, while surgeries and ED visits
    	// fall through and pass the whole appointment.
    	if (WPUtil.isFeatureEnabled("VISITSUMMARY") && !theAppointment.getIsSurgery() && !theAppointment.getIsEDVisit())
		{
			Intent intent = new Intent(this, PastAppointmentActivity.class);
			intent.putExtra("apptDat", pastList.get(index).getDat());
			startActivity(intent);
		} else if (WPUtil.isFeatureEnabled("APPTDETAILS") || WPUtil.isFeatureEnabled("VISITSUMMARY"))
		{
			Intent intent = new Intent(this, PastAppointmentActivity.class);
			intent.putExtra("extras_pastappt", pastList.get(index));
			startActivity(intent);
        }
    }
    
    /**
     * Interpret a position within the section list as an index within the future or past list
     * and pass it on to resolveOnFutureItemClick or resolveOnPastItemClick
     */
    private void resolveOnItemClick(AdapterView<?> parent, View v, int position, long id)
    {
    	int futureCount;
    	int pastCount;
    	if(futureAdapter == null) {
    		futureCount = -1;
    	} else {
    		futureCount = futureAdapter.getCount();
    	}
    	if(pastAdapter == null) {
    		pastCount = -1;
    	} else {
    		pastCount = pastAdapter.getCount();
    	}
    	
    	// Determine if we clicked on a possible listitem, not a section header
    	if(position > 0 && position <= futureCount)
    	{
    		// futureAdapter is a subcomponent of the sectionAdapter, so the zero
    		// position is taken by the section header for the upcoming appointments.
    		position--;
    		resolveOnFutureItemClick(position);
    	} 
    	else if(position > 0 && position <= futureCount + 1 + pastCount) 
    	{
    		// futureList and pastList both start with a section header, so we drop how far
    		// we have scrolled by 1 (for the section header) and the count of elements in futureAdapter
    		position -= futureCount + 2;
    		resolveOnPastItemClick(position);
    	}
    }
    
    /**
     * Create the asynchronous task for loading appointments.
     */
    private void makeFutureList() {	
		// Initialize adapter.
        setupFutureAdapter();
        
		// Appointments are being loaded, provide intuitive notice.
		sublist.add(new DummyAppointment(DummyAppointment.DummyType.Loading));	
    	
    	// Continue above with loading data!
    	loadFutureAppointments();
	}

    /**
     * Set up the adapter for the future list
     */
    private void setupFutureAdapter() {
    	// Initialize variable to show only the first few appointments.
		sublist = new ArrayList<>( FUTURE_APPT_NUMBER );
		// The adapter is bound to sublist, not futureList; adjustFutureList changes the contents
		// of this instance in place.
		futureAdapter = new AppointmentListAdapter(this, R.layout.listitem, sublist, true, badgeNum );
		sectionAdapter.addList(getString(R.string.appointments_upcoming), futureAdapter);
    }
    
    /**
     * Start the FutureAppointmentActivity for the position within the display ListView after
     * accounting for the DummyAppointment objects in the display list.
     * 
     * If the position contains a DummyAppointment, and it is a LoadMore DummyAppointment, the rest of
     * futureList is added to the sublist.
     * 
     * 
     * @param position is the index within futureAdapter
     */
    private void resolveOnFutureItemClick(int position)
    {
    	if(sublist.get(position) instanceof DummyAppointment)
    	{
    		// Only LoadMore reacts to a click; Empty and Loading placeholders are ignored.
    		if(((DummyAppointment)(sublist.get(position))).getType() == DummyAppointment.DummyType.LoadMore)
    		{
    			// We always remove the LoadMore DummyAppointment
    			sublist.remove(FUTURE_APPT_NUMBER);
    			// Add the rest of the appointments in futureList to the displayed list
    			sublist.addAll(futureList.subList(FUTURE_APPT_NUMBER, futureList.size()));
    			sectionAdapter.notifyDataSetChanged();
    			// Saved in the instance state so adjustFutureList shows the full list again after
    			// a restart.
    			isFutureExpanded = true;
    		}
    	} else if (WPUtil.isFeatureEnabled("APPTDETAILS")) {
	        Intent intent = new Intent(this, FutureAppointmentActivity.class);
	        // Indexing futureList with a sublist position works because the sublist starts with
	        // the same appointments in the same order.
	        intent.putExtra("appointment", futureList.get(position));
	        startActivityForResult(intent, 2);
        }
    }

    /**
     * Copies are shallow: the lists are new but the Appointment objects are shared. A null list
     * stays null here.
     */
    private class StorageContainer {
    	public ArrayList<Appointment> pastList;
    	public ArrayList<Appointment> futureList;
    	
    	public StorageContainer(ArrayList<Appointment> pastList, ArrayList<Appointment> futureList) {
			if (pastList != null) {
				this.pastList = new ArrayList<Appointment>(pastList);
			}
			if (futureList != null) {
				this.futureList = new ArrayList<Appointment>(futureList);
			}
		}
    }
    
    /**
     * Removes the cancelled appointments from the future list and updates the badge count.
     * 
     * @param cancelledDats the DATs of the cancelled appointments
     */
    private void markApptsAsCancelled(ArrayList<String> cancelledDats) {
    	for (String cancelledDat : cancelledDats) {
			// The match is found only through Appointment.equals on an appointment with just the
			// DAT set, so equality must be decided by the DAT.
			Appointment fakeAppt = new Appointment();
			fakeAppt.setDat(cancelledDat);
			int position = futureList.indexOf(fakeAppt);
			// Only appointments within the first badgeNum positions count toward the badge, so
			// cancelling a later one leaves the count unchanged.
			if (position > -1 && position < badgeNum)
			{
				this.badgeNum--;
				futureAdapter.setUpcomingAppts(badgeNum);
			}
			futureList.remove(fakeAppt);
			// The displayed sublist is rebuilt after each removal so it never shows a cancelled
			// appointment.
			adjustFutureList();
		}
		sectionAdapter.notifyDataSetChanged();
	}
    
    /**
     * Marks the appointment referenced as Authorized for copay (or has been paid).
     * 
     * @param copayPaidAppt the appointment whose copay was authorized
     */
    private void markCopayAuthorized(Appointment copayPaidAppt) {
		for (Appointment tmpAppt : futureList) {
			if (tmpAppt.equals(copayPaidAppt)) {
				Copay tmpCopay = tmpAppt.getCopay();
				// The copay object is changed in place and set back; only the first equal
				// appointment is updated.
				tmpCopay.setAuthorized(true);
				tmpAppt.setCopay(tmpCopay);
				adjustFutureList();
				sectionAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
    
    /**
     * Marks the appointment referenced as confirmed.
     * 
     * @param confirmedAppt the appointment that was confirmed
     */
    private void markApptAsConfirmed(Appointment confirmedAppt) {
    	for (Appointment tmpAppt : futureList) {
    		if (tmpAppt.equals(confirmedAppt)) {
    			// Only the first equal appointment in futureList is changed, then the sublist is
    			// rebuilt to show the new status.
    			tmpAppt.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);
 				adjustFutureList();
 				sectionAdapter.notifyDataSetChanged();
 				break;
 			}
 		}
    }
}
