/*
 * Drives the second login step. Depending on the configured methods, the user either chooses where
 * to have a one-time code sent or is told one was sent, then enters it and, on success, completes
 * authentication and leaves the login flow. setupViews reads the comma-separated contact methods,
 * where "1" is email and "2" is phone (the values the two buttons send), and decides whether to
 * show the choice buttons or the code input. sendCode and validateCode each build an XML request
 * with RequestBuilder and send it without a progress dialog, hiding their buttons behind a spinner
 * until the callback restores them. A DEVICEISTRUSTED send reply or a SUCCESS validate reply leads
 * to finishLogin. codeSent, sendRequestPending and the main text go into the saved bundle, so a
 * recreated activity shows the same stage.
 */
package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.device.DeviceManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.session.SessionCache;
import epic.mychart.android.library.session.SessionState;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.ErrorHandler;
import epic.mychart.android.library.utilities.LocaleHelper;
import epic.mychart.android.library.utilities.RequestBuilder;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UserSession;

import java.util.Arrays;
import java.util.List;

/**
 * Activity for inputting two factor code to log in.
 *
 */
public class TwoFactorActivity extends PreLoginMyChartActivity {
    /**
     * Bundle keys for codeSent, sendRequestPending and the main text, in that order; saveState and
     * restoreState must use the same keys.
     */
    private final static String SIS_KEY = "sis";
    private final static String SRS_KEY = "srs";
    private final static String MT_KEY = "mt";

    private boolean codeSent; // whether a code has been sent to the user
    private boolean sendRequestPending; // whether a send code request is pending
    /**
     * A comma-separated list read once in onCreate. It may be null or empty, in which case
     * setupViews shows the no-contact-methods error.
     */
    private String contactMethods;
    /**
     * The main text read back from the bundle; setupViews applies it only when codeSent is true.
     */
    private String savedMainText;

    private LinearLayout inputLayout;
    private LinearLayout sendLayout;
    private TextView mainText;
    private EditText codeInput;
    private CheckBox trustDeviceCheckBox;
    private Button submitButton;
    private ProgressBar sendingProgress;
    private ProgressBar validatingProgress;

    @Override
    protected boolean isLoginInProgress() {
        // Always true: the whole time this screen is shown counts as an in-progress login.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_twofactor);

        // Read once per creation, so a settings change while the screen is open is not seen until
        // the activity is created again.
        contactMethods = AppSettings.getTwoFactorContactMethods();
    }

