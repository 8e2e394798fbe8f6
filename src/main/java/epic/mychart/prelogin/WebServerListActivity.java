package epic.mychart.prelogin;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.PreLoginMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPNetwork;
import epic.mychart.utilities.WPString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Displays a list of available MyChart instances that users can add to their preferred instances.
 *  Offers a filter option that will filter results by the user's current location. */
public class WebServerListActivity extends PreLoginMyChartActivity implements LocationListener,
    DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher
{
    /**
     * 600,000 ms. A cached fix older than this is dropped in startLocation, and a fresh fix is
     * requested instead.
     */
    private static final long TEN_MINUTES = 1000 * 60 * 10;
    /**
     * 120,000 ms. This is the minimum time between requested updates, and also the window
     * isBetterLocation uses to call one fix newer or older than another.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;
    private static final String LOCATING_USER = null;

    private final ArrayList<WebServer> webservers = new ArrayList<>();
    private EditText filterBox;
    private ExpandableListView expandableView;
    private ListView filteredView;
    private WebServerListAdapter filteredAdapter;
    private WebServerExpandableListAdapter expandableAdapter;
    private LocationManager locationManager;
    private boolean locatingUser;
    private boolean dataLoaded;
    private boolean nonConfigStateRestored;
    private Location currentLocation;
    private String locationProvider;
    private boolean dataDisplayed;
    /**
     * Set from the menu so a geocoded filter may overwrite text already in the search box. It is
     * cleared once a geocode result has been handled.
     */
    protected boolean didAskForFiltering;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set our default result code to cancel ("back" button)
        Intent result = new Intent();
        // Pressing back returns RESULT_CANCELED. selectItem replaces this with RESULT_OK and the
        // chosen server.
        setResult(RESULT_CANCELED, result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate only when the filter item is absent, so a repeated call on an already populated
        // menu adds no duplicate entries.
        if (menu.findItem(R.id.WebserverList_FilterByLocation) == null)
        {
            getMenuInflater().inflate(R.menu.webserverlist, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.WebserverList_FilterByLocation:
            // Marks this as an explicit request, letting the location result replace whatever the
            // user typed.
            didAskForFiltering = true;
            startLocation();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doLoad()
    {
        // Location is requested before the list loads, so a fix may already be present when
        // displayData runs.
        startLocation();
        loadServerList();
    }

    private boolean isTooOld(final Location location)
    {
        // A null fix counts as too old. Example: a fix 11 minutes old gives 660,000 > 600,000, so
        // it is discarded.
        return location == null || System.currentTimeMillis() - location.getTime() > TEN_MINUTES;
    }

    /** Returns the LocationManager provider to use. */
    private String getProvider()
    {
        // Initialize a Criteria to choose the app's LocationProvider (low power usage is sufficient)
        Criteria accuracy = new Criteria();
        // Coarse, low-power and cost-free is enough, because the fix is only turned into a state
        // or country name.
        accuracy.setPowerRequirement(Criteria.POWER_LOW);
        accuracy.setCostAllowed(false);
        accuracy.setAccuracy(Criteria.ACCURACY_COARSE);
        accuracy.setSpeedRequired(false);
        accuracy.setAltitudeRequired(false);
        accuracy.setBearingRequired(false);

        // With enabledOnly true, the result is null or blank when no matching provider is switched
        // on.
        String provider = locationManager.getBestProvider(accuracy, true);
        if (WPString.isNullOrWhiteSpace(provider))
        {
            // This query ignores the enabled state, so a result here means a provider exists but
            // is off, and the user is offered the settings screen.
            String bestGuess = locationManager.getBestProvider(accuracy, false);
            if (!WPString.isNullOrWhiteSpace(bestGuess)) // a provider exists but is disabled
            {
                showProviderAlert(bestGuess);
            }
        }

        return provider;
    }

    /** Shows an alert asking if the user wants to setup a location provider */
    private void showProviderAlert(final String bestGuess)
    {
        // Both buttons route to this activity's onClick. Yes opens location settings; No cancels
        // locating.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(getString(R.string.webserver_locationprovider, bestGuess));
        builder.setPositiveButton(R.string.generic_yes, this);
        builder.setNegativeButton(R.string.generic_no, this);
        builder.create().show();
    }

    /** Determines whether a new location fix is better than the current one. */
    private boolean isBetterLocation(Location location) {
        if (currentLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer fix from the same provider is still accepted if it is up to 200 m less accurate
        // than the current one.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        return isMoreAccurate ||
                isNewer && !isLessAccurate ||
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String providerA, String providerB) {
        // Null-safe comparison; two null providers count as the same.
        return providerA == null ? providerB == null : providerA.equals(providerB);
    }

    @Override
    protected void packInstanceState(Bundle state)
    {
        // Only the locating flag goes into the bundle; the server list survives through the
        // non-configuration instance.
        state.putBoolean(LOCATING_USER, locatingUser);
    }

    @Override
    protected void unpackInstanceState(Bundle state)
    {
        locatingUser = state.getBoolean(LOCATING_USER, false);
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        // An empty list is passed on as null, so the restored activity reports no data and loads
        // the list again.
        return webservers.size() == 0 ? null : webservers;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object state)
    {
        if (state != null)
        {
            webservers.clear();
            // Copies the retained servers into this activity's own list and marks the data ready,
            // so no network load is needed.
            webservers.addAll((Collection<WebServer>) state);
            nonConfigStateRestored = true;
        }

        return nonConfigStateRestored;
    }

    @Override
    protected void setupBasicLayout()
    {
        setContentView(R.layout.webservers);
        filterBox = (EditText) findViewById(R.id.WebServers_SearchBox);
        filteredView = (ListView) findViewById(R.id.WebServers_ServerList);
        expandableView = (ExpandableListView) findViewById(R.id.WebServers_SectionedList);

        // The adapter gets a copy, so filtering clears and refills that copy and never the
        // activity's list. loadServerList later replaces the adapter's backing list.
        filteredAdapter = new WebServerListAdapter(this, new ArrayList<WebServer>(webservers), true, null);

        setupSearchBar();
    }

    @Override
    protected void displayData()
    {
        setupListViews();
        // onLocationChanged filters only once data is displayed, so a fix that arrived earlier is
        // applied here.
        if (currentLocation != null) // got the location before we loaded the webserver list
        {
            filterByLocation();
        }
        else if (locatingUser)
        {
            // still locating the user; show the loading dialog
            showDialog(getString(R.string.webserver_findinglocation), this, true, this);
        }

        dataDisplayed = true;
    }

    /** Filter using the user's location */
    private void filterByLocation()
    {
        // One usable fix is enough: locating stops and no further updates are received.
        locatingUser = false;
        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }

        if (currentLocation != null)
        {
            AsyncTask<Location, Void, Address> geocoder = new AsyncTask<Location, Void, Address>()
            {
                @Override
                protected Address doInBackground(Location... locations)
                {
                    Address addressResult = null;
                    try
                    {
                        Location location = locations[0];
                        Geocoder geo = new Geocoder(WebServerListActivity.this, Locale.getDefault());
                        // Only one result is requested. An empty list makes get(0) throw; the
                        // exception is caught and leaves the result null, which shows the
                        // no-location toast.
                        List<Address> address = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        addressResult = address.get(0);
                    }
                    catch (Exception ex)
                    {
                        // do nothing, shouldn't be a problem
                    }

                    return addressResult;
                }

                @Override
                protected void onPostExecute(Address result)
                {
                    // Text the user has typed is kept unless filtering was requested from the
                    // menu.
                    if (WPString.isNullOrWhiteSpace(filterBox.getText().toString()) || didAskForFiltering)
                    {
                        if (result != null)
                        {
                            String filterValue;
                            // For the US the state (admin area) is used, matching the state names
                            // servers list as locations; elsewhere the country name is used.
                            if ("US".equals(result.getCountryCode()))
                            {
                                filterValue = result.getAdminArea();
                            }
                            else
                            {
                                filterValue = result.getCountryName();
                            }

                            filterBox.setText(filterValue);
                            // Selecting the whole text lets the user's next keystroke replace it.
                            filterBox.setSelection(0, filterBox.getText().length());
                        }
                        else
                        {
                            Toast.makeText(WebServerListActivity.this, R.string.webserver_nolocation, Toast.LENGTH_LONG).show();
                        }

                        didAskForFiltering = false;
                    }
                    // Dismissed on every path, which ends the finding-location dialog.
                    dismissDialog();
                }
            };
            // The geocoder lookup runs off the UI thread; onPostExecute runs back on it and
            // touches the views.
            geocoder.execute(currentLocation);
        }
        else
        {
            dismissDialog();
        }
    }

    /** Starts listening for the user's location */
    private void startLocation()
    {
        try
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider's cached fix is checked here, not the provider chosen by
            // getProvider.
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (isTooOld(currentLocation))
            {
                currentLocation = null;
                locationProvider = getProvider();

                // The network provider is used only when the device is connected; other providers
                // are used regardless of connectivity.
                if (!WPString.isNullOrWhiteSpace(locationProvider) &&
                        (!locationProvider.equals(LocationManager.NETWORK_PROVIDER) ||
                        WPNetwork.isConnectedToNetwork(this)))
                {
                    // At most one update every two minutes, with no minimum distance.
                    locationManager.requestLocationUpdates(locationProvider , TWO_MINUTES, 0, this);

                    // Before the list is shown, displayData opens this dialog itself when
                    // locatingUser is set.
                    if(dataDisplayed)
                    {
                        showDialog(getString(R.string.webserver_findinglocation), this, true, this);
                    }
                    locatingUser = true;
                }
                else // no providers available
                {
                    Toast.makeText(this, R.string.webserver_nolocation, Toast.LENGTH_LONG).show();
                    // A null manager means cancelLocation and filterByLocation have no listener to
                    // remove.
                    locationManager = null;
                }
            }
            else // last location isn't too old, so use it
            {
                if (dataDisplayed)
                {
                    // A fresh cached fix is applied now if the list is showing. Otherwise
                    // currentLocation stays set and displayData applies it.
                    filterByLocation();
                }
                else
                {
                    // just clear the location manager; we don't need to listen for updates
                    locationManager = null;
                }
            }
        }
        catch (Exception ex)
        {
            // do nothing; continue showing the webserver list w/o the loading dialog
        }
    }

    @Override
    protected void onDestroy()
    {
        cancelLocation();
        super.onDestroy();
    }

    /** Stops listening for the user's location */
    private void cancelLocation()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(this);
        }

        currentLocation = null;
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return dataDisplayed;
    }

    @Override
    protected boolean isDataReady()
    {
        // The data is ready when it was retained across a configuration change or loaded from the
        // network.
        return nonConfigStateRestored || dataLoaded;
    }

    private void loadServerList()
    {
        WPAsyncTask<WPList<WebServer>> asyncTask = new WPAsyncTask<>(this, new WPAsyncListener<WPList<WebServer>>()
        {
            @Override
            public void onTaskCompleted(WPList<WebServer> result)
            {
                // Order matters. The activity list and the adapter's backing list are filled
                // first, then the current filter text is reapplied, and only then are the views
                // built.
                webservers.clear();
                webservers.addAll(result.getObjectList());
                filteredAdapter.refreshBackingList(result.getObjectList());
                // Reapplies any text typed while the list was loading.
                filterOnString(filterBox.getText().toString());
                displayData();
                dataLoaded = true;
            }

            @Override
            public void onTaskFailed(WPCallInformation information)
            {
                handleFailedTask(information, true);
            }
        });
        asyncTask.setShowDialog(false);
        asyncTask.getPhoneBook(); // we need to get all instances at this point.
    }

    private void setupListViews()
    {
        // Servers are grouped by each of their locations, so a server with several locations
        // appears in several groups.
        HashMap<String, ArrayList<WebServer>> groupsMap = new HashMap<>();

        for (WebServer ws : webservers)
        {
            String[] locations = ws.getLocationsArray();

            if (locations == null)
            {
                // Servers with no locations are grouped under "Other".
                locations = new String[]{ "Other" };
            }

            for (int x = 0; x < locations.length; x++)
            {
                if (!groupsMap.containsKey(locations[x]))
                {
                    groupsMap.put(locations[x], new ArrayList<WebServer>());
                }

                groupsMap.get(locations[x]).add(ws);
            }
        }

        findViewById(R.id.WebServers_Loading).setVisibility(View.GONE);
        expandableAdapter = new WebServerExpandableListAdapter(this, groupsMap);

        expandableView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id)
            {
                selectItem((WebServer) expandableAdapter.getChild(groupPosition, childPosition));
                return true;
            }
        });

        filteredView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {
                selectItem(filteredAdapter.getItem(pos));
            }
        });

        // Each list gets its own footer view; only one list is visible at a time.
        View footer = getLayoutInflater().inflate(R.layout.providernotfound, expandableView, false);
        expandableView.addFooterView(footer);
        View filteredFooter = getLayoutInflater().inflate(R.layout.providernotfound, filteredView, false);
        filteredView.addFooterView(filteredFooter);

        expandableView.setAdapter(expandableAdapter);
        filteredView.setAdapter(filteredAdapter);
    }

    private void setupSearchBar()
    {
        filterBox.addTextChangedListener(this);
    }

    /** Applies the specified filter to the WebServerListAdapter. If the filter is null or whitespace,
     * calls filterOff(); otherwise calls filterOn() when the filtering is complete. */
    private void filterOnString(String filter)
    {
        // filter the list
        if (WPString.isNullOrWhiteSpace(filter))
        {
            filterOff();
        }
        else
        {
            filteredAdapter.getFilter().filter(filter, new Filter.FilterListener()
            {
                @Override
                public void onFilterComplete(int count)
                {
                    filterOn();
                }
            });
        }
    }

    /** Turns off the filtered adapter */
    private void filterOff()
    {
        filteredView.setVisibility(View.GONE);
        expandableView.setVisibility(View.VISIBLE);
    }

    /** Turns on the filtered adapter */
    private void filterOn()
    {
        expandableView.setVisibility(View.GONE);
        filteredView.setVisibility(View.VISIBLE);
    }

    /** Adds the selected webserver to the preferred providers list and returns to the
     *  PreferredProvidersActivity */
    private void selectItem(WebServer ws)
    {
        // The server is added to the preferred list before the result is returned, so it is kept
        // even though this activity finishes.
        PreLoginUtil.addWebServerToPreferred(ws);

        // handle the add result.
        Intent addResult = new Intent();
        addResult.putExtra("epic.mychart.prelogin.PreferredProvidersActivity.Extra_addorgid", ws);
        setResult(RESULT_OK, addResult);
        finish();     	
    }

    /** Takes the user to the "Tell Us" activity to add their provider */
    public void tellUsClicked(View v)
    {
        Intent intent = new Intent(this, TellUsActivity.class);
        startActivity(intent);
    }

    /** Clears the filterBox and calls filterOff() */
    public void clearFilter(View v)
    {
        // Setting empty text triggers onTextChanged, which switches back to the grouped list.
        filterBox.setText("");
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if (isBetterLocation(location))
        {
            currentLocation = location;
            if (dataDisplayed)
            {
                filterByLocation();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Only the provider in use matters; disabling any other provider is ignored.
        if (provider.equals(locationProvider))
        {
            Toast.makeText(this, R.string.webserver_nolocation, Toast.LENGTH_LONG).show();
            cancelLocation();
            dismissDialog();
        }
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // we already found another provider, so ignore it. We will dismiss the location prompt if
        // we receive the location we just enabled.
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras){ }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        cancelLocation();
        dismissDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: // user exiting our app to attempt the location change
            // The settings screen is opened as a new task. If no activity handles it, an alert is
            // shown instead.
            final Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                startActivity(settingsIntent);
            }
            catch(ActivityNotFoundException ex)
            {
                displayOkAlert(R.string.webserver_nosettings);
            }

            dialog.dismiss();
            break;
        case DialogInterface.BUTTON_NEGATIVE:
            cancelLocation();
            dialog.dismiss();
            break;
        // The neutral button ends the location search the same way cancelling the dialog does.
        case DialogInterface.BUTTON_NEUTRAL: // dialog is done
            cancelLocation();
            dismissDialog();
        }
    }

    @Override
    public void afterTextChanged(Editable s){ }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Every text change refilters the list, including changes made by code such as the
        // geocoded filter or clearFilter.
        filterOnString(s.toString());
    }
}
