/*
 * Runs the password change screen for two flows, chosen by the PASSWORDCHANGETYPE extra: setting a
 * new password after expiry, or resetting it with the current password. A Compose view reports
 * each field's text through setter lambdas into three state strings. Its submit action validates
 * those strings locally, then calls PasswordResetService, which answers through this activity's
 * callbacks. A response either goes down the success path, which ensures the device is registered
 * and then finishes, or shows an error dialog whose dismissal may log the user out. The expiry
 * flow broadcasts its outcome and sets it as the result, and closing the screen before the
 * workflow completes reports a generic error.
 */
package epic.mychart.android.library.accountsettings;

import kotlin.Unit;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.widget.NestedScrollView;

import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.PreLoginUtils;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.utilities.AuditLogger;

import kotlin.Unit;

/**
 * The <code>PasswordChangeActivity</code> is used to update/reset the user's password
 */

public class PasswordChangeActivity extends MyChartActivity implements PasswordResetService.SetPasswordCallback, PasswordResetService.ResetPasswordCallback{
    /**
     * Extra key under which the enum itself is stored as a Serializable.
     */
    private static final String PASSWORDCHANGETYPE = "PASSWORDCHANGETYPE";

    /**
     * Each constant carries an integer code, and getEnum maps codes back to constants. For
     * example, getEnum(2) gives PasswordReset, while an unlisted code such as 1 gives Unknown.
     */
    public enum PasswordChangeType {
        Unknown(0),
        PasswordReset(2),
        PasswordExpiryRef(3);

        private final int _value;

       PasswordChangeType(int val) {
            _value = val;
        }

