package epic.mychart.appointments;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.customobjects.WPList;
import epic.mychart.customviews.NoDefaultDropdown;
import epic.mychart.general.CustomStrings;
import epic.mychart.general.WPLog;
import epic.mychart.messages.ToastingLengthFilter;
import epic.mychart.utilities.Storage;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUI;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXMLSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This Activity is used to allow the user to request the cancellation of an appointment.
 * It requires that an Appointment object be passed to the activity as an extra.
 */
public class CancelAppointmentActivity extends TitledMyChartActivity
{
    // ***************************************
    // Variables
    // ***************************************

    private static final String PARCEL_SELECTEDREASON = "PARCEL_SELECTEDREASON";
    private static final int MAX_COMMENT_LENGTH = 1000;

    // Mode
    private boolean isDirect;
    // Attributes
    private NoDefaultDropdown reasonsDropDown;
    private EditText txtComments;
    private Button cancelButton;
    private List<CancelReason> reasons;
    private int selectedReason = -1;
    // Temporary
    private LinkedAppointments cancellationDetails;
    private Appointment appointmentDetails;
    private boolean isInstanceStateRestored;
    private boolean isNonConfigStateRestored;
    private boolean isDataLoaded;
    private boolean isDataDisplayed;
    ArrayList<String> cancelledDats;


    // ***************************************
    // Lifecycle Methods
    // ***************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Computed before super.onCreate. setupLayout, doLoad, displayData and isDataReady all
        // branch on it, so it must be final before any of them run. Direct mode needs both the
        // APPTDIRCANCEL feature and a true isDirCancel extra, and getExtras() must be non-null.
        isDirect = WPUtil.isFeatureEnabled("APPTDIRCANCEL") && getIntent().getExtras().getBoolean("isDirCancel");//Simple check for direct cancellation
        super.onCreate(savedInstanceState);

