package epic.mychart.medications;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.Session;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPUtil;

import java.util.ArrayList;

/**
 * A class that displays a list of patient medications and allows the user to view each medication's details.
 */
public class MedicationsActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {
    public static final String RELOAD_MEDICATIONS = "ReloadMedications";

    private WPList<Medication> list;
    private MedicationListAdapter adapter;
    private ArrayList<Medication> medicationList;
    private boolean isDataLoaded;
    private boolean isStateRestored;
    private boolean hasRefillableMedications;
    private boolean allowRxRefill;
    private View refillToolbar;
    private boolean isBillingAvailable;

    @Override
    public void onCreateInitialize(Bundle savedInstanceState) {
        super.onCreateInitialize(savedInstanceState);

        // Refill needs both the general refill allowance and the MEDSREFILL feature. This flag
        // also drives the list icons, toolbar and context menu.
        allowRxRefill = WPUtil.allowRxRefill() && WPUtil.isFeatureEnabled("MEDSREFILL");

        // This list is created once and handed to the adapter. useList refills it in place, so the
        // adapter keeps seeing the same object.
        medicationList = new ArrayList<>();

        isBillingAvailable = WPUtil.isFeatureAvailable2012(AuthenticateResponse.Available2012Features.Billing);
    }

    /**
     * Returns the layout of this activity.
     */
    @Override
    protected int layoutID()
    {
        return R.layout.medications;
    }

    /**
     * Loads the data of this activity asynchronously.
     */
    @Override
    public void doLoad()
    {
        WPAsyncTask<WPList<Medication>> listTask = new WPAsyncTask<>(this,
                new WPAsyncListener<WPList<Medication>>() {
                    public void onTaskCompleted(WPList<Medication> result) {
                        list = result;
                        isDataLoaded = true;
                        displayData();
                    }

                    public void onTaskFailed(WPCallInformation callInfo) {
                        handleFailedTask(callInfo, true);
                    }
                });

        // The service namespace follows billing availability.
        if (isBillingAvailable) {
            listTask.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        } else {
            listTask.setNamespace(WPAsyncTask.Namespace.MyChart_2010_Service);
        }

        // No progress dialog is shown. The loading view, set as the list's empty view, indicates
        // progress instead.
        listTask.setShowDialog(false);
        listTask.getList("medications", null, Medication.class, "Medication");
    }

    @Override
    protected void packInstanceState(Bundle outState) {
        // Do nothing with this for now
    }

    @Override
    protected void unpackInstanceState(Bundle inState) {
        // Do nothing with this for now
    }

    /**
     * Retains the current medication list across configuration changes.
     */
    @Override
    protected Object packNonConfigurationInstance(){
        // The retained list lets a configuration change skip reloading from the server.
        return list;
    }

    /**
     * Restores the retained medication list.
     */
    @Override
    protected boolean unpackNonConfigurationInstance(Object retained){
        // A null retained object leaves isStateRestored false, so the data is loaded again.
        list = (WPList<Medication>) retained;
        if(list != null){
            isStateRestored = true;
        }

        return isStateRestored;
    }

    /**
     * Prepare the basic layout for the activity before the data is loaded.
     */
    @Override
    protected void setupBasicLayout() {

        // Set the title
        TextView title = (TextView)findViewById(R.id.TitleBar_Title);
        title.setText(CustomStrings.get(CustomStrings.StringType.MedicationsTitle, getString(R.string.medications_title)));

        adapter = new MedicationListAdapter(this, medicationList, allowRxRefill);

        ListView listView = (ListView) findViewById(R.id.Medications_MedicationHeadersList);
        // The loading view shows while the list has no items. useList hides it explicitly when the
        // result turns out empty.
        listView.setEmptyView(findViewById(R.id.Medications_Loading));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        // Register for a contextual menu on a long press
        registerForContextMenu(listView);

        // Check if the patient is admitted and disable the button if they are
        if (allowRxRefill) {
            ImageButton startRefillButton = (ImageButton) findViewById(R.id.Medications_RefillButton);

            AuthenticateResponse patient = WPUtil.getCurrentPatient();
            // Admitted patients see the message and cannot start a refill from the button.
            if (patient != null && patient.isAdmitted()) {
                TextView message = (TextView) findViewById(R.id.Medications_RefillMessage);
                message.setText(CustomStrings.get(CustomStrings.StringType.RxRefillErrorAdmitted, getString(R.string.medications_refillMessageAdmitted)));
                message.setVisibility(View.VISIBLE);
                startRefillButton.setEnabled(false);
            }
        }

        refillToolbar = findViewById(R.id.Medications_Toolbar);
    }