        public static PasswordChangeType getEnum(int val) {
           PasswordChangeType[] messagePrefStatus = values();
            for (PasswordChangeType pref : messagePrefStatus) {
                if (pref.getValue() == val) {
                    return pref;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Decides which fields are required, which service call is made, and the title, icon and
     * theming.
     */
    private PasswordChangeType passwordChangeType;
    /**
     * Set just before each deliberate finish; onDestroy reports a failure while it is still false.
     */
    private boolean workflowComplete;
    private View loadingView;
    private NestedScrollView rootScrollView;
    private ComposeView composeView;

    //State objects
    private String currentPassword = "";
    private String newPassword = "";
    private String confirmPassword = "";

    public static Intent createIntent(Context context, PasswordChangeType passwordChangeType){
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        intent.putExtra(PASSWORDCHANGETYPE, passwordChangeType);
        return intent;
    }

    /**
     * For callers that build their own intent; stores the type under the same key that
     * createIntent uses.
     */
    public static void putPasswordChangeType(Intent launchingIntent, PasswordChangeActivity.PasswordChangeType type){
        launchingIntent.putExtra(PasswordChangeActivity.PASSWORDCHANGETYPE, type);
    }

    /**
     * Returns Unit so it matches Kotlin function types.
     */
    private Unit submitPasswordChange() {
        sendPasswordRequest();
        return Unit.INSTANCE;
    }

    private void logout() {
        AuditLogger.logout(this);
    }

    /**
     * Validate password fields and perform endpoint request
     */
    private void sendPasswordRequest() {
        // A failed check has already shown a toast, so nothing more happens.
        if (!validateFields()) {
            return;
        }

        // Expiry sends only the new password, while reset also sends the current one. The loading
        // view shown here is hidden again in each response and error callback. The Unknown type
        // can pass validation but sends nothing.
        if (isPasswordExpiry()) {
            loadingView.setVisibility(View.VISIBLE);
            PasswordResetService.setNewPassword(newPassword,this);
        } else if (isPasswordReset()) {
            loadingView.setVisibility(View.VISIBLE);
            PasswordResetService.resetPassword(currentPassword, newPassword, this);
        }
    }

    private boolean validateFields(){
        // The match check runs first for every type, so two equally blank fields pass it and are
        // caught by the blank checks below. For example, new "a" with confirm "b" shows the
        // not-same toast even when the current password is empty.
        if (!this.newPassword.equals(this.confirmPassword)) {
            Toast.makeText(this, getString(R.string.wp_settings_password_confirm_not_same), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (isPasswordExpiry()) {
            if (StringUtils.isNullOrWhiteSpace(this.newPassword) || StringUtils.isNullOrWhiteSpace(this.confirmPassword)) {
                Toast.makeText(this, getString(R.string.wp_settings_password_fields_blank), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else if (isPasswordReset()) {
            if (StringUtils.isNullOrWhiteSpace(this.currentPassword) || StringUtils.isNullOrWhiteSpace(this.newPassword) || StringUtils.isNullOrWhiteSpace(this.confirmPassword)) {
                Toast.makeText(this, getString(R.string.wp_settings_password_fields_blank), Toast.LENGTH_SHORT).show();
                return false;
            }
            // Reset also rejects a new password that exactly equals the current one.
            if (this.currentPassword.equals(this.newPassword)) {
                Toast.makeText(this, getString(R.string.wp_settings_password_fields_same), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    protected boolean isPasswordExpiry() {
        return passwordChangeType == PasswordChangeType.PasswordExpiryRef;
    }

    protected boolean isPasswordReset() {
        return passwordChangeType == PasswordChangeType.PasswordReset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent != null) {
            // Casts the Serializable extra back to the enum; a missing extra leaves the type null.
            passwordChangeType = (PasswordChangeType) intent.getSerializableExtra(PASSWORDCHANGETYPE);
        }

        setContentView(R.layout.wp_act_password_change_activity);

        // The expiry flow never sets up the action bar views, and no flow does when the manager
        // hides the toolbar.
        if (!isPasswordExpiry() && !MyChartManager.shouldHideToolBar()) {
            setUpActionBarViews();
        }

        MyChartActivitySystemBarsKt.applySystemBarInsets(
                this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_password_change_root_view)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the logout menu only if it is not already present and branding enables it.
        if (menu.findItem(R.id.myc_postloginmenu_logout) == null && 
            getResources().getBoolean(R.bool.Branding_Enable_Logout_Button)) {
            getMenuInflater().inflate(R.menu.wp_post_login, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen without a deliberate finish, for example with back, broadcasts and
        // sets a failed GENERIC_ERROR result.
        if(!workflowComplete){
            finishWithResult(false, LoginResultCode.GENERIC_ERROR);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.myc_postloginmenu_logout) {
            logout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(!isFinishing()) {
            refreshContent();
        }
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {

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
    protected boolean usesCustomActionBar() {
        return true;
    }

    /**
     * Service errors hide the loading view and pass to the inherited error display, the same as
     * onError.
     */
    @Override
    public void onSetPasswordError(MyChartError error) {
        loadingView.setVisibility(View.GONE);
        showError(error, true);
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    protected void onContentFailed() {

    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected void loadContent() {
        loadingView = findViewById(R.id.password_loading);
        rootScrollView = findViewById(R.id.wp_password_change_root_view);
        composeView = findViewById(R.id.wp_password_change_compose_view);

        // Expiry uses a fixed white background and passes no theme to the Compose view; other
        // types use the branded background when a theme exists.
        if (!isPasswordExpiry()){
            IPETheme currentTheme = ContextProvider.getCurrentTheme();
            if (currentTheme != null){
                rootScrollView.setBackgroundColor(currentTheme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }else{
            rootScrollView.setBackgroundColor(Color.WHITE);
        }

        // Only the expiry type hides the icon; Unknown keeps the default title and icon.
        boolean showIcon = true; //default for password change or login reset
        switch (passwordChangeType) {
            case Unknown:
                break;
            case PasswordExpiryRef:
                setTitle(CustomStrings.get(this, CustomStrings.StringType.EXPIRED_PASSWORD_TITLE));
                showIcon = false;
                setIconVisibility(View.GONE);
                break;
            case PasswordReset:
                updateHeaderImage(null, WPUser.getCurrentUser());
                setTitle(CustomStrings.get(this, CustomStrings.StringType.PASSWORD_RESET_TITLE));
                break;
        }

        String passwordRequirementsText = null;
        // When the current server supports the central feature, a fixed subtitle is used;
        // otherwise the custom password requirements string is shown.
        if(WebServer.currentServer != null && WebServer.currentServer.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
            passwordRequirementsText = getString(R.string.wp_settings_create_password_subtitle_mcc);
        } else {
            passwordRequirementsText = CustomStrings.get(this, CustomStrings.StringType.PASSWORD_REQUIREMENTS);
        }

        IPETheme theme = null;
        if ( !isPasswordExpiry()) {
            theme = ContextProvider.getCurrentTheme();
        }
        // Each field lambda writes directly into the state strings, so the values seen on submit
        // are always the latest typed text.
        PasswordChangeCompose.setupPasswordChangeCompose(composeView, showIcon, passwordRequirementsText, theme,
            currentPassword -> { setCurrentPassword(currentPassword); return Unit.INSTANCE; },
            newPassword -> { setNewPassword(newPassword); return Unit.INSTANCE; },
            confirmPassword -> { setConfirmPassword(confirmPassword); return Unit.INSTANCE; },
            () -> { submitPasswordChange(); return Unit.INSTANCE; }
        );

        DeviceTimer.start();
    }

    @Override
    public void onError(MyChartError myChartError) {
        loadingView.setVisibility(View.GONE);

        showError(myChartError, true);
    }

    private void onErrorDialogDismissed(PasswordResetResponse response, DialogInterface dialogInterface) {
        // Only a too-many-attempts response logs the user out once the dialog closes; other errors
        // leave the form open for another try.
        if (response.getPasswordStatus() == PasswordResetResponse.PasswordStatus.PasswordStatusTooManyAttempts){
            logout();
        }
    }

    private void finishWithResult(boolean isSuccess, LoginResultCode resultCode) {
        // Failure builds the login result intent from the given code, while success uses a plain
        // intent. Both get the completion action and a boolean extra, are broadcast, and become
        // the activity result: 10000 on success, RESULT_CANCELED on failure.
        Intent intent = (isSuccess) ? new Intent() : PreLoginUtils.createLoginResultIntent(resultCode);
        intent.setAction("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PASSWORD_CHANGE_COMPLETE");
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_PASSWORD_CHANGE_WORKFLOW_COMPLETE", isSuccess);
        BroadcastManager.sendBroadcast(this, intent);
        dismissProgressIfShowing();

        if (isSuccess) {
            setResult(10000, intent);
        } else {
            setResult(Activity.RESULT_CANCELED, intent);
        }

        // Set before finish so that onDestroy does not send a second, failing result.
        workflowComplete = true;
        finish();
    }

    private void showPasswordResponse(PasswordResetResponse response) {
        String message = "";
        // A null status is treated as Unknown and falls through to the default message.
        switch (response.getPasswordStatus() != null ? response.getPasswordStatus() : PasswordResetResponse.PasswordStatus.PasswordStatusUnknown) {
            case PasswordStatusSuccess:
                String currentUserName = WPUser.getCurrentUserOrNew().getUsername();
                // Success shows no dialog. It checks the device registration using the new
                // password, and either outcome shows a toast and finishes, with a different
                // message when the check fails.
                PasswordResetService.ensureDeviceAdded(this, currentUserName, newPassword, new PasswordResetService.DeviceCheckCallback() {
                    @Override
                    public void onFailure() {
                        showMessage(PasswordChangeActivity.this, getString(R.string.wp_password_update_issue_updating_auth_tokens));
                    }

                    @Override
                    public void onSuccess() {
                        showMessage(PasswordChangeActivity.this, getString(R.string.wp_settings_password_change_success_message));
                    }
                });
                return;
            case PasswordStatusTooManyAttempts:
                message = getString(R.string.wp_account_settings_password_error_too_many_attempts);
                break;
            case PasswordStatusErrorAlphanumeric:
                message = getString(R.string.wp_settings_password_error_alphanumeric);
                break;
            case PasswordStatusErrorCase:
                message = getString(R.string.wp_settings_password_error_upperandlowercase);
                break;
            case PasswordStatusErrorID:
                message = getString(R.string.wp_settings_password_error_id);
                break;
            case PasswordStatusErrorSpecialCharacters:
                message = getString(R.string.wp_settings_password_error_special_character);
                break;
            case PasswordStatusErrorIncorrectLength:
                // The length message is filled with the server's minimum and maximum; for example,
                // 8 and 20 produce a message quoting both numbers.
                message = getString(R.string.wp_settings_password_error_length, String.valueOf(response.getMinPasswordLength()), String.valueOf(response.getMaxPasswordLength()));
                break;
            case PasswordStatusErrorIncorrectOld:
                message = getString(R.string.wp_settings_password_error_incorrect_old);
                break;
            case PasswordStatusExpired:
                message = getString(R.string.wp_settings_password_expired);
                break;
            case PasswordStatusErrorReusedTooSoon:
                message = getString(R.string.wp_settings_password_reused_too_soon);
                break;
            default:
                message = getString(R.string.wp_settings_password_error_unknown);
                break;

        }
        AlertDialog dlog = new AlertDialog.Builder(this).create();
        // Touching outside does not close the dialog, so the dismissal handler runs after OK or
        // back.
        dlog.setCanceledOnTouchOutside(false);
        dlog.setTitle(getString(R.string.wp_settings_password_error_title));
        dlog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wp_generic_ok), (DialogInterface.OnClickListener) null);
        dlog.setOnDismissListener((dialogInterface) -> { onErrorDialogDismissed(response, dialogInterface); });
        dlog.setMessage(message);
        dlog.show();
    }

    /**
     * Expiry reports success through finishWithResult with a null code. The other types refresh
     * alerts, mark the workflow complete and finish without setting a result.
     */
    private void showMessageAndFinish(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if(isPasswordExpiry()){
            finishWithResult(true, null);
        } else {
            AlertManager.getInstance().refresh(this);
            workflowComplete = true;
            finish();
        }
    }

    @Override
    public void onSetPasswordResponse(PasswordResetResponse response) {
        loadingView.setVisibility(View.GONE);

        showPasswordResponse(response);
    }

    /**
     * Shows a toast with the message provided and finishes the current activity
     * @param activity calling activity
     * @param message The message
     */
    static void showMessage(final PasswordChangeActivity activity, final String message){
        activity.showMessageAndFinish(message);
    }

    @Override
    public void onResetPasswordResponse(PasswordResetResponse response) {
        loadingView.setVisibility(View.GONE);

        showPasswordResponse(response);
    }

    /**
     * Each setter returns Unit so it can be used from the Kotlin callbacks.
     */
    private Unit setCurrentPassword(String value) {
        currentPassword = value;
        return Unit.INSTANCE;
    }

    private Unit setNewPassword(String value) {
        newPassword = value;
        return Unit.INSTANCE;
    }

    private Unit setConfirmPassword(String value) {
        confirmPassword = value;
        return Unit.INSTANCE;
    }
}
