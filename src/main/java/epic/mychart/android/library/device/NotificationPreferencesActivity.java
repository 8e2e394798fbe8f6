/*
 * Lets the user edit the email address and phone number used for notifications, starting from the
 * "email" and "phone" intent extras that the two static factory methods set. setupViews fills both
 * fields and wires the save button. A save checks any non-empty input, puts the original value
 * back in place of a blank field, and passes both values to DeviceManager.savePreferences. On
 * success the values go back to the caller with RESULT_OK and the preferences alert count is
 * reset. onBackPressed compares the originals with the current text to decide whether to leave at
 * once or ask to save or discard, and the dialog callbacks act on that choice.
 */
package epic.mychart.android.library.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.Alert;
import epic.mychart.android.library.springboard.WPAlertInfo;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.ValidationUtil;

/**
 * An activity for editing notification preferences.
 */
public class NotificationPreferencesActivity extends TitledMyChartActivity
{
    private EditText emailEditText;
    private EditText phoneEditText;
    private Button saveButton;
    /**
     * originalEmail and originalPhone come straight from the launching intent and can be null when
     * an extra is absent. They are never changed, so they serve as the baseline for onBackPressed
     * and as the fallback for blank fields when saving.
     */
    private String originalEmail;
    private String originalPhone;

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_notification_preferences_update;
    }

    /**
     * Nothing is fetched, refreshed or retained across recreation; all content comes from the
     * launching intent in setupViews.
     */
    @Override
    protected void loadData()
    {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void saveState(Bundle outState)
    {
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    @Override
    protected void refreshViews()
    {
    }

    @Override
    protected boolean shouldReloadData()
    {
        return false;
    }

    @Override
    protected boolean isRefreshable()
    {
        return false;
    }

    @Override
    protected void setupViews()
    {
        setTitle(getString(R.string.notificationpreferences_title));
        final View view = findViewById(R.id.wp_notification_update_root);
        emailEditText = (EditText)findViewById(R.id.wp_email_edittext);
        phoneEditText = (EditText)findViewById(R.id.wp_phone_edittext);
        saveButton = (Button)findViewById(R.id.wp_notification_savebutton);

        // The root view lookup can return null, so the background colour is applied only when it
        // is found.
        if(view != null)
        {
            view.setBackgroundColor(AppSettings.getBackgroundColor());
        }

        Intent intent = getIntent();
        originalEmail = intent.getStringExtra("email");
        originalPhone = intent.getStringExtra("phone");

        // An existing value is used as both text and hint, so clearing the field still shows the
        // old value greyed out. With no value, the generic label string is the hint.
        if(StringUtil.isNullOrEmpty((CharSequence)originalEmail))
        {
            emailEditText.setHint(R.string.notificationpreferences_email);
        }
        else
        {
            emailEditText.setHint(originalEmail);
            emailEditText.setText(originalEmail);
        }

        if(StringUtil.isNullOrEmpty((CharSequence) originalPhone))
        {
            phoneEditText.setHint(R.string.notificationpreferences_phone);
        }
        else
        {
            phoneEditText.setHint(originalPhone);
            phoneEditText.setText(originalPhone);
        }

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled at once so repeated taps cannot start a second save. Both
                // validation failures and both save callbacks enable it again, while a successful
                // save finishes the activity.
                saveButton.setEnabled(false);

                final String email = emailEditText.getText().toString();
                // An empty field skips validation, and only non-empty text must pass. The phone
                // number is checked only after the email passes, so each tap shows at most one
                // dialog.
                if(!StringUtil.isNullOrEmpty((CharSequence) email) && !ValidationUtil.isValidEmail(email))
                {
                    DialogHelper.showDialog(NotificationPreferencesActivity.this,
                            NotificationPreferencesActivity.this.getString(R.string.wp_general_oops) , NotificationPreferencesActivity.this.getString(R.string.notificationpreferences_alert_validemail));
                    saveButton.setEnabled(true);
                }
                else
                {
                    final String phone = phoneEditText.getText().toString();
                    if(!StringUtil.isNullOrEmpty((CharSequence) phone) && !ValidationUtil.isValidPhone(phone))
                    {
                        DialogHelper.showDialog(NotificationPreferencesActivity.this, NotificationPreferencesActivity.this.getString(R.string.wp_general_oops), NotificationPreferencesActivity.this.getString(R.string.notificationpreferences_alert_validphone));
                        saveButton.setEnabled(true);
                    }
                    else
                    {
                        String newEmail;
                        String newPhone;
                        // If nothing is being added, use one from original.
                        newEmail = StringUtil.isNullOrEmpty((CharSequence) email) ? originalEmail : email;
                        // If a field is cleared and its original was null, null is what gets saved
                        // and returned.
                        newPhone = StringUtil.isNullOrEmpty((CharSequence) phone) ? originalPhone : phone;
                        // Final copies are captured by the anonymous callback for the result
                        // intent.
                        final String emailToSave = newEmail;
                        final String phoneToSave = newPhone;

                        DeviceManager.savePreferences(newEmail, newPhone, new DeviceManager.SavePreferencesCallback()
                        {
                            @Override
                            public void onPreferencesSave()
                            {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("email", emailToSave);
                                resultIntent.putExtra("phone", phoneToSave);
                                // The result uses the same "email" and "phone" keys that the
                                // factories use, so the caller can read the saved values back.
                                setResult(RESULT_OK, resultIntent);
                                // The alert count is zeroed only after the server accepts the
                                // save.
                                AppSettings.setPreferencesAlertCount(0);
                                finish();
                            }

                            @Override
                            public void onFailPreferencesSave()
                            {
                                // Both failure callbacks behave the same: they show a generic
                                // failure message and let the user retry.
                                DialogHelper.showMessage(NotificationPreferencesActivity.this, getString(R.string.notificationpreferences_failed_to_save));
                                saveButton.setEnabled(true);
                            }

                            @Override
                            public void onServerError(ErrorInfo errorInfo)
                            {
                                DialogHelper.showMessage(NotificationPreferencesActivity.this, getString(R.string.notificationpreferences_failed_to_save));
                                saveButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        boolean emailEmpty = false;
        boolean phoneEmpty = false;
        String email = emailEditText.getText().toString();
        String phone = phoneEditText.getText().toString();

        // A field counts as empty only when there was no original and the text is empty. An
        // original of "" is not covered here and falls through to the comparison below, where null
        // is also treated as "".
        if(originalEmail == null && email.isEmpty())
        {
            emailEmpty = true;
        }
        if(originalPhone == null && phone.isEmpty())
        {
            phoneEmpty = true;
        }

        // For example, with no original email, an empty email field, an original phone of "555"
        // and a phone field of "556", emailEmpty is true and phoneEmpty is false. The comparison
        // finds the phone changed, so the save/discard dialog appears.
        if(emailEmpty && phoneEmpty)
        {
            super.onBackPressed();
        }
        else if(!StringUtil.areEqual(originalEmail == null ? "" : originalEmail, email) || !StringUtil.areEqual(originalPhone == null ? "" : originalPhone, phone))
        {
            showConfirmationDialog(R.string.wp_fragment_personalize_alert_save_body, R.string.wp_activity_preferences_alert_title_unsaved_changes, R.string.wp_fragment_personalize_alert_save_save, R.string.wp_fragment_personalize_alert_save_discard);
        }
        else
        {
            super.onBackPressed();
        }
    }

    // Button callbacks for the save/discard dialog shown in onBackPressed.
    @Override
    public void onDialogPositiveClick()
    {
        // Saving from the dialog replays the save button's click, so validation and the
        // asynchronous save run exactly as on a tap. The screen closes only if that save succeeds.
        saveButton.callOnClick();
    }

    @Override
    public void onDialogNegativeClick()
    {
        // This calls the superclass directly, bypassing the unsaved-change check in this class's
        // override.
        super.onBackPressed();
    }

    @Override
    public void onDialogNeutralClick(){}

    /**
     * Creates an intent to return information about notification preferences.
     *
     * @param context  The context to retrieve the intent for.
     * @param alertExt The alert reminder that launches this intent.
     * @return Returns an intent for this activity.
     */
    public static Intent createIntentFromAlert(Context context, Alert alertExt)
    {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        // The alert info supplies both values. setupViews treats a missing or empty value as no
        // value and shows the label hint instead.
        String email = alertExt.getAlertInfo().getValue(WPAlertInfo.InfoKey.EMAIL);
        String phone = alertExt.getAlertInfo().getValue(WPAlertInfo.InfoKey.PHONE);
        intent.putExtra("email", email);
        intent.putExtra("phone", phone);
        return intent;
    }

    /**
     * Creates an intent to return information about notification preferences.
     *
     * @param context The context to retrieve the intent for.
     * @param email   Email address.
     * @param phone   Phone number.
     * @return Returns an intent for this activity.
     */
    public static Intent createIntent(Context context, String email, String phone)
    {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);

        // These keys must match the ones setupViews reads.
        intent.putExtra("email", email);
        intent.putExtra("phone", phone);
        return intent;
    }
}
