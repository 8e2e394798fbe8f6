/*
 * Runs the paperless billing signup screen. doLoad fetches the signup settings; displayData then
 * shows the email and phone sections those settings allow and wires up field listeners; the signup
 * button posts an UpdatePaperlessStatusRequest built from the form. validateInputs has two roles:
 * run silently after each change it sets whether the button is enabled, and run with displayError
 * true it decides whether to submit, showing alerts or a terms dialog. The settings field stays
 * null until the load completes, and while it does validation always fails. On success the
 * activity finishes with the new status ID in its result intent.
 */
package epic.mychart.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPLocale;
import epic.mychart.utilities.WPUI;
import epic.mychart.utilities.WPValidation;
import epic.mychart.utilities.WPXML;
import epic.mychart.utilities.WPXMLSerializer;

import java.io.IOException;

/**
 * The view for the paperless signup page.
 * Uses WPAsyncTask to get information on the signup settings for a user and
 * to send the form info to the web server.
 */
public class PaperlessSignupActivity extends TitledMyChartActivity
{
    /**
     * Result code given to setResult together with the signup outcome intent.
     */
    public static final int RESULT_CODE_PAPERLESS_SIGNUP = 100;
    /**
     * Null until the load completes, and also if the load returns null; displayData then leaves
     * the form sections hidden.
     */
    private PaperlessBillingSignupSettings settings;
    private Button signupButton;
    private EditText email;
    private EditText phone;
    private CheckBox emailNotify;
    private CheckBox textNotify;
    private CheckBox terms;
    /**
     * Set once displayData has filled in the form from non-null settings; reported through
     * isDataDisplayed.
     */
    private boolean isDataDisplayed;
    /**
     * Set as soon as the load returns, even with null settings; reported through isDataReady.
     */
    private boolean isDataLoaded;
    private View loader;


    @Override
    protected int layoutID()
    {
        return R.layout.paperlesssignup;
    }

    @Override
    protected void doLoad()
    {
        // On completion the result is stored, the data is marked loaded and then drawn, in that
        // order, because displayData reads settings.
        WPAsyncTask<PaperlessBillingSignupSettings> task = new WPAsyncTask<PaperlessBillingSignupSettings>(this, new WPAsyncListener<PaperlessBillingSignupSettings>()
        {
            @Override
            public void onTaskCompleted(PaperlessBillingSignupSettings result)
            {
                settings = result;
                isDataLoaded = true;
                displayData();
            }

            @Override
            public void onTaskFailed(WPCallInformation callInfo)
            {
                handleFailedTask(callInfo, true);
            }
        });
        // No dialog appears during this load; the inline loader added in setupBasicLayout shows
        // progress until displayData hides it.
        task.setShowDialog(false);
        task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        // Passing PaperlessBillingSignupSettings.class is what produces the settings object that
        // onTaskCompleted receives.
        task.getObject("billing/paperless/signupsettings", null, PaperlessBillingSignupSettings.class, "PaperlessBillingSignupSettings", false);
    }

    @Override
    protected void packInstanceState(Bundle bundle)
    {
    }

    @Override
    protected void unpackInstanceState(Bundle bundle)
    {
    }

    @Override
    protected Object packNonConfigurationInstance()
    {
        return null;
    }

    @Override
    protected boolean unpackNonConfigurationInstance(Object data)
    {
        return false;
    }

