/*
 * Lets the user edit the email address and phone number used for notifications and submit them for
 * review. Starting values come from "queryparameters" Parameter extras first, then from plain
 * email and phone extras, and are read in onCreate. loadContent later puts them into the two
 * fields and wires up the accessibility descriptions and the save button. Saving checks the email
 * locally, then calls AccountSettingsRequests.savePreferencesReview. Its callback either shows an
 * error and re-enables the button, or reloads alerts and finishes with a result intent carrying
 * the saved values or verification flags. shouldInterceptBack compares the fields with the
 * starting values to decide whether to warn about unsaved changes.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.ContactInfo;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.EmailValidator;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Allows user to update the contact information used for notifications
 */
public class NotificationPreferencesActivity extends TitledMyChartActivity {
    /**
     * Extra keys used by both factory methods, by onCreate and by the result intent; they are also
     * matched, ignoring case, against query parameter names.
     */
    private static final String EMAIL_KEY = "email";
    private static final String PHONE_KEY = "phone";

    /**
     * Starting values, possibly null; they fill the fields and are the baseline that
     * shouldInterceptBack compares against. Nothing in this class updates them after a save.
     */
    private String emailAddress;
    private String phoneNumber;
    private EditText emailEditText;
    private EditText phoneEditText;
    private Button saveButton;

    /**
     * Only non-blank values are put as extras, so a blank email leaves EMAIL_KEY absent, onCreate
     * reads null, and the field shows its hint instead of text.
     */
    public static Intent createIntentFromContact(Context context, ContactInfo contactInfo){
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        if (!StringUtils.isNullOrWhiteSpace(contactInfo.getEmail())){
            intent.putExtra(EMAIL_KEY, contactInfo.getEmail());
        }
        if (!StringUtils.isNullOrWhiteSpace(contactInfo.getPhoneNumber())){
            intent.putExtra(PHONE_KEY, contactInfo.getPhoneNumber());
        }

        return intent;
    }

