/*
 * Lets the patient pick a reason for visit and a provider at a center, then opens
 * SlotsViewActivity to search for open times. Data arrives through a chain of three service calls:
 * reasons for visit, then visit types for the chosen reason, then providers for that reason. Each
 * success handler starts the next step, and every result is kept in the shared InfoContainer,
 * which is handed over across recreation through getRetainedState and handleSession. The current
 * choice lives in reasonIndex, serID and centerID; these are saved in the bundle and, when times
 * are searched, in PreferenceStore, so a later visit can preselect the same reason and provider.
 * The provider dialog groups providers by center, and its row positions count one header row per
 * center.
 */
package epic.mychart.android.library.scheduling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.adapters.SectionedAdapter;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

public class ScheduleStartActivity extends TitledMyChartActivity
{
    //Stored variables & values
    private boolean isLocationProviderSelectionEnabled;
    /**
     * Mirrors the find button's enabled state. It is read by onFindAvailableTimes and written to
     * the bundle.
     */
    private boolean isFindButtonEnabled;
    /**
     * Set once a reason is shown, and gates onReasonForVisit, so the reason dialog never opens
     * over an empty list.
     */
    private boolean isReasonForVisitSelectionEnabled;
    /**
     * -1 means no reason chosen yet, and displayReason then picks the remembered reason or the
     * first one. Once set, it indexes both info.list and the reasons list in reasonsInfo, which
     * hold the same items.
     */
    private int reasonIndex = -1;
    /**
     * Ids of the chosen provider and center, where an empty string means none. getProviderFromIDs
     * reads an empty serID as "find the primary care provider" and an empty centerID as "take the
     * provider's only center".
     */
    private String serID = "";
    private String centerID = "";
    /**
     * Center-to-providers map shown in the provider dialog, refilled by extractData each time the
     * dialog opens. Its iteration order, set by CenterSort, decides the section order and so every
     * row position.
     */
    private final TreeMap<WPCategory, ArrayList<WPProvider>> providerList = new TreeMap<WPCategory, ArrayList<WPProvider>>( new CenterSort() );
    /**
     * Downloaded data is kept apart from the scalar selection so it can be handed back whole
     * through getRetainedState and handleSession.
     */
    private InfoContainer info = new InfoContainer();
    private class InfoContainer {
        public final ArrayList<WPCategory> list = new ArrayList<WPCategory>(  );
        public WPProvider provider;
        public SchedulingProvidersInformation providersInfo;
        public SchedulingInformation reasonsInfo;
        
        public VisitTypeInformation visitInfo;
        /**
         * True only when all three responses have arrived and at least one reason exists.
         * isDataAvailable reports this.
         */
        public boolean isFull() {
            return providersInfo != null && visitInfo != null && reasonsInfo != null && list.size() > 0;
        }
    }

    //Layout Elements
    private TextView reasonValue;
    private View providerContainer;
    private TextView providerValue;
    private TextView providerLocation;
    private Button findSlotsButton;
    private View reasonLoading;
    private View providerLoading;
    private AlertDialog providerAlert;
    private AlertDialog reasonAlert;
    private ListView providerListView;
    private SectionedAdapter mainAdapter;

    //Bundle keys
    private static final String IS_BUTTON_ENABLED = "is_button_enabled";
    private static final String REASON_FOR_VISIT_INDEX = "reason_for_visit_index";
    private static final String PROVIDER_ID = "ser_id";
    private static final String CENTER_ID = "center_id";
    /**
     * How the scheduling workflow is entered: {@link #Open} starts it at the reason for visit.
     */
    public enum Mode {
        Open
    }

    public static Intent createIntent(Context context, Mode mode) {
        return new Intent(context, ScheduleStartActivity.class);
    }

    ///////////////////////////////////////Android Overrides/////////////////////////////////////

    @Override
    protected int getLayoutResId()
    {
        return R.layout.schedulestart;
    }