        //If appointment cancellation is not enabled at all, then finish() the Activity.
        if(!WPUtil.isFeatureEnabled("APPTCANCEL") && !WPUtil.isFeatureEnabled("APPTDIRCANCEL"))
            finish();
        else
        {
            //Parse out the appointment details from the intent's extras.
            appointmentDetails = (Appointment)getIntent().getExtras().getParcelable("appointment");
            // Defaults the result to RESULT_CANCELED, so leaving by back or after a failure
            // reports no cancellation. Only finalizeCancellation replaces it.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);//Return a non-ok code
        }
    }

    /**
     * When the yes button is clicked, commit the cancellation
     */
    @Override
    protected void yesClicked() {
        // Runs only after the user confirms the yes/no alert shown by tryCancellation.
        doCancelTask();
    }

    @Override
    protected int layoutID()
    {
        return R.layout.cancelappointment;
    }

    // ***************************************
    // WPActivity Overrides
    // ***************************************

    /**
     * Override onKeyDown to capture when the back button is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the back button is pressed, log "did not cancel".
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Logged for either mode. Default handling then finishes with the RESULT_CANCELED set
            // in onCreate.
            WPUtil.audit(new WPLog(WPLog.WPLogType.AppointmentDirCancel, WPLog.CommandActionType.Put, "did not cancel"));
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the Appointment's cancellation details
     */
    @Override
    public void doLoad()
    {
        // Request mode has nothing to fetch. Its readiness depends only on restored instance
        // state.
        if(isDirect)
            loadCancellationDetails();
    }
	
	/**
	* Saves instance state for UI elements that are children of this activity.
	*/
   @Override
   protected void packInstanceState(Bundle savedInstanceState) {
       // Save self
       savedInstanceState.putInt(PARCEL_SELECTEDREASON, reasonsDropDown != null ? reasonsDropDown.getSelected() : -1);
   }
	
	/**
	* Loads instance state for UI elements that are children of this activity.
	*/
   @Override
   protected void unpackInstanceState(Bundle savedInstanceState) {
       // Load self
       selectedReason = savedInstanceState.getInt(PARCEL_SELECTEDREASON);

       // Mark state as restored
       isInstanceStateRestored = true;
   }
	
	/**
	* Saves non-config state for UI elements that are children of this activity.
	* @return the cancellation details
	*/
   @Override
   protected Object packNonConfigurationInstance() {
        //Save the linkedAppts
        return cancellationDetails;
   }
	
	/**
	* Loads non-config state for UI elements that are children of this activity.
	* @param NonConfigurationInstance
	* @return success
	*/
   @Override
   protected boolean unpackNonConfigurationInstance(Object NonConfigurationInstance) {

       // Null means no cancellationDetails were retained, so the flag stays false and isDataReady
       // falls back to isDataLoaded.
       if (NonConfigurationInstance != null)
       {
           //Load the appointments...NonConfigurationInstance should 
           //always be a LinkedAppointments object passed in
           //from packNonConfigurationInstance
           cancellationDetails = (LinkedAppointments)NonConfigurationInstance;

           isNonConfigStateRestored = true;
       }

       // Return whether or not state was restored
       return isNonConfigStateRestored;
   }

    // ***************************************
    // ActivityHelper Overrides
    // ***************************************

    /**
     * Extract reference to views, then setup the basic layout.
     */
    @Override
    protected void setupBasicLayout()
    {
        // Get list of UI elements that we need to interact with
        reasonsDropDown = new NoDefaultDropdown((Button)findViewById(R.id.CancelAppt_Reasons), R.string.cancelappt_selectcancelreason);
        txtComments = (EditText)findViewById(R.id.CancelAppt_MessageBody);
        txtComments.addTextChangedListener(this);
        cancelButton = (Button)findViewById(R.id.CancelAppt_CancelButton);

        // Perform layout
        setupLayout();
        setupListeners();
    }


    // ***************************************
    // DialogHelper Overrides
    // ***************************************

    /**
     * Displays the cancellation details and restores the selected reason
     */
    @Override
    protected void displayData()
    {
        if(isDirect)
            setupDirectCancellationLayout();

        // Runs after setupDirectCancellationLayout has called setItems, so the restored index has
        // items to select. selectedReason stays -1 (no choice) unless instance state was restored.
        reasonsDropDown.setSelected(selectedReason);

        isDataDisplayed = true;
    }

    /**
     * Returns true if the data is displayed
     */
    @Override
    protected boolean isDataDisplayed()
    {
        return isDataDisplayed;
    }

    /**
     * Checks whether or not the data
     * is ready for display on the layout.
     *
     * @return boolean value indicating data has been loaded.
     */
    @Override
    protected boolean isDataReady()
    {
        // Direct mode is ready after a fresh load, or after both restore paths (the reason index
        // and the retained cancellationDetails) have run. Request mode loads nothing, so restored
        // instance state alone is enough.
        return (isDirect && ((isNonConfigStateRestored && isInstanceStateRestored) || isDataLoaded)) ||
               (!isDirect && isInstanceStateRestored);
    }

    /**
     * Constructs an XML string to send to MyChart
     * @param reason The ID of a cancel reason
     * @param comments The text to send as comments
     * @return An XML string or Empty if something went wrong
     */
    private String buildCancelXml(String reason, String comments) {
        try {
            WPXMLSerializer serializer = new WPXMLSerializer(WPAsyncTask.Namespace.MyChart_2010_Service);
            // Rebuilt on every call and later returned by finalizeCancellation. The appointment
            // being viewed is always first, and linked DATs are appended only in direct mode.
            cancelledDats = new ArrayList<>();
            cancelledDats.add(appointmentDetails.getDat());
            // In direct mode cancellationDetails must already be loaded or restored here. Request
            // mode never reads it.
            if (isDirect && cancellationDetails.getLinkedAppointments() != null && cancellationDetails.getLinkedAppointments().containsListObjects()) {//If this is a direct cancellation, retrieve linked appointments
                for (Appointment thisAppt : cancellationDetails.getLinkedAppointments().getObjectList())
                    cancelledDats.add(thisAppt.getDat());
            }

            // Body shape: CancelAppointment > Appointments > one AppointmentToRequestCancel per
            // DAT, then Reason and Comment. For example, one appointment with two linked ones
            // gives three AppointmentToRequestCancel entries.
            serializer.startDocument();
            serializer.startTag("CancelAppointment");
            serializer.startTag("Appointments");
            for (String thisDat : cancelledDats) {
                serializer.startTag("AppointmentToRequestCancel");
                serializer.writeTag("Dat", thisDat);
                serializer.endTag("AppointmentToRequestCancel");
            }
            serializer.endTag("Appointments");
            serializer.writeTag("Reason", reason);
            serializer.writeTag("Comment", comments);
            serializer.endTag("CancelAppointment");
            serializer.endDocument();

            return serializer.toString();
        } catch (Exception e) {
            WPCallInformation info = new WPCallInformation();
            info.setException(e);
            // On any serializer failure the error goes to handleFailedTask and the method returns
            // an empty string instead of throwing.
            handleFailedTask(info, false);
            return "";
        }
    }

    // ***************************************
    // Private Methods
    // ***************************************

    /**
     * Sets up the layout for the activity with empty content. Details of a direct cancellation
     * are filled in asynchronously via setupDirectCancellationLayout()
     */
    @SuppressWarnings("deprecation")
    private void setupLayout()
    {
        // Set Titles
        ((TextView)findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.AppointmentsTitle, getString(R.string.appointments_title)));
        ((TextView)findViewById(R.id.CancelAppt_ApptTitle)).setText(appointmentDetails.getVisitType());
        ((TextView)findViewById(R.id.CancelAppt_ProviderName)).setText(appointmentDetails.getProvider().getName());

        // Prepare the datetime string of the appointment being cancelled
        String dateAndTime = String.format(getString(R.string.cancelappt_canceldatetime),
                WPDate.DateToString(this, appointmentDetails.getDate(),  WPDate.DateFormatType.FULL),
                WPDate.DateToString(this, appointmentDetails.getDate(), WPDate.DateFormatType.TIME));
        ((TextView)findViewById(R.id.CancelAppt_DateTime)).setText(dateAndTime);

        // Prepare the signature
        String signature = Storage.getUserSettingString("Preference_Signature");
        // The signature is prefilled after two line breaks so the user's text goes above it. This
        // is done only when a signature is stored.
        if (signature.length() > 0) txtComments.setText("\n\n" + signature);

        // Set limits on the text lengths
        txtComments.setFilters(new InputFilter[]{
                new ToastingLengthFilter(this, MAX_COMMENT_LENGTH,
                        String.format(getString(R.string.cancelappt_commentlengthwarning), MAX_COMMENT_LENGTH))});

        // If we aren't asynchronously loading info, don't require a dropdown update to enable the cancel button.
        if(!isDirect)
        {
            // Request mode has no reasons to choose, so the button is enabled and comments are
            // shown at once.
            setCancelButtonEnabled(true);
            txtComments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the empty layout with the necessary content for a direct cancellation
     */
    @SuppressWarnings("unchecked")
    private void setupDirectCancellationLayout()
    {
        // Show the comments field if comments are allowed.
        if(cancellationDetails.allowComments())
        {
            // Comments stay hidden in direct mode unless allowed. doCancelTask also blanks them
            // when not allowed.
            txtComments.setVisibility(View.VISIBLE);
        }

        // If a reason isn't required, then enable the cancel button.
        if(!cancellationDetails.isCancelReasonRequired())
        {
            setCancelButtonEnabled(true);
        }
        // Otherwise (it is required), then re-adjust the cancellation string.
        else
        {
            // Replaces the default hint given to the NoDefaultDropdown constructor. The button
            // stays disabled until a reason is picked.
            reasonsDropDown.getButton().setText(R.string.cancelappt_selectcancelreasonrequired);
            setCancelButtonEnabled(false);
        }

        // If this appointment has linked appointments, set them up and display them
        setupLinkedAppointmentList();

        // Set up the reasons dropdown if any reasons were returned;
        // selecting a reason enables the cancel button.
        if(cancellationDetails.getCancelReasons() != null)
        {
            // Bind the reasons list to the values list
            reasons = (List<CancelReason>)cancellationDetails.getCancelReasons().getObjectList();

            // Set up the CancelReason objects to strings to be used in the dropdown
            if (reasons.size() > 0) {
                // If the first item is empty, remove it
                if (reasons.get(0).getName().length() == 0) reasons.remove(0);

                // Translate each CancelReason to a string for setItems()
                List<String> reasonDescs = new ArrayList<>(cancellationDetails.getCancelReasons().getObjectList().size());
                // Built from reasons after the blank first entry is removed, so a dropdown index
                // maps directly to reasons.get(index) in doCancelTask.
                for (CancelReason reason : reasons) {
                    reasonDescs.add(reason.getName());
                }
                reasonsDropDown.setItems(reasonDescs);

                reasonsDropDown.getButton().setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        reasonsDropDown.onClick(CancelAppointmentActivity.this, v);
                    }
                });

                // Enable the button upon selection
                reasonsDropDown.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Replaces the listener set in setupListeners. Picking any reason enables
                        // the cancel button.
                        setCancelButtonEnabled(true);
                    }
                });

                // Show the button
                reasonsDropDown.getButton().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the Linked Appointments list, if it is appropriate to display them. (the list is not empty)
     */
	@SuppressWarnings({ "unchecked", "serial" })
    private void setupLinkedAppointmentList()
    {
        // If we have linked appointments, display them.
        WPList<Appointment> linkedAppointments = cancellationDetails.getLinkedAppointments();
        // A null or empty list leaves the linked-appointments view as the layout defines it.
        if(linkedAppointments != null && linkedAppointments.containsListObjects())
        {
            // Get the setup variables
            ArrayList<Appointment> appointments = (ArrayList<Appointment>)linkedAppointments.getObjectList();
            ArrayList<HashMap<String, String>> headers = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> mainGroup = new HashMap<String, String>();
            ArrayList<ArrayList<HashMap<String, Appointment>>> childData = new ArrayList<ArrayList<HashMap<String, Appointment>>>();
            ArrayList<HashMap<String, Appointment>> mainGroupData = new ArrayList<HashMap<String, Appointment>>();

            // The header shows the count. For example, three linked appointments pass 3 to the
            // format string.
            mainGroup.put("name", String.format(getResources().getString(R.string.cancelappt_linkedapptsbtn), Integer.valueOf(appointments.size())));
            headers.add(mainGroup);

            // One child list per group. With a single group, every linked appointment goes under
            // index 0.
            childData.add(mainGroupData);

            // Initialize each child
            for(int i = 0; i < appointments.size(); i++)
            {
                HashMap<String, Appointment> tmpMap = new HashMap<String, Appointment>();
                tmpMap.put("name", appointments.get(i));
                mainGroupData.add(tmpMap);
            }

            // Bind the expandablelistview to the headers and data
            ExpandableListView linkedApptsView = (ExpandableListView) findViewById(R.id.CancelAppt_LinkedAppts);

            // The only group maps "name" to ListItem_Text. Child values are Appointment objects,
            // not strings, so the child layout and mappings are left empty. getChildView and
            // newChildView draw the children instead.
            linkedApptsView.setAdapter(new SimpleExpandableListAdapter(this, headers, R.layout.listitemgroup, new String[]{"name"},
                    new int[]{R.id.ListItem_Text}, childData, 0, null, new int[]{})
            {
                // Specialize the child view to be a linked appointment view.
                @Override
                public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
                {
                    // Get the generic expandable list view and UI elements;
                    View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                    TextView titleView = (TextView)v.findViewById(R.id.ListItem_Title);
                    TextView subTitle = (TextView)v.findViewById(R.id.ListItem_SubTitle);
                    TextView date = (TextView)v.findViewById(R.id.ListItem_Date);

                    // Get the appointment and set the string values to the UI elements
                    Appointment thisAppointment = (Appointment)((HashMap<String, Appointment>) getChild(groupPosition, childPosition)).get("name");
                    // Visibility and text are set on every bind because convertView may be a
                    // reused row.
                    titleView.setVisibility(View.VISIBLE);
                    subTitle.setVisibility(View.VISIBLE);
                    date.setVisibility(View.VISIBLE);
                    titleView.setText(thisAppointment.getVisitType());
                    subTitle.setText(thisAppointment.getProvider().getName());
                    date.setText(WPDate.DateToString(v.getContext(), thisAppointment.getDate(), WPDate.DateFormatType.RELATIVE));
                    v.setClickable(true);

                    return v;
                }

                // Set the appropriate XML child view
                @Override
                public View newChildView(boolean isLastChild, ViewGroup parent)
                {
                    // Inflated without a parent and not attached; the adapter adds it to the list.
                    return getLayoutInflater().inflate(R.layout.listitem, null, false);
                }
            });

            // Show the layout
            linkedApptsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables or disables the cancel button
     */
    private void setCancelButtonEnabled(boolean enabled) { WPUI.enableButton(cancelButton, enabled, R.drawable.btn_red_selector, R.drawable.btn_disabled); }

    /**
     * Sets up the listeners for the views on the layout
     */
    private void setupListeners()
    {
        // When you click the cancel button, the attempt to cancel needs to happen.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tryCancellation();
            }
        });

        // When you select a reason, the cancel button needs to be enabled
        reasonsDropDown.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                cancelButton.setEnabled(true);
            }
        });
    }

    /**
     * Attempts the cancellation, checking to see if a reason for cancellation is required
     * and displaying an alert if it is.
     */
    private void tryCancellation()
    {
        if(isDirect)
        {
            int reasonIndex = reasonsDropDown.getSelected();//Retrieve the chosen reason index
            // -1 is the dropdown's value for "nothing selected". Only direct mode can demand a
            // reason.
            if(cancellationDetails.isCancelReasonRequired() && (reasonIndex == -1))
            {
                displayOkAlert(R.string.cancelappt_reasonrequiredmsg);
                return;
            }
        }

        // Prompt the user if they are sure that they want to cancel
        displayYesNoAlert(R.string.cancelappt_yesnoalert);
    }

    /**
     * Loads the cancellation details and displays it in the activity upon callback
     */
    private void loadCancellationDetails()
    {
        // Get the DAT and show the loading dialog
        String apptDat = appointmentDetails.getDat();
        WPAsyncTask<LinkedAppointments> linkTask = new WPAsyncTask<LinkedAppointments>(this, new WPAsyncListener<LinkedAppointments>()
        {
            @Override
            public void onTaskCompleted(LinkedAppointments details)
            {
                // Display the loaded details
                cancellationDetails = details;
                // Set before displayData so readiness checks made from there already see the load.
                isDataLoaded = true;
                displayData();
            }

            @Override
            public void onTaskFailed(WPCallInformation callInfo)
            {
                handleFailedTask(callInfo, true);
            }
        });
        linkTask.getObject("linkedAppointments", new String[] { apptDat }, LinkedAppointments.class, "LinkedAppointments");
    }

    /**
     * Perform the actual cancellation by building and sending off the XML
     */
    private void doCancelTask()
    {
        // set up a CancelReason string (use blank in case we enter only comments)
        String reason = "";
        String comments = txtComments.getText().toString();

        if(isDirect)
        {
            // Now add in any selected CancelReason
            if (reasonsDropDown.getSelected() != -1)
                reason = reasons.get(reasonsDropDown.getSelected()).getId();
            else reason = "";

            // Set comments to blank if they aren't allowed
            if (!cancellationDetails.allowComments()) comments = "";

        }

        // Send the request, showing a progress dialog
        WPAsyncTask<String> task = new WPAsyncTask<String>(this, getString(R.string.cancelappt_canceling), new WPAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String xml)
            {
                finalizeCancellation(xml);
            }

            @Override
            public void onTaskFailed(WPCallInformation callInfo)
            {
                handleFailedTask(callInfo, false);
            }
        });

        // Set up the service name based on whether or not the cancellation is direct
        String service;
        // Both modes send the same XML body; only the service name differs.
        if(isDirect)
            service = "cancelAppointment";
        else
            service = "cancelAppointmentRequest";

        String postXml = buildCancelXml(reason, comments);
        task.post(service, postXml, true);
    }

    /**
     * Finishes the cancellation, displays a toast notifying the user,
     * and finish()es the Activity.
     * @param result The server response, or null if the cancellation failed
     */
    private void finalizeCancellation(String result)
    {
        // A null result counts as failure: it is audited and the user is alerted before the
        // activity finishes.
        if(result != null)
        {
            // Return with an ok code.
            // Send a list of the DATs cancelled
            Intent intent = new Intent();
            // Returns the DAT list built in buildCancelXml, including linked appointments for a
            // direct cancellation.
            intent.putExtra("cancldAppts",cancelledDats );
            intent.putExtra("isDirCancel", isDirect);
            // Replaces the RESULT_CANCELED set in onCreate.
            setResult(101, intent);

            // Show a confirmation message
            if(isDirect)
                Toast.makeText(this, R.string.cancelappt_directcancelconfirm, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, R.string.cancelappt_requestcancelconfirm, Toast.LENGTH_LONG).show();

            finish();
        }
        else
        {
            WPUtil.audit(new WPLog(WPLog.WPLogType.AppointmentCancel, WPLog.CommandActionType.Put, "failed to cancel appointment"));
            displayOkAlertThenFinish(R.string.cancelappt_failure);
        }
    }
}