    /**
     * Unlike createIntentFromContact, this puts both extras unconditionally, including null or
     * blank values.
     */
    public static Intent createIntent(Context context, String email, String phone) {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        intent.putExtra(EMAIL_KEY, email);
        intent.putExtra(PHONE_KEY, phone);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_act_notification_preferences_update;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null){
            // Parameters from this list take precedence over the plain extras; if a name appears
            // twice, the last matching entry wins because each match overwrites the field.
            ArrayList<Parameter> queryParameters = intent.getParcelableArrayListExtra("queryparameters");
            if (queryParameters != null){
                for (Parameter p : queryParameters){
                    if (EMAIL_KEY.equalsIgnoreCase(p.getName())){
                        emailAddress = p.getValue();
                    }
                    if (PHONE_KEY.equalsIgnoreCase(p.getName())){
                        phoneNumber = p.getValue();
                    }
                }
            }

            // The plain extras are read only when the query parameters gave no usable value for
            // that field, so each field can come from a different source.
            if (TextUtil.isNullOrEmpty(emailAddress)){
                emailAddress = intent.getStringExtra(EMAIL_KEY);
            }
            if (TextUtil.isNullOrEmpty(phoneNumber)){
                phoneNumber = intent.getStringExtra(PHONE_KEY);
            }
        }
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

    }

    @Override
    protected boolean shouldPrefixTitle() {
        return false;
    }

    @Override
    protected void onSaveState(Bundle bundle) {

    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object session) {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onContentFailed() {

    }

    @Override
    protected boolean isAgentModeHidden() {
        return true;
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    /**
     * Looks up views and attaches handlers. The fields assigned here are dereferenced later by the
     * save listener, onRetryDismissed and shouldInterceptBack, so those depend on loadContent
     * having run first.
     */
    @Override
    protected void loadContent() {
        setTitle(getString(R.string.wp_notification_preferences_title));
        View root = findViewById(R.id.wp_notification_update_root);
        emailEditText = findViewById(R.id.wp_email_edittext);
        phoneEditText = findViewById(R.id.wp_phone_edittext);
        saveButton = findViewById(R.id.wp_notification_savebutton);
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // The background is branded only when both the root view and a current theme exist;
        // otherwise the layout's own background stays.
        if (root != null && currentTheme != null){
            root.setBackgroundColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        final TextView emailHeader = findViewById(R.id.wp_email_header);
        // The description is rebuilt each time accessibility queries the header, so it reflects
        // the field's current text: the header, a newline, then the typed address, or the
        // empty-field phrase when the field is blank or whitespace.
        emailHeader.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String headerString = emailEditText.getText().toString();
                if (StringUtils.isNullOrWhiteSpace(headerString)){
                    headerString = getString(R.string.wp_account_settings_empty_field_accessibility_text);
                }
                info.setContentDescription(emailHeader.getText() + "\n" + headerString);
            }
        });

        // Same scheme as the email header, but reading the phone field.
        final TextView phoneHeader = findViewById(R.id.wp_phone_header);
        phoneHeader.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String headerString = phoneEditText.getText().toString();
                if (StringUtils.isNullOrWhiteSpace(headerString)){
                    headerString = getString(R.string.wp_account_settings_empty_field_accessibility_text);
                }
                info.setContentDescription(phoneHeader.getText() + "\n" + headerString);
            }
        });

        // A missing starting value shows a hint rather than text, so the field is actually empty,
        // which matches the null baseline in shouldInterceptBack.
        if (TextUtil.isNullOrEmpty(emailAddress)){
            emailEditText.setHint(R.string.wp_notificationpreferences_email);
        }else{
            emailEditText.setText(emailAddress);
        }
        if (TextUtil.isNullOrEmpty(phoneNumber)){
            phoneEditText.setHint(R.string.wp_notificationpreferences_phone);
        }else{
            phoneEditText.setText(phoneNumber);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once to block repeat taps. Every path that leaves the screen open
                // re-enables it; the verification dialog's Verify and Later buttons finish the
                // activity instead.
                saveButton.setEnabled(false);
                // An empty email skips format validation, so clearing the address is allowed; only
                // a non-empty value must pass EmailValidator.
                final String email = TextUtil.trim(emailEditText.getText().toString());
                if (!TextUtil.isNullOrEmpty(email) && !EmailValidator.isValidEmail( email)){
                    AlertDialogHelper.showAlert(NotificationPreferencesActivity.this,
                            getString(R.string.wp_generic_alert_title),
                            getString(R.string.wp_notificationpreferences_alert_validemail));
                    saveButton.setEnabled(true);
                    return;
                }
                // The phone number is not validated locally; the server review reports an invalid
                // phone through onReviewFailed.
                final String phone = TextUtil.trim(phoneEditText.getText().toString());
                AccountSettingsRequests.savePreferencesReview(email,
                        phone,
                        new AccountSettingsRequests.SavePreferencesReviewCallback() {
                            @Override
                            public void onError(MyChartError error) {
                                AlertDialogHelper.showErrorAlert(NotificationPreferencesActivity.this,
                                        getString(R.string.wp_notificationpreferences_failed_to_save));
                                saveButton.setEnabled(true);
                            }

                            @Override
                            public void onReviewSaved(boolean emailChanged, boolean mobileChanged, boolean skipVerification) {
                                // On every successful review, alerts are reloaded for the current
                                // user's first patient before any result is chosen.
                                AlertManager.getInstance().loadAlerts(NotificationPreferencesActivity.this, WPUser.getCurrentUserOrNew().getPatientAt(0));
                                Intent returnIntent = new Intent();
                                // The verification prompt appears only when the server supports
                                // contact verification and the review did not ask to skip it;
                                // otherwise the saved values go straight back to the caller.
                                if (BaseFeatureType.CONTACT_VERIFICATION.isServerSupported() && !skipVerification) {
                                    AlertDialog.Builder bldr = new AlertDialog.Builder(NotificationPreferencesActivity.this);
                                    String title = null;
                                    // Picks one flag extra based on which values changed. For
                                    // example, if only the email changed,
                                    // launch_email_verification is set; if both changed, the
                                    // combined contact flag is set instead.
                                    if(emailChanged && mobileChanged) {
                                        title = getString(R.string.wp_contact_verification_popup_both);
                                        returnIntent.putExtra("launch_contact_verification", true);
                                    } else if (emailChanged){
                                        title = getString(R.string.wp_contact_verification_popup_email);
                                        returnIntent.putExtra("launch_email_verification", true);
                                    } else if (mobileChanged) {
                                        title = getString(R.string.wp_contact_verification_popup_mobile);
                                        returnIntent.putExtra("launch_mobile_verification", true);
                                    }

                                    // No title means neither value changed, so there is nothing to
                                    // verify and the activity finishes with the saved values, the
                                    // same as the non-verification path.
                                    if (TextUtil.isNullOrEmpty(title)) {
                                        returnIntent.putExtra(EMAIL_KEY, email);
                                        returnIntent.putExtra(PHONE_KEY, phone);
                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();
                                        return;
                                    }

                                    bldr.setTitle(title)
                                            .setPositiveButton(getString(R.string.wp_contact_verification_verify_button), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    WebSessionManager.getCurrentPatientContext();
                                                    // Only Verify returns RESULT_OK with the flag extra;
                                                    // the caller decides which verification to start.
                                                    setResult(Activity.RESULT_OK, returnIntent);
                                                    finish();
                                                }
                                            }).setNegativeButton(getString(R.string.wp_contact_verification_later_button), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Later finishes without calling setResult, so the
                                                    // caller receives the activity's default canceled
                                                    // result and no values.
                                                    finish();
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    // Cancelling the dialog, for example with back,
                                                    // leaves the screen open, so the button is
                                                    // re-enabled to allow another save.
                                                    saveButton.setEnabled(true);
                                                }
                                            }).create().show();


                                } else {
                                    returnIntent.putExtra(EMAIL_KEY, email);
                                    returnIntent.putExtra(PHONE_KEY, phone);
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                }
                            }

                            @Override
                            public void onReviewFailed(boolean isPhoneValid) {
                                // With a valid phone the save itself failed; otherwise the phone
                                // number is reported as invalid.
                                if(isPhoneValid){
                                    AlertDialogHelper.showErrorAlert(NotificationPreferencesActivity.this,
                                            getString(R.string.wp_notificationpreferences_failed_to_save));
                                }else{
                                    AlertDialogHelper.showAlert(NotificationPreferencesActivity.this,
                                            getString(R.string.wp_generic_alert_title),
                                            getString(R.string.wp_notificationpreferences_alert_validphone));
                                }
                                saveButton.setEnabled(true);
                            }
                        });
            }
        });


    }

    /**
     * Dismissing an OK alert closes the screen, while dismissing an error alert leaves it open.
     */
    @Override
    public void onOkDismissed() {
        finish();
    }

    @Override
    public void onErrorDismissed() {

    }

    @Override
    public void onRetryDismissed() {
        // Retry replays the save by simulating a tap, so the fields are re-read and the same
        // validation runs again.
        saveButton.callOnClick();
    }

    /**
     * Returns true, after showing the unsaved-changes choice dialog, when either field differs
     * from its starting value; false means back is not intercepted.
     */
    @Override
    public boolean shouldInterceptBack() {
        String currentEmailText = emailEditText.getText().toString();
        String currentPhoneText = phoneEditText.getText().toString();
        boolean emailUnchanged;
        // A null baseline counts as unchanged only if the field is empty. Otherwise the raw,
        // untrimmed field text must equal the stored value exactly.
        if (emailAddress == null) {
            emailUnchanged = currentEmailText.isEmpty();
        }
        else {
            emailUnchanged = TextUtil.isEqual(emailAddress, currentEmailText);
        }
        boolean phoneUnchanged;
        if(phoneNumber == null) {
            phoneUnchanged = currentPhoneText.isEmpty();
        }
        else {
            phoneUnchanged = TextUtil.isEqual(phoneNumber, currentPhoneText);
        }
        if(emailUnchanged && phoneUnchanged) {
            return false;
        }
        else {
            showChoiceDialog(R.string.wp_personalize_unsaved_updates_message, R.string.wp_activity_preferences_alert_title_unsaved_changes, R.string.wp_personalize_unsaved_updates_save_button, R.string.wp_personalize_unsaved_updates_discard_button);
            return true;
        }
    }
}