    /**
     * Use the loaded data to display information in the activity
     */
    @Override
    protected void displayData()
    {
        useList();
    }

    /**
     * Gets whether the data has been shown to the user.
     */
    @Override
    protected boolean isDataDisplayed() {
        return false;
    }

    /**
     * Gets whether data is ready to be displayed to the user.
     */
    @Override
    protected boolean isDataReady() {
        return isStateRestored || isDataLoaded;
    }

    /**
     * Updates the page to use medication list.
     */
    private void useList()
    {
        // The list is refilled in place rather than replaced, because the adapter holds this
        // reference.
        medicationList.clear();
        medicationList.addAll(list.getObjectList());

        // An empty result shows the empty view and hides the loading view, the list and the refill
        // toolbar.
        if(medicationList.isEmpty()){
            findViewById(R.id.Medications_EmptyView).setVisibility(View.VISIBLE);
            findViewById(R.id.Medications_Loading).setVisibility(View.GONE);
            findViewById(R.id.Medications_MedicationHeadersList).setVisibility(View.GONE);
            refillToolbar.setVisibility(View.GONE);
        } else {
            adapter.notifyDataSetChanged();

            // Show the refill toolbar and note whether any medication can be refilled.
            if (allowRxRefill) {
                refillToolbar.setVisibility(View.VISIBLE);

                // Stops at the first refillable medication. The flag decides whether
                // startRefillActivity opens the refill list or shows an alert.
                for (Medication medication : medicationList) {
                    if (medication.canRefill()) {
                        hasRefillableMedications = true;
                        break;
                    }
                }
            } else {
                refillToolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the Medications details screen based on which item was selected.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Medication medication = medicationList.get(position);

        startMedicationDetailActivity(medication);
    }

    /**
     * Starts the activity for viewing medication details.
     * @param medication
     */
    private void startMedicationDetailActivity(Medication medication)
    {
        // The full list goes through Session under "MedicationsList", and only the chosen
        // medication goes in the intent. onBackPressed removes the entry.
        Session.add("MedicationsList", medicationList);
        Intent intent = new Intent(this, MedicationBodyActivity.class);
        intent.putExtra("Medication", medication);
        startActivity(intent);
    }

    /**
     * Starts the activity for refilling medications.
     * @param medication
     */
    private void startMedicationRefillActivity(Medication medication)
    {
        Session.add("MedicationsList", medicationList);
        Intent intent = new Intent(this, MedRefillListActivity.class);
        // A null medication means nothing is preselected; the toolbar button uses this path.
        if(medication != null) {
            intent.putExtra("SelectMedication", medication);
        }
        startActivity(intent);
    }

    /**
     * Starts either the list of refillable medications or an error message if there are none.
     * This method is called from the refill button's onclick in the layout.
     * @param v
     */
    public void startRefillActivity(View v) {
        // Until data has loaded, this flag is false, so tapping the button before loading shows
        // the empty-list alert.
        if (hasRefillableMedications) {
            startMedicationRefillActivity(null);
        } else {
            displayOkAlert(R.string.medicationrefill_listEmpty);
        }
    }

    /**
     * Creates the contextual menu for the given view when the user long presses it.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.medications, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position indexes medicationList directly, the same list the adapter displays.
        Medication medication = medicationList.get(info.position);

        // Shows "request refill" under the same rule as the refill icon in the list, except that a
        // pending update does not hide it here.
        if (!allowRxRefill || !medication.canRefill()) {
            menu.removeItem(R.id.RequestRefill);
        }
    }

    /**
     * Handles the event when the user selects an item on a context menu.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean handled = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Medication medication = medicationList.get(info.position);

        switch (item.getItemId()) {
            case R.id.ShowDetails:
                startMedicationDetailActivity(medication);
                break;
            case R.id.RequestRefill:
                startMedicationRefillActivity(medication);
                break;
            default:
                // Menu items other than the two handled here go to the superclass.
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Handles the event when the user back button's is pressed.
     */
    @Override
    public void onBackPressed() {
        // Clears the list shared with the detail and refill screens when leaving this screen.
        Session.remove("MedicationsList");
        super.onBackPressed();
    }
}