    @Override
    protected void setupBasicLayout()
    {
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup rootView = (ViewGroup)this.findViewById(R.id.PaperlessSignUp_Root);

        // With a non-null root, inflate attaches the loading layout to rootView and returns
        // rootView, so the container is found inside it.
        loader = inflater.inflate(R.layout.loadingdialog, rootView).findViewById(R.id.Loading_Container);

        ((TextView)findViewById(R.id.TitleBar_Title)).setText(getString(R.string.paperlessbilling_title));

        email = (EditText) findViewById(R.id.PaperlessSignup_Email);
        phone = (EditText) findViewById(R.id.PaperlessSignup_PhoneNumber);
        emailNotify = (CheckBox) findViewById(R.id.PaperlessSignup_EmailNotify);
        textNotify = (CheckBox) findViewById(R.id.PaperlessSignup_TextNotify);
        terms = (CheckBox) findViewById(R.id.PaperlessBilling_TermsAndConditions);

        // Each checkbox change re-runs validation silently so that the button's enabled state
        // follows the form.
        emailNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                enableSignupButton(validateInputs(false));
            }
        });

        textNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                enableSignupButton(validateInputs(false));
            }
        });

        terms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                enableSignupButton(validateInputs(false));
            }
        });

        signupButton = (Button) findViewById(R.id.PaperlessSignup_SignupButton);
        signupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With displayError true, problems show alerts. If only the terms box is
                // unchecked, validateInputs shows a dialog that can submit on its own and returns
                // false here, so the form is not sent twice.
                if (validateInputs(true))
                    signupForPaperless();
            }
        });
    }

    /**
     * Builds the XML String and sends the post call to our WPAsyncTask.
     */
    private void signupForPaperless()
    {
        // On success the reply XML is parsed into an UpdatePaperlessStatusResponse, and its new
        // status goes back to the caller together with a success flag.
        WPAsyncTask<String> task = new WPAsyncTask<String>(this, new WPAsyncListener<String>()
        {
            @Override
            public void onTaskCompleted(String xml)
            {
                // Return the new status to the calling activity
                UpdatePaperlessStatusResponse resp = WPXML.parseObject(xml, "UpdatePaperlessStatusResponse", UpdatePaperlessStatusResponse.class);
                Intent intent = new Intent();
                intent.putExtra("PaperlessSignupSuccess", true);
                // The status is sent as its ID string, for example "1" for SignedUp, not as the
                // enum.
                intent.putExtra("PaperlessStatus", resp.getNewStatus().getID());

                setResult(RESULT_CODE_PAPERLESS_SIGNUP, intent);
                finish();
            }

            @Override
            public void onTaskFailed(WPCallInformation callInfo)
            {
                handleFailedTask(callInfo, true);
            }
        });
        // Unlike the settings load, the submit shows a dialog while the call runs.
        task.setShowDialog(true);
        task.setNamespace(WPAsyncTask.Namespace.MyChart_2012_Service);
        // Any exception thrown while building or posting is wrapped in a WPCallInformation and
        // passed to handleFailedTask with false instead of propagating.
        try
        {
            WPXMLSerializer serializer = new WPXMLSerializer(WPAsyncTask.Namespace.MyChart_2012_Service);
            // The fields written by buildXMLBody end up nested inside an
            // UpdatePaperlessStatusRequest element.
            serializer.startDocument();
            serializer.startTag("UpdatePaperlessStatusRequest");
            buildXMLBody(serializer);
            serializer.endTag("UpdatePaperlessStatusRequest");
            serializer.endDocument();
            task.post("billing/paperless/updatestatus", serializer.toString(), false);
        }
        catch (Exception e)
        {
            WPCallInformation callInfo = new WPCallInformation();
            callInfo.setException(e);
            handleFailedTask(callInfo, false);
        }
    }

    /**
     * Adds listeners to the phone and email fields that clear errors and validate the fields.
     */
    private void addListeners()
    {
        // Listeners go only on the fields the settings allow; hidden fields get none.
        if (settings.isPhoneAllowed())
        {
            phone.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable text)
                {
                    // Typing clears the error mark set by validatePhone, but emptying the field
                    // leaves any existing mark in place.
                    if (text.length() > 0)
                        phone.setError(null);
                }
            });
            phone.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // When focus leaves a non-empty field, the field is checked as optional and
                    // without an alert, so only the inline error can appear; the button state is
                    // refreshed afterwards.
                    if(!hasFocus && phone.getText().length() > 0)
                    {
                        validatePhone(false, false);
                        enableSignupButton(validateInputs(false));
                    }
                }
            });
        }

        if (settings.isEmailAllowed())
        {
            email.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void afterTextChanged(Editable text)
                {
                    if (text.length() > 0)
                        email.setError(null);
                }
            });
            email.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    // Same focus rule as for the phone field, applied to the email field.
                    if(!hasFocus && email.getText().length() > 0)
                    {
                        validateEmail(false, false);
                        enableSignupButton(validateInputs(false));
                    }
                }
            });
        }
    }

    private void enableSignupButton(boolean value)
    {
        WPUI.enableButton(signupButton, value);
    }

    /**
     * Writes the body of an UpdatePaperlessStatusRequest
     * from the values entered on this page.
     *
     * @param serializer Object to add XML objects to
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private void buildXMLBody(WPXMLSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // A field the settings do not allow is sent as an empty string, even if its hidden view
        // holds text.
        String patientEmail = "";

        if (settings.isEmailAllowed())
            patientEmail = email.getText().toString();

        String patientPhone = "";

        if (settings.isPhoneAllowed())
            patientPhone = phone.getText().toString();

        boolean signupForEmailTickler = false;
        boolean signupForSmsTickler = false;

        // For example, if tickler signup is required and only email is allowed, the email tickler
        // is sent as true whatever the checkboxes show. If it is not required and only phone is
        // allowed, the SMS tickler is true only when a phone number was typed. If neither field is
        // allowed, both flags are false.
        if (settings.isTicklerSignUpRequired())
        {
            // Both flags come from the checkboxes only in this case, which is also the only case
            // in which displayData shows the notification preference section.
            if (settings.isEmailAllowed() && settings.isPhoneAllowed())
            {
                signupForEmailTickler = emailNotify.isChecked();
                signupForSmsTickler = textNotify.isChecked();
            }
            else if (settings.isEmailAllowed())
            {
                signupForEmailTickler = true;
            }
            else if (settings.isPhoneAllowed())
            {
                signupForSmsTickler = true;
            }
        }
        else
        {
            if(settings.isEmailAllowed() && settings.isPhoneAllowed()){
                signupForEmailTickler = emailNotify.isChecked();
                signupForSmsTickler = textNotify.isChecked();
            }
            else if (patientEmail.length() > 0) {
                signupForEmailTickler = true;
            }
            else if (patientPhone.length() > 0) {
                signupForSmsTickler = true;
            }
        }

        // "1" is the ID of PaperlessStatus.SignedUp. The two flags are written as "true" or
        // "false".
        serializer.writeTag("NewStatus", "1");
        serializer.writeTag("PatientEmail", patientEmail);
        serializer.writeTag("PatientPhone", patientPhone);
        serializer.writeTag("SignUpForEmailTickler", Boolean.toString(signupForEmailTickler));
        serializer.writeTag("SignUpForSmsTickler", Boolean.toString(signupForSmsTickler));
    }

    @Override
    protected void displayData()
    {
        // The loader is hidden and the terms and button are shown even when settings is null; in
        // that case the form sections stay hidden and the button state is not refreshed here.
        loader.setVisibility(View.GONE);
        LinearLayout tandcLayout = (LinearLayout) findViewById(R.id.PaperlessBilling_Terms);
        tandcLayout.setVisibility(View.VISIBLE);
        signupButton.setVisibility(View.VISIBLE);

        if (settings != null)
        {
            // Listeners are added before the fields are pre-filled, so the setText calls below
            // already run through the text watchers.
            addListeners();

            if (settings.isEmailAllowed())
            {
                ((LinearLayout)findViewById(R.id.PaperlessSignup_EmailSection)).setVisibility(View.VISIBLE);
                email.setText(settings.getPatientEmail());
            }

            if (settings.isPhoneAllowed())
            {
                ((LinearLayout)findViewById(R.id.PaperlessSignup_PhoneSection)).setVisibility(View.VISIBLE);
                phone.setText(settings.getPatientPhone());
                // Switches the phone field to a phone-number keyboard.
                phone.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            if(settings.isEmailAllowed() && settings.isPhoneAllowed()){
                ((RelativeLayout)findViewById(R.id.PaperlessSignup_NotificationPreference)).setVisibility(View.VISIBLE);
            }

            isDataDisplayed = true;
            // The button starts enabled or disabled according to the pre-filled values.
            enableSignupButton(validateInputs(false));
        }
    }

    @Override
    protected boolean isDataDisplayed()
    {
        return isDataDisplayed;
    }

    @Override
    protected boolean isDataReady()
    {
        return isDataLoaded;
    }

    /**
     * Checks all of the inputs to ensure they are filled out properly
     * and displays the appropriate validation error to the user.
     *
     * @param displayError whether to show popups for validation errors
     * @return true if no validation errors are found, otherwise false.
     */
    private boolean validateInputs(boolean displayError)
    {
        boolean isValid = false;

        // Before the load completes, or after a null result, nothing is valid.
        if (settings == null)
            return false;

        // When tickler signup is not required, every field check is skipped and only the terms
        // checkbox counts.
        if (settings.isTicklerSignUpRequired())
        {
            if (settings.isEmailAllowed() && settings.isPhoneAllowed())
            {
                int emailText = email.getText().length();
                int phoneText = phone.getText().length();

                // Make sure at least one of the text fields has data
                if (emailText <= 0 && phoneText <= 0)
                {
                    if (displayError)
                        displayOkAlert(R.string.paperlessbilling_noemailandphone);
                    return false;
                }

                boolean emailNotificationChecked = emailNotify.isChecked();
                boolean txtNotificationChecked = textNotify.isChecked();

                // Make sure at least one notification method has been selected
                if (!emailNotificationChecked && !txtNotificationChecked)
                {
                    if (displayError)
                        displayOkAlert(R.string.paperlessbilling_notificationpreference);
                    return false;
                }

                // If email is selected, make sure its been filled in
                // If sms is selected, make sure its been filled in
                if ((emailNotificationChecked || emailText > 0) && !validateEmail(true, displayError)
                        || (txtNotificationChecked || phoneText > 0) && !validatePhone(true, displayError))
                    return false;
            }
            else if (settings.isEmailAllowed())
            {
                if (!validateEmail(true, displayError))
                    return false;
            }
            else if (settings.isPhoneAllowed())
            {
                if (!validatePhone(true, displayError))
                    return false;
            }

            // Silent checks stop here when terms are unchecked; with displayError true, the code
            // goes on to the terms dialog below.
            if (!terms.isChecked() && !displayError)
                return false;
        }

        // isValid becomes true only when the terms box is checked, whichever branch ran above.
        if (terms.isChecked())
            isValid = true;
        else if (displayError)
        {
            //display the Terms and Conditions popup if they didn't check the checkbox
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.paperlessbilling_signuppopuptitle));
            builder.setMessage(getString(R.string.paperlessbilling_signupterms));
            builder.setCancelable(false);
            // Accepting in the dialog submits directly, without ticking the terms box, while this
            // call still returns false.
            builder.setPositiveButton(getString(R.string.paperlessbilling_signupbuttontitle), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int i)
                {
                    signupForPaperless();
                }
            });
            builder.setNegativeButton(getString(R.string.paperlessbilling_cancelbuttontitle), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.cancel();
                }
            });
            builder.show();
        }
        return isValid;
    }

    private boolean validateEmail(boolean isRequired, boolean showError)
    {
        String emailAddress = email.getText().toString();

        // An empty address counts as valid unless isRequired is true.
        if (emailAddress.length() > 0)
        {
            if (!WPValidation.validateEmail(emailAddress))
            {
                // The inline error is set even when showError is false; showError controls only
                // the alert for a missing required value.
                email.setError(getString(R.string.paperlessbilling_invalidemail));
                return false;
            }
        }
        else if (isRequired)
        {
            if (showError)
                displayOkAlert(R.string.paperlessbilling_emailnotificationerror);
            return false;
        }

        return true;
    }

    private boolean validatePhone(boolean isRequired, boolean showError)
    {
        Editable phoneNumber = phone.getText();
        if (phoneNumber.length() > 0)
        {
            if (!WPValidation.validatePhone(phoneNumber.toString()))
            {
                phone.setError(getString(R.string.paperlessbilling_invalidphonenumber));
                return false;
            }
            // After the number passes validation, formatNumber rewrites the Editable in place
            // using the locale's format type, and setText puts the result back into the field,
            // which also clears any error mark through the text watcher.
            int formatType = PhoneNumberUtils.getFormatTypeForLocale(WPLocale.getLocale());
            PhoneNumberUtils.formatNumber(phoneNumber, formatType);
            phone.setText(phoneNumber.toString());
        }
        else if (isRequired)
        {
            if (showError)
                displayOkAlert(R.string.paperlessbilling_textnotificationerror);
            return false;
        }

        return true;
    }
}
