package epic.mychart.appointments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimeZone;

import epic.mychart.android.R;
import epic.mychart.billing.BillPaymentActivity;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPApplication;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.general.AuthenticateResponse;
import epic.mychart.general.CustomStrings;
import epic.mychart.general.WPLog;
import epic.mychart.telemedicine.InitVideoResponse;
import epic.mychart.telemedicine.VideoError;
import epic.mychart.telemedicine.WPTelemedicineUtils;
import epic.mychart.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPDeviceUtil;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

/// <summary>
/// Activity to view an individual future appointment and cancel it, confirm it, access providers contact
/// info and initiate a video call
/// </summary>
public class FutureAppointmentActivity extends TitledMyChartActivity
{
    //The appointment that we are currently viewing
    private Appointment theAppointment;
    //The response from the init video request
    private InitVideoResponse videoResponse;
    //The status bar
    private View loadingMessageView;

    //the video button
    private Button videoButton;
    //the cancel button
    private Button cancelButton;
    //the copay button
    private Button copayButton;
    //the TextView for copay amount
    private TextView copayAmountText;
    //the call doctor button
    private Button phoneButton;
    //the directions button
    private Button directionsButton;

    //Should the activity finish after the cancel video prompt is answered with yes
    private boolean shouldFinish;

    //The init video task
    WPAsyncTask<String> initVideoRequest;

    //Was the video alert displayed so we don't get multiple alerts on resumes
    private boolean isVideoAlertDisplayed;

    //Was the video nocamera/nomic alert displayed so we don't get multiple alerts on resumes and multiple video touches
    private boolean wasVideoErrorDisplayed = false;

    //Indicates if the appointment was confirmed
    private boolean wasConfirmed;
    //String to store confirm status in unpack / packInstanceState
    private final static String STATE_WAS_CONFIRMED = "wc";

    //String to store the video status
    private final static String VIDEO_ERROR_DISPLAYED = "vec";

    //Indicates if billing services are enabled on the server
    private boolean isBillingAvailable;

    /** The confirm appointment alert */
    private AlertDialog confirmAlert;

    // Value indicating copay authorization was made.
    public static final String COPAY_PAYMENT_MADE = "CopayPaymentMade";

    private boolean isDataDisplayed;
    private boolean isDataReady;

    //Request code to identify the call of the telemedicine activity
    public static final int REQUEST_CODE_VIDEO_CONFERENCE = 12;

    //Request code to identify the call of the copay payment activity
    public static final int REQUEST_CODE_COPAY_PAYMENT = 11;

    /**
     * The launching intent must carry an "appointment" extra. There is no fallback if extras are
     * missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after a configuration change.
        WPUtil.audit(new WPLog(WPLog.WPLogType.AppointmentDetails, WPLog.CommandActionType.Get, "future appointment details"));

        //Get the appointment from previous screen
        theAppointment = (Appointment) getIntent().getExtras().getParcelable("appointment");

        //Check the authresponse and see if billing is enabled
        isBillingAvailable = WPUtil.isFeatureAvailable2012(AuthenticateResponse.Available2012Features.Billing);

        // All data arrives in the intent, so nothing is loaded and doLoad stays empty.
        isDataReady = true;
    }


    /**
     * Empty because onCreate already has everything needed to display.
     */
    @Override
    public void doLoad()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 2 is the cancel screen started in handleCancel. Result 101 is passed up
            // with its data and this screen closes, since the appointment no longer stands as
            // shown.
            case 2:
                if (resultCode == 101)
                {
                    setResult(101, data);
                    finish();
                }
                break;
            case REQUEST_CODE_COPAY_PAYMENT:
                // Backing out of payment can return null data or no extras; only an explicit
                // COPAY_PAYMENT_MADE true marks the copay as paid.
                if ((data != null) && (data.getExtras() != null) && (data.getExtras().getBoolean(COPAY_PAYMENT_MADE)))
                {
                    // Mark the local copy before redrawing so updateCopaySection takes the paid
                    // branch.
                    theAppointment.getCopay().setAuthorized(true);
                    updateCopaySection();
                    finalizeCopayAuthorization();
                }
                break;
            case REQUEST_CODE_VIDEO_CONFERENCE:
                // Coming back from the video visit, whatever the result, re-enables cancel and
                // hides the connecting view.
                resetSpinnerAndButtons();
                break;