    /**
     * Starts the chain at the first missing step. With no reasons yet, it fetches them and, once a
     * reason is shown, forces a fresh visit-type load. With reasons already present, it continues
     * only if displayReason succeeds, and it reuses cached visit types.
     */
    protected void loadContent() {
        if(info.reasonsInfo == null) {
            CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<SchedulingInformation>() {
                public void onResponse(SchedulingInformation data) {
                    info.reasonsInfo = data;
                    // Clearing before adding keeps a repeated response from duplicating the
                    // reasons in the dialog list.
                    info.list.clear();
                    info.list.addAll( info.reasonsInfo.getReasonsForVisit().getItems() );
                    // displayReason also settles reasonIndex, which the visit-type request needs.
                    if(ScheduleStartActivity.this.displayReason()) {
                        ScheduleStartActivity.this.loadVisitInformation( true );
                    }
                }

                public void onError(MyChartError info) {
                    ScheduleStartActivity.this.showErrorResponse( info, true );
                }
            });
            task.setShowProgress(false);
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            // No parameters are sent, since the reasons list depends on no earlier choice.
            task.getObject("scheduling/information", null, SchedulingInformation.class, "SchedulingInformation");
        }
        else {
            if(displayReason()) {
                loadVisitInformation( );
            }
        }
    }

    /**
     * Fetches visit types for the reason at reasonIndex unless they are cached and no reload is
     * forced. On success it passes the same forceReload on, so a forced reason change also
     * refetches providers. reasonIndex must be a valid index, which displayReason ensures before
     * any caller gets here.
     */
    protected void loadVisitInformation(final boolean forceReload) {
        if( info.visitInfo == null || forceReload ) {
            // The provider area is cleared before the request so a provider chosen for an old
            // reason cannot stay selected.
            resetProviderLocation();
            CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<VisitTypeInformation>() {
                public void onResponse(VisitTypeInformation data) {
                    info.visitInfo = data;
                    ScheduleStartActivity.this.loadSchedulingProvidersInfo( forceReload );
                }
                public void onError(MyChartError info) {
                    ScheduleStartActivity.this.showErrorResponse( info, false );
                }
            });
            task.setNamespace( CustomAsyncTask.Namespace.MyChart_2011_Service );
            task.setShowProgress( false );
            task.getObject("scheduling/visitTypes", new String[] { info.reasonsInfo.getReasonsForVisit().getItems().get( reasonIndex ).getIdText() }, VisitTypeInformation.class, "VisitTypeInformation");
        }
        else {
            // Visit types are cached, so cached providers are reused as well.
            loadSchedulingProvidersInfo();
        }
    }

    /**
     * Puts the provider area into its loading state: it clears the provider, shows the spinner,
     * and disables both the provider dialog and the find button until a provider is selected
     * again.
     */
    private void resetProviderLocation() {
        info.provider = null;
        providerValue.setText( R.string.loadingdialog_general );
        providerLocation.setText( "" );
        providerLoading.setVisibility( View.VISIBLE );
        isLocationProviderSelectionEnabled = false;
        enableFindSlots( false );
    }

    private void loadVisitInformation() {
        loadVisitInformation( false );
    }
    private void loadSchedulingProvidersInfo() {
        loadSchedulingProvidersInfo( false );
    }
    /**
     * Providers are fetched only when the visit type for this reason can be scheduled. Otherwise
     * only a message is shown.
     */
    protected void loadSchedulingProvidersInfo(final boolean forceReload) {
        if( info.visitInfo != null && info.visitInfo.getVisitType().canSchedule() ) {
            if( info.providersInfo == null || forceReload ) {
                resetProviderLocation();

                CustomAsyncTask task = new CustomAsyncTask(this, new ResponseCallback<SchedulingProvidersInformation>() {
                    public void onResponse(SchedulingProvidersInformation data) {
                        info.providersInfo = data;
                        ScheduleStartActivity.this.displayProvider();
                    }
                    public void onError(MyChartError info) {
                        ScheduleStartActivity.this.showErrorResponse( info, false );
                    }
                });
                task.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
                task.setShowProgress( false );
                // Providers are requested with the same reason id as the visit types.
                task.getObject("scheduling/providers", new String[] { info.reasonsInfo.getReasonsForVisit().getItems().get( reasonIndex ).getIdText() }, SchedulingProvidersInformation.class, "SchedulingProvidersInformation");
            }
            else {
                displayProvider();
            }
        }
        else {
            showMessageResId( R.string.locationandprovider_cannotscheduleforreason );
        }
    }


    ///////////////////////////////////////Android Specifics/////////////////////////////////////
    protected boolean displayReason() {
        // Shows the reason at reasonIndex and returns true. When reasons are not allowed or none
        // exist, it shows an empty-list message and returns false instead. Callers load visit
        // types only on true.
        boolean displayed = false;
        if( info.reasonsInfo.isAllowed() && info.list.size() != 0 ) {
            // With no reason chosen yet, it tries the one saved by saveChoices, looked up with
            // indexOf on a probe WPCategory that carries only its id.
            if(reasonIndex < 0) {
                String reasonID = PreferenceStore.getString( PreferenceStore.getUserPrefix()+"Preference_Scheduling_Reason", "");
                if(reasonID.length() > 0) {
                    WPCategory reason = new WPCategory();
                    reason.setIdText( reasonID );
                    reasonIndex = info.list.indexOf( reason );
                }
                // If the saved id is missing or no longer in the list, indexOf gives -1 and the
                // first reason is used.
                if(reasonIndex < 0) {
                    reasonIndex = 0;
                }
            }
            String reason = info.list.get(reasonIndex).toString();
            reasonValue.setText( reason );
            reasonLoading.setVisibility( View.GONE );
            isReasonForVisitSelectionEnabled = true;
            displayed = true;
        }
        else {
            showMessage(R.string.reasonforvisit_empty, 0, true);
        }
        return displayed;
    }
    /**
     * Hides the spinner, then either selects a provider and makes the area clickable, or shows the
     * cannot-schedule text and makes the area unclickable when no providers exist.
     */
    protected void displayProvider() {
        providerLoading.setVisibility( View.GONE );
        if( info.providersInfo != null && info.providersInfo.getProviders().getItems().size() != 0 ) {
            selectProvider();
            providerContainer.setFocusable( true );
            providerContainer.setClickable( true );
        }
        else {
            //No providers. Show a message and make the selection non-clickable
            providerValue.setText( R.string.locationandprovider_cannotscheduleforreason );
            providerLocation.setText( "" );
            providerContainer.setFocusable( false );
            providerContainer.setClickable( false );
        }
    }

    /**
     * When no provider is set, it picks the provider saved for this reason index, and failing that
     * the sole primary care provider. It then shows the provider's name and the name of the center
     * matching centerID and turns the find button on; with no provider it prompts for a choice and
     * turns the button off.
     */
    private void selectProvider() {
        if(info.provider == null) {
            // The key contains reasonIndex, so each reason remembers its own provider.
            String prefix = PreferenceStore.getUserPrefix() + reasonIndex + "^";
            String storedSelection = PreferenceStore.getString( prefix + "Preference_Scheduling_Provider", "" );
            if(storedSelection.length() > 0) {
                // The saved value has the form centerID|providerID^, as written by saveChoices.
                // For "12|345^" this gives centerID "12" and serID "345".
                centerID = storedSelection.substring( 0, storedSelection.indexOf( "|" ) );
                serID = storedSelection.substring( storedSelection.indexOf( "|" ) + 1, storedSelection.indexOf( "^" ) );
                if(serID.length() > 0 && centerID.length() > 0) {
                    // The saved provider is restored only if it still has a department at the
                    // saved center.
                    final ArrayList<WPProvider> list = getProviderFromIDs();
                    if(list != null && list.size() > 0) {
                        info.provider = list.get(0);
                    }
                }
            }
            // With nothing restored, both ids are cleared so getProviderFromIDs looks for the
            // primary care provider and takes its center.
            if(info.provider == null) {
                serID = "";
                centerID = "";
                final ArrayList<WPProvider> list = getProviderFromIDs();
                //if list is not null, we found something specific, use it
                if(list != null && list.size() > 0) {
                    info.provider = list.get(0);
                }
            }
        }
        if( info.provider != null ) {
            providerValue.setText(info.provider.getName());
            // No break here: the location shows the name of a center whose id equals centerID.
            for(WPCategory center: info.providersInfo.getCenters().getItems()) {
                if(centerID.equals( center.getIdText())) {
                    providerLocation.setText(center.getName());
                }
            }
            enableFindSlots(true);
        } else {
            //If no provider was found, clear serID and centerID
            serID = "";
            centerID = "";
            providerValue.setText( R.string.locationandprovider_selectprovider );
            providerLocation.setText( "" );
            enableFindSlots(false);
        }
        // Set even when no provider is found, so the user can open the dialog and choose one.
        isLocationProviderSelectionEnabled = true;
    }

    /**
     * Keeps the flag and the button in step. The flag is what onFindAvailableTimes and onSaveState
     * read.
     */
    private void enableFindSlots(boolean state) {
        isFindButtonEnabled = state;
        findSlotsButton.setEnabled(state);
    }

    /**
     * Returns a one-item list with the match, an empty list for no match, or null when the choice
     * is ambiguous, and may rewrite serID and centerID. With serID set, it looks for that
     * provider; with centerID also set, it keeps the provider only if one of its departments is at
     * that center. With centerID empty, it takes the center of the provider's departments. With
     * serID empty, it looks for a primary care provider and adopts that provider's id.
     */
    private ArrayList<WPProvider> getProviderFromIDs() {
        ArrayList<WPDepartment> departments = new ArrayList<WPDepartment>(  );

        WPCategory firstCenter = null;
        ArrayList<WPProvider> list = new ArrayList<WPProvider>( 1 );

        // The modes are fixed once up front because the loop below overwrites serID and centerID.
        boolean getPCP = StringUtils.isNullOrWhiteSpace( serID );
        boolean noCenter = StringUtils.isNullOrWhiteSpace( centerID );

        outerloop:
        for( WPProvider p: info.providersInfo.getProviders().getItems()) {
            if((getPCP && p.isPcp()) || serID.equals(p.getId())) {
                // In PCP mode serID becomes non-blank after the first PCP with departments, so a
                // second PCP lands here and the lookup returns null with both ids cleared. Only a
                // single PCP is chosen automatically.
                if(getPCP && !StringUtils.isNullOrWhiteSpace( serID )) {
                    centerID = "";
                    serID = "";
                    list = null;
                    break;
                }
                // Walks the department list in its own order, keeping the departments this
                // provider works in.
                for(WPDepartment d: info.providersInfo.getDepartments().getItems()) {
                    if(p.getDepartmentIds().indexOf( d.getDepartmentId() ) >= 0) {
                        WPCategory center = d.getCenter();
                        // Without a center, the provider's departments must all share one center.
                        // For departments at C1 and C1, centerID becomes C1's id, but for C1 then
                        // C2 the method returns null and clears both ids.
                        if(noCenter) {
                            if(firstCenter != null && firstCenter.equals( center ) == false) {
                                centerID = "";
                                serID = "";
                                list = null;
                                break outerloop;
                            }
                            firstCenter = center;
                            centerID = center.getIdText();
                            departments.add( d );
                        }
                        else {
                            // With a center given, only departments at that center count.
                            if(center.getIdText().equals( centerID )) {
                                departments.add( d );
                            }
                        }
                    }
                }
                // For an explicit provider, the loop stops at the first provider with this id and
                // adds it only if a department counted.
                if(getPCP == false) {
                    if( departments.size() > 0) {
                        list.add( p );
                    }
                    break;
                }
                // PCP mode keeps looping so that a second PCP can be detected.
                if(departments.size() > 0) {
                    serID = p.getId();
                    list.add( p );
                }
            }
        }
        return list;
    }


    /////////////////////////////////////Android State Handling//////////////////////////////////////////
    protected void onSaveState( Bundle bundle ) {
        // Only the scalar selection goes in the bundle. The downloaded data travels through
        // getRetainedState.
        bundle.putBoolean( IS_BUTTON_ENABLED, isFindButtonEnabled );
        bundle.putInt( REASON_FOR_VISIT_INDEX, reasonIndex );
        bundle.putString( PROVIDER_ID, serID );
        bundle.putString( CENTER_ID, centerID );
    }
    /**
     * Restores the values written by onSaveState.
     */
    protected void setUpContent( Bundle bundle ) {
        isFindButtonEnabled = bundle.getBoolean( IS_BUTTON_ENABLED );
        reasonIndex = bundle.getInt( REASON_FOR_VISIT_INDEX );
        serID = bundle.getString( PROVIDER_ID );
        centerID = bundle.getString( CENTER_ID );
    }

    protected Object getRetainedState() {
        return info;
    }

    /**
     * Adopts the retained InfoContainer when one is handed back, so loadContent skips requests
     * whose results are already present. It returns false in every case.
     */
    protected boolean handleSession( Object data ) {
        if(data != null) {
            info = (InfoContainer)data;
        }
        return false;
    }

    /////////////////////////////////////Layout Elements/////////////////////////////////////

    protected void onContentViewReady()
    {
        ((TextView)this.findViewById( R.id.TitleBar_Title )).setText( R.string.schedulestart_title );
        ((TextView)this.findViewById( R.id.ScheduleStart_Header )).setText( CustomStrings.get( CustomStrings.StringType.ScheduleHeader, getString( R.string.scheduling_preslotheader ) ) );
        // The display and reset methods all write to these views, so they are looked up before the
        // loading state is shown below.
        reasonValue = this.findViewById( R.id.ScheduleStart_ReasonForVisitValue );
        providerValue = this.findViewById( R.id.ScheduleStart_LocationProviderValue );
        providerLocation = this.findViewById( R.id.ScheduleStart_LocationProviderLocation );
        findSlotsButton = this.findViewById( R.id.ScheduleStart_FindAvailableTimes );
        reasonLoading = this.findViewById( R.id.ScheduleStart_ReasonForVisitLoading );
        providerLoading =this.findViewById( R.id.ScheduleStart_LocationProviderLoading );
        providerContainer = this.findViewById( R.id.ScheduleStart_LocationProvider );

        //default values
        reasonValue.setText( R.string.loadingdialog_general );
        reasonLoading.setVisibility( View.VISIBLE );

        // Starts the provider area in its loading state, with the dialog and the find button off.
        resetProviderLocation();
    }

    protected void onContentReady()
    {
        // Redraws both areas from data already in InfoContainer without starting any request.
        displayReason();
        displayProvider();
    }

    ///////////////////////////////Abstract Methods//////////////////////////////////
    
    protected boolean hasCachedContent()
    {
        return false;
    }

    protected void onContentFailed()
    {
    }

    protected boolean isDataAvailable()
    {
        return info != null && info.isFull();
    }


    ///////////////////////////////Platform Specific Code//////////////////////////////////////
    public void onReasonForVisit( View v )
    {
        // Does nothing until a reason is shown. The dialog is built once and reused, and its
        // adapter wraps info.list directly.
        if( isReasonForVisitSelectionEnabled )
        {
            if( reasonAlert == null )
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );
                final View newView = this.getLayoutInflater().inflate( R.layout.reasonforvisit, null );
                builder.setInverseBackgroundForced( true );
                builder.setTitle( R.string.reasonforvisit_title );

                reasonAlert = builder.create();

                NamedItemListAdapter<WPCategory> adapter = new NamedItemListAdapter<WPCategory>( this, info.list );
                ListView listView = newView.findViewById( R.id.ReasonForVisit_Reasons);
                listView.setAdapter( adapter );
                // Checks the current reason when the dialog is first built.
                listView.setItemChecked( reasonIndex, true );
                listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    public void onItemClick( AdapterView<?> parent, View child, int position, long id ) {
                        // Picking the same reason only closes the dialog. Picking another reason
                        // updates reasonIndex and force-reloads visit types and providers, which
                        // clears the provider chosen for the old reason.
                        if(position != ScheduleStartActivity.this.reasonIndex) {
                            ScheduleStartActivity.this.reasonIndex = position;
                            if(ScheduleStartActivity.this.displayReason()) {
                                ScheduleStartActivity.this.loadVisitInformation(true);
                            }
                        }
                        reasonAlert.dismiss();
                    }
                });
                reasonAlert.setView( newView );
                reasonAlert.setOwnerActivity( this );
            }
            reasonAlert.show();
        }
    }

    public void onProviderLocation( View v )
    {
        // Does nothing until selectProvider has run.
        if( isLocationProviderSelectionEnabled )
        {
            // Refills providerList from the current providers and gets the flat row of the
            // selected provider, or -1.
            int selectedProvider = extractData( providerList );
            if(providerAlert == null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder( this );
                final View newView = this.getLayoutInflater().inflate( R.layout.locationandprovider, null );
                builder.setInverseBackgroundForced( true );
                builder.setTitle( R.string.locationandprovider_title );

                mainAdapter = new SectionedAdapter(this, true);
                providerListView = newView.findViewById(R.id.LocationAndProvider_List);
                providerListView.setAdapter(mainAdapter);
                providerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Rows come from the sectioned adapter, so position also counts header
                        // rows.
                        info.provider = (WPProvider)mainAdapter.getItem( position );
                        // Update provider info.
                        serID = info.provider.getId();

                        // Maps the flat position back to its center, where each center takes its
                        // providers plus one header row. With centers of 3 and 2 providers, rows 0
                        // to 3 belong to the first and rows 4 to 6 to the second, so position 5
                        // gives the second center's id.
                        int count = 0;
                        for ( WPCategory center : providerList.keySet() ) {
                            count += providerList.get(center).size() + 1;
                            if (count > position) {
                                centerID = center.getIdText();
                                break;
                            }
                        }

                        // info.provider is already set, so selectProvider keeps it and only
                        // redraws with the new centerID.
                        displayProvider();
                        providerAlert.dismiss();
                    }
                });
                builder.setView(newView);

                providerAlert = builder.create();
            }
            // The dialog is cached, but its sections are rebuilt each time, one per remaining
            // center in providerList order.
            mainAdapter.clear();
            for(WPCategory center: providerList.keySet()) {
                mainAdapter.addList(center.getName(), new SchedulingProviderAdapter(this, providerList.get(center)));
            }
            mainAdapter.notifyDataSetChanged();
            providerAlert.show();
            // Checks the selected row and scrolls it 80 pixels below the top of the list.
            if (selectedProvider >= 0) {
                providerListView.setItemChecked(selectedProvider, true);
                providerListView.setSelectionFromTop(selectedProvider, 80);           
            } else {
                providerListView.clearChoices();
                // This handles the case where the list shown does not contain the selected provider.
                providerListView.setSelectionFromTop(0, 0);
            }
        }
    }
    /**
     * Rebuilds providerList in place in three steps. First every center gets an empty list, then
     * each provider is added under the centers of its departments, then empty centers are dropped
     * and each list is sorted. Returns the flat row of the provider matching serID at centerID,
     * counting one header row per center, or -1.
     */
    private int extractData(TreeMap<WPCategory, ArrayList<WPProvider>> providerList) {
        providerList.clear();

        ArrayList<WPDepartment> depList = info.providersInfo.getDepartments().getItems();


        // Lookup map from center ID to center.
        HashMap<String, WPCategory> centerLookup = new HashMap<String, WPCategory>();
        initCenters( centerLookup, providerList);
        handleProviders( depList, centerLookup, providerList);
        return handleFilledCenters( providerList );
    }

    /**
     * Keys every center in both maps, so handleProviders can turn a department's center id into
     * the TreeMap key.
     */
    private void initCenters(HashMap<String, WPCategory> centers, TreeMap<WPCategory, ArrayList<WPProvider>> providers) {
        for(WPCategory c: info.providersInfo.getCenters().getItems()) {
            // Create a map of  all centers to arrays of providers for all departments at that center.
            providers.put(c, new ArrayList<WPProvider>());
            centers.put(c.getIdText(), c);
        }
    }

    /**
     * Example: centers with 3 and 2 providers, with the selected provider second in the second
     * center. The first center adds 3+1 = 4 and the second adds 1+1 = 2, giving row 6, where rows
     * 0 and 4 are headers.
     */
    private int handleFilledCenters(TreeMap<WPCategory, ArrayList<WPProvider>> providers) {
        // After the providerList has been filled out.
        ArrayList<WPCategory> removeList = new ArrayList<WPCategory>();
        boolean positionCounterSet = false;
        int positionCounter = 0;
        // Empty centers are collected and removed after the loop, since removing from a TreeMap
        // while iterating its key set throws ConcurrentModificationException.
        for(WPCategory key: providers.keySet()) {
            if(providers.get(key).size() == 0) {
                //we don't want empty lists
                removeList.add(key);
            }
            else {
                // Each list is sorted before counting, so positions follow the order the dialog
                // shows, since the dialog adapters wrap these same lists.
                Collections.sort( providers.get(key));
                if(centerID.equals( key.getIdText())) {
                    final ArrayList<WPProvider> list = providers.get(key);
                    int i = 0;
                    for (WPProvider p : list) {
                        if(serID.equals( p.getId())) {
                            positionCounter += i + 1;
                            positionCounterSet = true;
                            break;
                        }
                        i++;
                    }
                }
                // Centers before the match, and the matching center when the provider is not in
                // it, add their full size plus the header. Once the counter is set it stops
                // growing.
                if(positionCounterSet == false) {
                    positionCounter += providers.get(key).size() + 1;
                }
            }
        }
        for(WPCategory entry: removeList) {
            //Remove all empty lists from the map
            providers.remove(entry);
        }

        // When the selected provider is not at centerID, -1 tells onProviderLocation to clear the
        // check.
        if (positionCounterSet == false) {
            // Invalid array index that will prevent selection
            positionCounter = -1;
        }
        return positionCounter;
    }

    /**
     * Departments are found with indexOf on a probe WPDepartment built from the id, and ids
     * missing from the department list are skipped. Each provider is added once per center, even
     * with several departments there.
     */
    private void handleProviders(ArrayList<WPDepartment> depList, HashMap<String, WPCategory> centerLookup, TreeMap<WPCategory, ArrayList<WPProvider>> providerList) {
        for(WPProvider ser: info.providersInfo.getProviders().getItems()) {
            for(String id: ser.getDepartmentIds()) {
                final WPDepartment tempDep = new WPDepartment( id );
                final int index = depList.indexOf( tempDep );
                if(index >= 0) {
                    final WPDepartment department = depList.get(index);
                    WPCategory center = centerLookup.get(depList.get(index).getCenter().getIdText());
                    ArrayList<WPProvider> providersAtCenter = providerList.get(center);
                    // Skips centers that have no entry in providerList.
                    if (providersAtCenter != null) {
                        if (providersAtCenter.contains(ser) == false) {
                            // And lastly if the provider hasn't been added yet add him to the array of providers for the center the department the provider works in is at.
                            providersAtCenter.add(ser);
                        }
                    }
                }
            }
        }
    }

    /**
     * With the find button on, it saves the choice and opens SlotsViewActivity. It passes the
     * provider mapped to those of its department ids whose department is at centerID, along with
     * the allowed date range and the reason's numeric id. Otherwise it prompts the user to select
     * a provider.
     */
    public void onFindAvailableTimes( View v )
    {
        if( isFindButtonEnabled )
        {
            saveChoices();
            // A one-entry map from the provider id to department ids, presized to the provider's
            // department count.
            HashMap<String, ArrayList<String>> list = new HashMap<String, ArrayList<String>>(1);
            list.put(info.provider.getId(), new ArrayList<String>(info.provider.getDepartmentIds().size()));
            
            final ArrayList<WPDepartment> depList = info.providersInfo.getDepartments().getItems();
            // Get all departmentIDs for the selected center
            for(String depID: info.provider.getDepartmentIds()) {
                final WPDepartment dep = new WPDepartment( depID );
                final int indexOfDep = depList.indexOf( dep );
                // Department ids missing from the department list are skipped.
                if(indexOfDep < 0) {
                    continue;
                }
                WPDepartment matchedDep = depList.get( indexOfDep );
                if(centerID.equals( matchedDep.getCenter().getIdText() )) {
                    list.get( info.provider.getId()).add(depID);
                }
            }
            Intent intent = new Intent( this, SlotsViewActivity.class );
            intent.putExtra( "epic.mychart.scheduling.SlotsViewActivity.intent_extra_provider_ids", list );
            intent.putExtra( "epic.mychart.scheduling.SlotsViewActivity.intent_extra_start_date", info.visitInfo.getVisitType().getAllowedStartDate() );
            intent.putExtra( "epic.mychart.scheduling.SlotsViewActivity.intent_extra_end_date", info.visitInfo.getVisitType().getAllowedEndDate() );
            intent.putExtra( "epic.mychart.scheduling.SlotsViewActivity.intent_extra_reason_index", info.reasonsInfo.getReasonsForVisit().getItems().get( reasonIndex ).getNumericId() );

            startActivity( intent );
       }
        else{
            showMessageResId( R.string.locationandprovider_selectprovider );
        }
    }
    /**
     * Remembers the reason by id, so it is found again even if the list order changes. The
     * provider is remembered per reason index in the form centerID|providerID^ that selectProvider
     * parses. This requires a valid reasonIndex and a non-null info.provider.
     */
    private void saveChoices() {
        final WPCategory reason = info.list.get(reasonIndex);
        PreferenceStore.putString( PreferenceStore.getUserPrefix()+"Preference_Scheduling_Reason", reason.getIdText() );
        String prefix = PreferenceStore.getUserPrefix() + reasonIndex + "^";
        String providerID = info.provider.getId();

        // Format: 'centerID|providerID^'
        PreferenceStore.putString( prefix + "Preference_Scheduling_Provider", centerID + "|" + providerID+ "^");
    }
}