    @Override
    protected void setupViews() {
        BrandingTheme theme = AppSettings.getCurrentTheme();

        ErrorHandler.setStatusBarColor(this,getResources().getColor(R.color.Black));
        setTitle(R.string.wp_twofactor_title);

        int bg_color = theme.getBackgroundColor();
        int accent_color = theme.getAccentColor();

        // The root view gets the theme background, while the shared contentView, if present, gets
        // the content background as a flat ColorDrawable.
        View view = (View) findViewById(R.id.wp_Twofactor_Root);
        if (view != null) view.setBackgroundColor(bg_color);

        if (contentView != null) {
            int content_background_color = theme.getContentBackgroundColor();
            Drawable gradient = new ColorDrawable(content_background_color);
            contentView.setBackgroundDrawable(gradient);
        }

        Button email = (Button) findViewById(R.id.wp_TwoFactor_Email);
        if (email != null) {
            email.setTextColor(accent_color);
            Drawable[] drawables = email.getCompoundDrawablesRelative();
            // Index 0 of getCompoundDrawablesRelative is the start drawable. It is tinted with the
            // accent color so it matches the button text.
            ErrorHandler.tintDrawable(drawables[0], accent_color);
        }

        Button phone = (Button) findViewById(R.id.wp_TwoFactor_Phone);
        if (phone != null) {
            phone.setTextColor(accent_color);
            Drawable[] drawables = phone.getCompoundDrawablesRelative();
            ErrorHandler.tintDrawable(drawables[0], accent_color);
        }

        submitButton = (Button) findViewById(R.id.wp_TwoFactor_Submit);
        inputLayout = (LinearLayout) findViewById(R.id.wp_TwoFactor_inputlayout);
        mainText = (TextView) findViewById(R.id.wp_TwoFactor_MainText);
        TextView toText = (TextView) findViewById(R.id.wp_TwoFactor_ResendText);
        TextView errorMessage = (TextView) findViewById(R.id.wp_TwoFactor_ErrorText);
        codeInput = (EditText) findViewById(R.id.wp_TwoFactor_CodeInput);
        trustDeviceCheckBox = (CheckBox) findViewById(R.id.wp_TwoFactor_CheckBox);
        sendLayout = (LinearLayout) findViewById(R.id.wp_TwoFactor_SendLayout);
        sendingProgress = (ProgressBar) findViewById(R.id.wp_TwoFactor_Sending_Progress);
        validatingProgress = (ProgressBar) findViewById(R.id.wp_TwoFactor_Validating_Progress);

        if(codeSent) {
            // activity is being recreated and code has already been sent
            inputLayout.setVisibility(View.VISIBLE);
            // savedMainText is the text captured in saveState, so the "code sent to" message for
            // the channel in use comes back after recreation.
            mainText.setText(savedMainText);
            sendLayout.setVisibility(View.VISIBLE);
        }

        if(!AppSettings.isTrustDeviceAllowed()) {
            // Hidden when trusting the device is not allowed. validateCode checks the same setting
            // again before sending "true".
            trustDeviceCheckBox.setVisibility(View.GONE);
        }

        if(StringUtil.isNullOrEmpty((CharSequence) contactMethods)) {
            // With no contact methods, only the error text is shown; neither the input nor the
            // send layout is made visible here.
            errorMessage.setText(getString(R.string.wp_twofactor_nocontactmethods, AppSettings.getOrganizationName()));
            errorMessage.setVisibility(View.VISIBLE);
        }
        else {
            // Splits on commas along with any surrounding whitespace, so "1, 2" and "1,2" both
            // give ["1", "2"].
            String[] contactMethodsArray = contactMethods.split("\\s*,\\s*");
            List<String> contactMethodList = Arrays.asList(contactMethodsArray);

            // Both email and phone are available, so the user has to choose. Only the send buttons
            // are shown, and no code is treated as sent.
            if(contactMethodList.contains("1") && contactMethodList.contains("2")) {
                if (!codeSent) {
                    mainText.setText("");
                    toText.setText(R.string.wp_twofactor_choosemethod);
                    sendLayout.setVisibility(View.VISIBLE);
                    codeSent = false;
                }
            }
            else {
                // If "1" is absent, the SMS message is shown and the email button is hidden; this
                // also covers a list such as ["3"] that has neither value. Otherwise "2" must be
                // absent, so the email message is shown and the phone button is hidden.
                if(!contactMethodList.contains("1")) {
                    mainText.setText(getString(R.string.wp_twofactor_sentcode_sms, AppSettings.getOrganizationName()));
                    email.setVisibility(View.GONE);
                }
                else if(!contactMethodList.contains("2")) {
                    mainText.setText(getString(R.string.wp_twofactor_sentcode_email, AppSettings.getOrganizationName()));
                    phone.setVisibility(View.GONE);
                }

                // With a single method, the code is treated as already sent: the input appears at
                // once and codeSent becomes true without a send request here. The send layout
                // stays visible so the remaining button can request another code.
                if(!codeSent) {
                    inputLayout.setVisibility(View.VISIBLE);
                    sendLayout.setVisibility(View.VISIBLE);
                    codeSent = true;
                }
            }
        }

        // Each button sends its contact-method value: email sends "1" and phone sends "2". Both
        // listeners are attached even when one button has been hidden above.
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorHandler.hideKeyboard(v);
                sendCode("1");
            }
        });

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorHandler.hideKeyboard(v);
                sendCode("2");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode();
            }
        });

        // Enter on key-down submits the code and returns true, consuming the event so the EditText
        // does not handle it further. Every other key returns false and is handled normally.
        this.codeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            validateCode();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Requests a code for the given destination. The response callback decides whether to show the
     * input, finish login or show an error.
     */
    private void sendCode(final String destination){
        ServiceRequest<String> serviceRequest = new ServiceRequest<String>(this, new ResponseCallback<String>() {
            @Override
            public void onResponse(String responseBody) throws Throwable {
                sendingProgress.setVisibility(View.GONE);
                TwoFactorResponse parser = new TwoFactorResponse();
                // The root element name has to match the reply from auth/twofactor/sendcode.
                // sendRequestPending is cleared only once a reply has been parsed.
                parser.parse(ResponseParser.parse(responseBody), "TwoFactorCodeSendResponse");
                sendRequestPending = false;

                // CODESENT shows the input and the channel-specific message. DEVICEISTRUSTED skips
                // code entry and goes straight to finishLogin. Any other status shows a send error
                // and brings the send buttons back.
                switch(parser.getSendStatus()) {
                case CODESENT:
                    // The input is revealed only the first time; on a resend it is already
                    // visible.
                    if(!codeSent) {
                        inputLayout.setVisibility(View.VISIBLE);
                    }

                    if(destination.equals("1")) {
                        mainText.setText(getString(R.string.wp_twofactor_sentcode_email, AppSettings.getOrganizationName()));
                    } else {
                        mainText.setText(getString(R.string.wp_twofactor_sentcode_sms, AppSettings.getOrganizationName()));
                    }
                    sendLayout.setVisibility(View.VISIBLE);
                    codeSent = true;
                    break;

                case DEVICEISTRUSTED:
                    finishLogin();
                    break;

                default: // error
                    sendLayout.setVisibility(View.VISIBLE);
                    TwoFactorActivity.this.showAlert(R.string.wp_twofactor_senderror, 0, false, new Object[0]);
                    break;
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                sendingProgress.setVisibility(View.GONE);
                sendLayout.setVisibility(View.VISIBLE);
                TwoFactorActivity.this.handleRequestError(info, true);
            }
        });

        // The send buttons are hidden before the request so that a second send cannot start while
        // this one is in flight. onError and each response status except DEVICEISTRUSTED show them
        // again.
        sendLayout.setVisibility(View.GONE);
        sendingProgress.setVisibility(View.VISIBLE);

        try {
            RequestBuilder requestBuilder = new RequestBuilder(ServiceRequest.ServiceType.MyChart_2015_Service);
            requestBuilder.startDocument();

            requestBuilder.startElement("TwoFactorCodeSendRequest");
            requestBuilder.addElement("Destination", destination);
            requestBuilder.addElement("DeviceID", UserSession.getDeviceId());
            requestBuilder.addElement("AppID", "2");
            requestBuilder.endElement("TwoFactorCodeSendRequest");

            requestBuilder.endDocument();
            serviceRequest.setShowProgressDialog(false);
            serviceRequest.setServiceType(ServiceRequest.ServiceType.MyChart_2015_Service);
            serviceRequest.sendRequest("auth/twofactor/sendcode", requestBuilder.toString(), -1);
        }
        catch(Exception e) {
            ErrorInfo info = new ErrorInfo();
            info.setException(e);
            // An exception while building or sending goes to handleRequestError with false, where
            // onError passes true.
            TwoFactorActivity.this.handleRequestError(info, false);
        }
    }

    /**
     * Submits the typed code along with device details and the trust choice. The submit button is
     * hidden behind a spinner until the callback, which restores it for every outcome except
     * SUCCESS and ACCOUNTDISABLED.
     */
    private void validateCode() {
        ServiceRequest<String> serviceRequest = new ServiceRequest<String>(this, new ResponseCallback<String>() {
            @Override
            public void onResponse(String responseBody) throws Throwable {
                validatingProgress.setVisibility(View.GONE);
                TwoFactorResponse parser = new TwoFactorResponse();
                // Parsed against TwoFactorCodeValidateResponse, the root element of the reply from
                // auth/twofactor/validatecode.
                parser.parse(ResponseParser.parse(responseBody), "TwoFactorCodeValidateResponse");

                switch(parser.getValidateStatus()) {
                    case SUCCESS:
                        finishLogin();
                        break;

                    case ACCOUNTDISABLED:
                        // After this alert the submit button stays hidden, so no further code can
                        // be submitted from this screen.
                        TwoFactorActivity.this.showAlert(R.string.wp_twofactor_accountdisabled, 0, true, new Object[0]);
                        break;

                    case FAILURE:
                        submitButton.setVisibility(View.VISIBLE);
                        TwoFactorActivity.this.showAlert(R.string.wp_twofactor_incorrectinput, 0, false, new Object[0]);
                        break;

                    case EXPIRED:
                        submitButton.setVisibility(View.VISIBLE);
                        TwoFactorActivity.this.showAlert(R.string.wp_twofactor_codeexpired, 0, true, new Object[0]);
                        break;

                    default: // error
                        submitButton.setVisibility(View.VISIBLE);
                        TwoFactorActivity.this.showAlert(R.string.wp_twofactor_validateerror, 0, false, new Object[0]);
                        break;
                }
            }

            @Override
            public void onError(ErrorInfo info) {
                validatingProgress.setVisibility(View.GONE);
                submitButton.setVisibility(View.VISIBLE);
                TwoFactorActivity.this.handleRequestError(info, true);
            }
        });

        String code = codeInput.getText().toString();

        // An empty field sends nothing and gives no feedback. Input is not trimmed, so a code made
        // only of spaces is sent as typed.
        if(!code.equals("")) {
            String trustDevice = "false";

            // Both conditions must hold, so a checked box still sends "false" whenever the setting
            // disallows trusting the device.
            if(trustDeviceCheckBox.isChecked() && AppSettings.isTrustDeviceAllowed()) {
                trustDevice = "true";
            }

            try {
                RequestBuilder requestBuilder = new RequestBuilder(ServiceRequest.ServiceType.MyChart_2015_Service);
                requestBuilder.startDocument();

                requestBuilder.startElement("TwoFactorCodeValidateRequest");
                requestBuilder.addElement("Code", code);
                requestBuilder.startElement("Device");
                requestBuilder.addElement("App", "2");
                requestBuilder.addElement("ID", UserSession.getDeviceId());
                requestBuilder.addElement("Model", UserSession.getDeviceModel());
                requestBuilder.addElement("Name", UserSession.getDeviceName());
                requestBuilder.endElement("Device");
                requestBuilder.addElement("TrustThisDevice", trustDevice);
                requestBuilder.endElement("TwoFactorCodeValidateRequest");

                requestBuilder.endDocument();

                // The spinner swap happens only after the XML is fully built, so an exception
                // while building leaves the submit button visible.
                validatingProgress.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.INVISIBLE);
                serviceRequest.setShowProgressDialog(false);
                serviceRequest.setServiceType(ServiceRequest.ServiceType.MyChart_2015_Service);
                serviceRequest.sendRequest("auth/twofactor/validatecode", requestBuilder.toString(), -1);
            }
            catch(Exception e) {
                ErrorInfo info = new ErrorInfo();
                info.setException(e);
                TwoFactorActivity.this.handleRequestError(info, false);
            }
        }
    }

    /**
     * Makes the final authenticate call after the second step succeeds or is skipped. On Success
     * it registers the device, gets the intent for the next screen, exits the login flow, notifies
     * SessionCache and SessionState, and then starts that screen. Any other status shows an alert
     * chosen from the status.
     */
    private void finishLogin() {
        ServiceRequest<AuthenticateResponse.Status> request = new ServiceRequest<AuthenticateResponse.Status>(this, new ResponseCallback<AuthenticateResponse.Status>() {
            @Override
            public void onResponse(AuthenticateResponse.Status result) {
                if (result == AuthenticateResponse.Status.Success) {
                    // Authentication successful
                    DeviceManager.registerDevice(TwoFactorActivity.this, false, null);

                    Intent intent = LoginDestination.getNextActivityIntent(TwoFactorActivity.this);

                    TwoFactorActivity.this.exitLoginFlow();

                    SessionCache.onLogin();
                    SessionState.onLogin();
                    startActivity(intent);
                } else {
                    // This default covers every status except NoResponse and NoAccess; for
                    // example, NoAccess switches it to login_alertnoaccess.
                    int responseType = R.string.login_alertgeneral;
                    // The locale is applied to the resources before the alert text is looked up.
                    LocaleHelper.applyLocale(TwoFactorActivity.this.getResources());
                    switch (result) {
                        case NoResponse: responseType = R.string.login_alertservererror; break;
                        case NoAccess: responseType = R.string.login_alertnoaccess; break;
                    }
                    TwoFactorActivity.this.showAlert(responseType, 0, true, new Object[0]);
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) throws Throwable {
                TwoFactorActivity.this.handleLoginError(errorInfo, false, true);
            }
        });

        request.authenticate();
    }

    @Override
    protected void loadData() { }

    @Override
    protected void saveState(Bundle outBundle) {
        // The text is saved exactly as displayed, so whichever channel message setupViews or
        // sendCode last wrote survives recreation.
        outBundle.putBoolean(SIS_KEY, codeSent);
        outBundle.putBoolean(SRS_KEY, sendRequestPending);
        outBundle.putString(MT_KEY, mainText.getText().toString());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Missing keys read as false and null, the Bundle defaults, which match a fresh screen
        // with no code sent.
        codeSent = savedInstanceState.getBoolean(SIS_KEY);
        sendRequestPending = savedInstanceState.getBoolean(SRS_KEY);
        savedMainText = savedInstanceState.getString(MT_KEY);
    }

    /**
     * These hooks report no retained data, no refresh and no loading, because every request result
     * is applied straight to the views in its callback.
     */
    @Override
    protected Object getRetainedData() { return null; }

    @Override
    protected boolean restoreRetainedData(Object refreshData) { return false; }

    @Override
    protected void refreshViews() { }

    @Override
    protected boolean needsRefresh() { return false; }

    @Override
    protected boolean isLoadingData() { return false; }
}