            default:
                break;
        }
    }

    @Override
    protected int layoutID()
    {
        return R.layout.futureappointment;
    }

    @Override
    protected void packInstanceState(Bundle savedInstanceState)
    {
        // Only these two flags go into the bundle; the appointment comes back through the
        // non-configuration instance or the launching intent.
        savedInstanceState.putBoolean(STATE_WAS_CONFIRMED, wasConfirmed);
        savedInstanceState.putBoolean(VIDEO_ERROR_DISPLAYED, wasVideoErrorDisplayed);
    }

    @Override
    protected void unpackInstanceState(Bundle savedInstanceState)
    {
        wasConfirmed = savedInstanceState.getBoolean(STATE_WAS_CONFIRMED);
        wasVideoErrorDisplayed = savedInstanceState.getBoolean(VIDEO_ERROR_DISPLAYED);
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        // The same Appointment object is carried into the recreated activity, so local changes
        // such as Confirmed status or an authorized copay survive rotation.
        return theAppointment;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object object)
    {
        if (object != null)
        {
            theAppointment = (Appointment) object;
            // setResult belongs to the activity instance, so after a configuration change the
            // confirmation result must be set again on the new instance. wasConfirmed was already
            // restored from the saved bundle.
            if (wasConfirmed)
            {
                finalizeAppointmentConfirmation();
            }

            isDataReady = true;
        }

        return isDataReady;
    }

    @Override
    protected void setupBasicLayout()
    {
        ((TextView) findViewById(R.id.TitleBar_Title)).setText(CustomStrings.get(CustomStrings.StringType.AppointmentsTitle, getString(R.string.appointments_title)));

        //Get the copay button
        copayButton = (Button) findViewById(R.id.FutureAppointment_CopayButton);
        copayAmountText = (TextView) findViewById(R.id.FutureAppointment_CopayAmount);

        // Built once here and reused, so every tap on Confirm shows the same dialog.
        buildAlerts();

        loadingMessageView = findViewById(R.id.FutureAppointment_Connecting);
    }

    @Override
    protected void displayData()
    {
        setupLayout();
        setupListeners();

        isDataDisplayed = true;
    }

    @Override
    protected boolean isDataDisplayed(){ return isDataDisplayed; }

    @Override
    protected boolean isDataReady(){ return isDataReady; }

    //Build the alert used for confirming appointments
    private void buildAlerts()
    {
        //Used to confirm the appointment
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setMessage(R.string.futureappointment_confirmpopupheader).setCancelable(false).setPositiveButton(
                R.string.futureappointment_confirmpopupbtn, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int id)
            {
                //Confirm the appointment... any error handling has to be done here
                String[] args = { theAppointment.getDat() };

                WPAsyncTask<String> confirmTask = new WPAsyncTask<String>(FutureAppointmentActivity.this, new WPAsyncListener<String>()
                {
                    @Override
                    public void onTaskCompleted(String result)
                    {
                        // Set the status to Confirmed before reloading the footer, so the confirm
                        // button hides and the confirmed status row shows.
                        finalizeAppointmentConfirmation();
                        reloadAppointmentFooter();
                        dialog.dismiss();
                    }

                    @Override
                    public void onTaskFailed(WPCallInformation callInformation)
                    {
                        dialog.dismiss();
                        handleFailedTask(callInformation, false);
                    }
                });
                confirmTask.get("confirmAppointment", args);

            }
        }).setNegativeButton(R.string.futureappointment_confirmpopupcancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        confirmAlert = builder.create();
    }

    private void finalizeCopayAuthorization()
    {
        //Tell parent activity what appointment had its copay authorized
        Intent data = new Intent();
        data.putExtra("copayAuthAppt", theAppointment);
        // Uses the same result code 100 as a confirmation. setResult keeps only the last call, so
        // whichever of confirmation or copay authorization happened last decides which extra the
        // parent receives.
        setResult(100, data);

    }

    private void finalizeAppointmentConfirmation()
    {
        //Set the wasconfirmed to true
        wasConfirmed = true;

        //Update our local copy
        theAppointment.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);

        //Tell parent activity what appointment was confirmed
        Intent data = new Intent();
        data.putExtra("confirmedAppt", theAppointment);
        setResult(100, data);
    }

    /**
     * If this is the original call, every single last bit of information we get about an appointment is already loaded
     * and thus can just be formatted as we need to display
     */
    private void setupLayout()
    {
        //If the visit type is populated, update it; else remove the control
        WPUtil.showIfPresent((TextView)findViewById(R.id.FutureAppointment_VisitType), theAppointment.getVisitType());

        if (theAppointment.getIsSurgery())
        {
            TextView surgeryTime = (TextView)findViewById(R.id.FutureAppointment_Surgery);

            //Remove the hour and minute view for a surgery
            View view = findViewById(R.id.FutureAppointment_Time);
            view.setVisibility(View.GONE);

            //Append the time of day onto the label based on if it was AM or PM
            if(theAppointment.getSurgeryTimeOfDay().contains("am"))
            {
                surgeryTime.setText(this.getResources().getString(R.string.futureappointment_amappointment));
                surgeryTime.setVisibility(View.VISIBLE);
            }
            else if(theAppointment.getSurgeryTimeOfDay().contains("pm"))
            {
                surgeryTime.setText(this.getResources().getString(R.string.futureappointment_pmappointment));
                surgeryTime.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            //get the date
            String[] timeParts = WPDate.DateToStringParts(theAppointment.getDate());

            // A null result means the date has no time part, so the whole time block is hidden.
            // Otherwise index 0 is hours, 1 is minutes and 2 is the indicator, and a blank
            // indicator hides its container.
            if(timeParts != null)
            {
                //Put hours and minutes if available
                ((TextView)findViewById(R.id.FutureAppointment_Hours)).setText(timeParts[0]);
                ((TextView)findViewById(R.id.FutureAppointment_Minutes)).setText(timeParts[1]);

                //Possibly get the indicator
                if(WPString.isNullOrWhiteSpace(timeParts[2])) findViewById(R.id.FutureAppointment_IndicatorContainer).setVisibility(View.GONE);
                else ((TextView)findViewById(R.id.FutureAppointment_Indicator)).setText(timeParts[2]);

                //If this is a telemedicine appointment then display terse description of this appointment's timezone
                if(theAppointment.IsTelemedicine() && (!WPString.isNullOrWhiteSpace(theAppointment.getDeptTimeZone())))
                {
                    TextView timeZone = ((TextView) findViewById(R.id.FutureAppointment_TimeZone));
                    // The daylight flag follows the appointment date, so the short name matches
                    // the season of the appointment.
                    TimeZone apptZone = theAppointment.getTimeZone();
                    timeZone.setText(apptZone.getDisplayName(apptZone.inDaylightTime(theAppointment.getDate()), TimeZone.SHORT, WPLocale.getLocale()));
                }
                else
                {
                    findViewById(R.id.FutureAppointment_TimeZone).setVisibility(View.GONE);
                }
            }
            else
            {
                //Remove the time portion of the appointment layout
                View view = findViewById(R.id.FutureAppointment_Time);
                view.setVisibility(View.GONE);
            }
        }

        //Get the date from the appointment and put them in the right place
        String dateString = WPDate.DateToString(this, theAppointment.getDate(), WPDate.DateFormatType.FULL);
        ((TextView)findViewById(R.id.FutureAppointment_Date)).setText(dateString);


        //Set the provider and department names
        ((TextView)findViewById(R.id.FutureAppointment_DoctorName)).setText(theAppointment.getProvider().getName());


        ((TextView)findViewById(R.id.FutureAppointment_DepartmentName)).setText(theAppointment.getProvider().getDepartmentName());

        //Set the patient instructions
        if (theAppointment.getIsSurgery())
            ((TextView)findViewById(R.id.FutureAppointment_Instructions)).setText(this.getResources().getString(R.string.futureappointment_surgeryinstructions));
        else
            ((TextView)findViewById(R.id.FutureAppointment_Instructions)).setText(WPString.preserveDoubleNewlinesOnly(theAppointment.getPatientInstruction()));

        //Set buttons
        directionsButton = (Button)findViewById(R.id.FutureAppointment_DirectionsButton);

        String address = theAppointment.getProvider().getAddress();
        // Directions are hidden for telemedicine visits even when the provider has an address.
        if(!WPString.isNullOrWhiteSpace(address) && !theAppointment.IsTelemedicine()) directionsButton.setText(address);
        else directionsButton.setVisibility(View.GONE);

        phoneButton = (Button)findViewById(R.id.FutureAppointment_PhoneButton);

        String phone = theAppointment.getProvider().getPhone();
        if(!WPString.isNullOrWhiteSpace(phone)) phoneButton.setText(phone);
        else phoneButton.setVisibility(View.GONE);

        //Update the copay section
        if(isBillingAvailable) updateCopaySection();

        //Get the video button
        videoButton = (Button)findViewById(R.id.FutureAppointment_VideoButton);


        //Get the cancel button
        cancelButton = (Button)findViewById(R.id.FutureAppointment_Cancel);

        // Telemedicine visits reuse the cancel button with their own label.
        if(theAppointment.IsTelemedicine()) cancelButton.setText(R.string.futureappointment_videocancel);


        //Put the right data and buttons in
        reloadAppointmentFooter();
    }

    private void updateCopaySection()
    {
        // The locale only changes the button background drawables; text and amounts are formatted
        // the same way.
        boolean isUSLocale = WPLocale.isUSLocale();

        //Get the copay from the appointment
        if ((theAppointment.getCopay() != null) && (theAppointment.getCopay().getAmount() != null))
        {
            Copay copay = theAppointment.getCopay();

            if (copay.isAuthorized())
            {
                //Hide the copay button and show the paid button
                copayButton.setVisibility(View.GONE);
                Button payButton = (Button) findViewById(R.id.FutureAppointment_CopayPaidButton);
                if (!isUSLocale)
                    payButton.setBackgroundResource(R.drawable.paymentbutton_paid_world);
                payButton.setText(getString(R.string.futureappointment_copaypaidbuttontitle, WPUtil.getFormattedCurrency(copay.getAmount())));
                payButton.setVisibility(View.VISIBLE);
            }
            else if (copay.isEnablePayment() && WPUtil.isFeatureEnabled("COPAYPAY"))
            {
                // Enable the button
                copayButton.setText(getString(R.string.futureappointment_copaybuttontitle, WPUtil.getFormattedCurrency(copay.getAmount())));
                copayButton.setVisibility(View.VISIBLE);
                if (!isUSLocale)
                    copayButton.setBackgroundResource(R.drawable.payment_selector_world);

                //Add an onclick listener to the button handle payment correctly
                copayButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Read at click time, so it sees the appointment's current copay.
                        Copay copay = theAppointment.getCopay();

                        //Display the alert if the patient has to be asked first
                        if (copay.isAskPatient()) showCopayAlert();
                            //Otherwise start bill pay promptly
                        else startBillPaymentActivity();
                    }
                });
            }
            //No authorization, and patient cannot pay
            else
            {
                //Show the copay amount as text
                copayAmountText.setVisibility(View.VISIBLE);
                copayAmountText.setText(getString(R.string.futureappointment_copaybuttontitle, WPUtil.getFormattedCurrency(copay.getAmount())));
            }
        }
    }

    /**
     * Show a popup asking if the patient works, and if we should contine with bill pay based on their answer
     */
    private void showCopayAlert()
    {
        //Used to ask if the patient works here
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.futureappointment_copayworkquestion)).
                setPositiveButton(R.string.futureappointment_copaypopupyes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                startBillPaymentActivity();
            }
        }).setNegativeButton(R.string.futureappointment_copaypopupno, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                displayCannotPayMessage();
            }
        }).setTitle("Copay");
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show a popup message saying you cannot pay for this copay
     */
    private void displayCannotPayMessage()
    {
        Toast.makeText(this, getString(R.string.futureappointment_copaycannotpaymessage), Toast.LENGTH_LONG).show();
    }

    /**
     * Start the next activity for copay payment
     */
    private void startBillPaymentActivity()
    {
        Intent nextScreen = new Intent(this, BillPaymentActivity.class);
        // Sent as an ordinal int, so the receiving screen must decode it against the same
        // PaymentContext order.
        nextScreen.putExtra("PaymentContext", BillPaymentActivity.PaymentContext.CopayPayment.ordinal());
        //append the appointment
        nextScreen.putExtra("SelectedAppt", theAppointment);
        startActivityForResult(nextScreen, REQUEST_CODE_COPAY_PAYMENT);
    }

    private void setupListeners()
    {
        //Set the onclick listeners
        directionsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WPUtil.getDirectionsToAddress(FutureAppointmentActivity.this, theAppointment.getProvider().getAddress(), "for future appointment", v);
            }
        });

        phoneButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WPUtil.makeCall(FutureAppointmentActivity.this, theAppointment.getProvider().getPhone());
            }
        });

        Button confirmButton = (Button)findViewById(R.id.FutureAppointment_Confirm);
        confirmButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Present the user with a confirmation prompt
                confirmAlert.show();
            }
        });

        //Check if this is a telemedicine appmt and setup accordingly
        if(theAppointment.IsTelemedicine())
        {
            //We will use the tag to note that video is not in progress
            videoButton.setTag(null);

            //Any missing camera or microphone blocks the video visit
            int deviceErrorCode = 0; //bit (0 for no error), 1 for missing front camera, 2 for missing mic
            // Bit mask of missing hardware. 1 means no front camera and 2 means no microphone, so
            // a device with neither gives 1 | 2 = 3.
            deviceErrorCode |= WPDeviceUtil.hasFrontFacingCamera(this) ? 0 : 1;
            deviceErrorCode |= WPDeviceUtil.hasMicrophone(this) ? 0 : 2;
            if((deviceErrorCode > 0) || !WPApplication.isVideoSupported())
            {
                //Show the button as unavailable
                videoButton.setBackgroundResource(R.drawable.btn_inset_gray_selector);

                //Pick the button text and warning message for the missing component
                int warningMessage;
                switch (deviceErrorCode)
                {
                    //Case 1: no front camera
                    //Case 2: no microphone
                    //Case 3: neither camera nor microphone
                    //Default: video library not supported
                    case 1:
                        warningMessage = R.string.futureappointment_nofrontcamera;
                        videoButton.setText(R.string.futureappointment_novideo);
                        break;
                    case 2:
                        warningMessage = R.string.futureappointment_nomicrophonemsg;
                        videoButton.setText(R.string.futureappointment_nomikebutton);
                        break;
                    case 3:
                        warningMessage = R.string.futureappointment_novideomsg;
                        videoButton.setText(R.string.futureappointment_novideo);
                        break;
                    // Reached only when deviceErrorCode is 0, that is the hardware is present but
                    // WPApplication.isVideoSupported() returned false.
                    default:
                        warningMessage = R.string.futureappointment_novideolibrarymsg;
                        videoButton.setText(R.string.futureappointment_novideolibrarybutton);
                        break;
                }
                // The anonymous listener below needs a final local copy of the chosen message id.
                final int finalMsg = warningMessage;
                videoButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        displayOkAlert(finalMsg, R.string.futureappointment_missingcomponenttitle, false);

                    }
                });

                //if one of the components does not work or missing, display a warning the first time only
                if (!wasVideoErrorDisplayed)
                {
                    wasVideoErrorDisplayed = true;
                    displayOkAlert(warningMessage,  R.string.futureappointment_missingcomponenttitle, false);
                }


            }
            else
            {
                //Only assign the click handler if the camera is supported
                videoButton.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Video not in progress, set our tag as such
                        if (v.getTag() == null)
                        {
                            v.setTag(1);

                            //Disable the cancel button for now
                            cancelButton.setClickable(false);

                            //Request a new video session
                            startVideoCall();
                        }
                        // If the request is already going, cancel it
                        else
                        {
                            // If the response has already arrived and launched, initVideoRequest
                            // is null and a second tap does nothing until the tag is reset.
                            if (initVideoRequest != null)
                            {
                                // Setting this before showing the prompt keeps a response that
                                // arrives meanwhile from launching the video behind the dialog.
                                isVideoAlertDisplayed = true;
                                displayYesNoAlert(R.string.futureappointment_cancelvideotext, R.string.futureappointment_cancelvideotitle, R.string.futureappointment_cancelvideoyes, R.string.futureappointment_cancelvideono);
                            }
                        }
                    }
                });
            }
        }

        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleCancel();
            }
        });
    }

    /**
     * Answer Yes to the cancel-video prompt: stop the pending request, hang up any session the
     * server already opened, then return the buttons to idle.
     */
    @Override
    protected void yesClicked()
    {
        //Kill ongoing requests if exist
        if(this.initVideoRequest != null)
        {
            // Passing true lets the running task be interrupted rather than run to completion.
            this.initVideoRequest.cancel(true);
            this.initVideoRequest = null;
        }

        //kill the session with an async call if it was opened
        if((videoResponse != null) && videoResponse.isValid())
        {
            // Fire-and-forget hangup: both callbacks are empty, so a failed hangup is never
            // reported to the user.
            WPTelemedicineUtils.sendHangupRequest(this, videoResponse.getVideoVisitKey(), theAppointment.getDat(), new WPAsyncListener<String>()
            {
                @Override
                public void onTaskCompleted(String value){}

                //Since its a fire-and-forget call, we don't do much here.
                @Override
                public void onTaskFailed(WPCallInformation callInformation) throws Throwable{}
            });
        }

        // Must stay after the hangup check above, because resetSpinnerAndButtons sets
        // videoResponse to null and the hangup needs its video visit key.
        resetSpinnerAndButtons();
        isVideoAlertDisplayed = false;

        //Should the activity be destroyed
        if(shouldFinish) finish();
    }

    @Override
    protected void noClicked()
    {
        isVideoAlertDisplayed = false;

        //Check if the video was returned
        if(videoResponse != null)
        {
            // Clear the pending request before launching, so the video button and back press stop
            // treating a request as in flight. launchVideo must run before resetSpinnerAndButtons,
            // which nulls videoResponse.
            initVideoRequest = null;
            launchVideo();
            resetSpinnerAndButtons();
        }

        //dont finish on resume
        shouldFinish = false;
    }

    @Override
    protected void nothingClicked()
    {
        // Dismissing the prompt counts as No, so the video request keeps going and launches if its
        // response has already arrived.
        this.noClicked();
    }

    @Override
    public void onBackPressed()
    {
        //If a video request is in progress, ask whether to cancel it before leaving
        if(this.initVideoRequest != null)
        {
            // Back during a pending video request asks whether to cancel it; Yes also leaves the
            // screen.
            shouldFinish = true;
            isVideoAlertDisplayed = true;
            displayYesNoAlert(R.string.futureappointment_cancelvideotext, R.string.futureappointment_cancelvideotitle, R.string.futureappointment_cancelvideoyes, R.string.futureappointment_cancelvideono);

        }
        else
        {
            super.onBackPressed();
        }

    }

    //Responsible for launching video activity and handling errors
    private void launchVideo()
    {
        if(videoResponse.isValid())
        {
            Intent intent = new Intent(this, VidyoVisitActivity.class);
            intent.putExtra("appointment", theAppointment);
            intent.putExtra("initvideoresponse", videoResponse);
            startActivityForResult(intent, REQUEST_CODE_VIDEO_CONFERENCE);
        }
        else
        {
            // getCanJoinVideoVisit true is a real visit; false is a test visit, where an invalid
            // response shows the check message instead of an error. PatientAlreadyConnected is the
            // only error with its own message.
            if (theAppointment.getCanJoinVideoVisit())  // Do not display the check for valid instructions if this is an official video visit.
            {
                if (videoResponse.getError().getErrorID() == VideoError.VideoErrorID.PatientAlreadyConnected)
                    displayOkAlert(R.string.videovisit_alreadyconnected_msg, R.string.videovisit_errortitle, false);
                else
                    displayOkAlert(R.string.videovisit_errormsg, R.string.videovisit_errortitle, false);
            }
            else  // This is a test visit, so do the checks to ensure it will work.
            {
                displayOkAlert(R.string.futureappointment_videocheckok, R.string.futureappointment_videochecktitle, false);
            }
            resetSpinnerAndButtons();
            videoResponse = null;
        }
    }

    //Request a new video session and launch the video when it is ready
    private void startVideoCall()
    {
        //Enable our loading screen
        this.loadingMessageView.setVisibility(View.VISIBLE);

        //launch the async task to initialize the video session
        initVideoRequest = WPTelemedicineUtils.initVideoRequest(this, new WPAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String value)
            {
                //Parse the result
                videoResponse = WPXML.parseObject(value, "InitializeResponse", InitVideoResponse.class);

                // If the video alert is displayed, don't launch the video when we get a response
                if (!isVideoAlertDisplayed)
                {
                    // Cleared before launching so back press no longer opens the cancel-video
                    // prompt.
                    initVideoRequest = null;
                    launchVideo();
                }
            }

            @Override
            public void onTaskFailed(WPCallInformation callInformation)
            {
                // Cleared so back press and the video button behave as idle after a failure.
                initVideoRequest = null;
                handleFailedTask(callInformation, false);
                resetSpinnerAndButtons();
            }
        }, theAppointment.getDat());


    }

    /**
     * Returns the screen to its idle video state. It also discards videoResponse, so read that
     * field before calling this.
     */
    private void resetSpinnerAndButtons()
    {
        //Renable the cancel button
        cancelButton.setClickable(true);
        //Take it out of video mode
        videoButton.setTag(null);
        //Clear old response
        videoResponse = null;
        //Disable the progress bar
        loadingMessageView.setVisibility(View.GONE);
    }

    /**
     * Cancel the appointment, going request route if direct doesnt work
     */
    private void handleCancel()
    {
        // With neither direct nor request cancel allowed, the only route left is a phone call, or
        // a plain alert when there is no number.
        if (!theAppointment.getCancelDirectAllowed() && !theAppointment.getCancelRequestAllowed())
        {
            // Only length is checked here, so a whitespace-only phone counts as callable, unlike
            // the phone button, which hides on whitespace.
            boolean phone = (theAppointment.getProvider().getPhone().length() > 0);

            //We cannot cancel the appointment directly (either direct or request)
            if (phone)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.futureappointment_calltocancel, theAppointment.getProvider().getPhone()))
                        .setPositiveButton(R.string.futureappointment_makecall, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                //Call the provider to cancel
                                WPUtil.makeCall(FutureAppointmentActivity.this, theAppointment.getProvider().getPhone());
                            }
                        }).setNegativeButton(R.string.futureappointment_donotmakecall, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }).setTitle("");
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                //Alert the user we cant cancel
                this.displayOkAlert(R.string.futureappointment_cannotcancel);
            }
        }
        else
        {
            //Cancellation is available.. goto a form to fill out reason for cancelling

            //Goto cancelappointment
            Intent intent = new Intent(this, CancelAppointmentActivity.class);

            //Add the appointment to the intent
            intent.putExtra("appointment", theAppointment);

            //Set whether this was a direct cancel
            if (theAppointment.getCancelDirectAllowed())
                intent.putExtra("isDirCancel", true);
            else
                intent.putExtra("isDirCancel", false);

            // Request code 2 must match the case handled in onActivityResult.
            startActivityForResult(intent, 2);
        }
    }

    //Used to change the footer buttons when confirmed / request sent
    private void reloadAppointmentFooter()
    {
        //Remove any of the elements if they are not permitted by the server
        TextView cancelRequestSentView = (TextView)findViewById(R.id.FutureAppointment_StatusLabel);
        Button confirmButton = (Button)findViewById(R.id.FutureAppointment_Confirm);

        // Once a cancel request is sent, no action is offered, and the status row shows the
        // request-sent text instead of the confirm status.
        if (theAppointment.getCancelRequestSent())
        {
            confirmButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);

            cancelRequestSentView.setText(this.getResources().getString(R.string.futureappointment_cancelrequestsent));
            cancelRequestSentView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Telemedicine appointments never show the confirm button; the video button and banner
            // take its place.
            if (theAppointment.IsTelemedicine())
            {
                confirmButton.setVisibility(View.GONE);
                videoButton.setVisibility(View.VISIBLE);
                (findViewById(R.id.FutureAppointment_VideoBanner)).setVisibility(View.VISIBLE);

                // If this is a real video visit, then set the beginvideo string
                if(theAppointment.getCanJoinVideoVisit())
                {
                    videoButton.setText(R.string.futureappointment_beginvideo);
                }
                else // set test video string
                {
                    videoButton.setText(R.string.futureappointment_testvideo);
                }
            }
            else
            {
                videoButton.setVisibility(View.GONE);

                //If the appointment says it cannot be confirmed, surgery etc don't show the button
                if ((theAppointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.CannotBeConfirmed) || theAppointment.getIsSurgery())
                {
                    confirmButton.setVisibility(View.GONE);
                }
                //We cannot confirm the appointment if it has already been confirmed
                else if (theAppointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Confirmed)
                {
                    confirmButton.setVisibility(View.GONE);
                }
                //Confirm is available only if the feature is enabled
                else if (WPUtil.isFeatureEnabled("APPTCONFIRM"))
                {
                    confirmButton.setVisibility(View.VISIBLE);

                }
            }
            // && binds tighter than ||, so the APPTCANCEL/APPTDIRCANCEL flags only gate the
            // direct-cancel term. A request-allowed appointment or a non-empty phone shows the
            // cancel button whatever the flags say.
            if ((WPUtil.isFeatureEnabled("APPTCANCEL") || WPUtil.isFeatureEnabled("APPTDIRCANCEL")) && theAppointment.getCancelDirectAllowed() || theAppointment.getCancelRequestAllowed() || theAppointment.getProvider().getPhone().length() > 0)
            {
                cancelButton.setVisibility(View.VISIBLE);
            }
            else
            {
                cancelButton.setVisibility(View.GONE);

            }

            //If the confirm status is not 'confirmed' then don't show the status row
            if (theAppointment.getConfirmStatus() != Appointment.AppointmentConfirmStatus.Confirmed)
            {
                cancelRequestSentView.setVisibility(View.GONE);
            }
            else
            {
                cancelRequestSentView.setText(this.getResources().getString(R.string.futureappointment_confirmappointment));
                cancelRequestSentView.setVisibility(View.VISIBLE);
            }
        }

        //If all the buttons are removed, then obviously the confirm / cancel bar can't be shown
        if (cancelButton.getVisibility() == View.GONE && confirmButton.getVisibility() == View.GONE && videoButton.getVisibility() == View.GONE)
        {
            (findViewById(R.id.FutureAppointment_CancelConfirmBar)).setVisibility(View.GONE);
        }

    }
}
