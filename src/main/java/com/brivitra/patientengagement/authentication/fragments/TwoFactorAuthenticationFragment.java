/*
 * Runs the screen where the user enters a two-factor code, either sent by email or SMS or read
 * from an authenticator (TOTP). Every input comes from the argument bundle built by newInstance
 * and is read from it again on each access. The workflow and delivery method pick the texts, what
 * is shown, which web service is called and how the flow ends. onCreate decides whether a code is
 * sent automatically, onStart sends it once, and submitCode posts the entered code; replies come
 * back through handleDeliveryResponse and handleAuthResponse. Success plays an animation and then
 * either opens a next-step screen or reports success to the host, while fatal statuses close the
 * flow.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.TwoFactorExemptionButton;
import com.brivitra.patientengagement.authentication.AuthenticationServiceFactory;
import com.brivitra.patientengagement.authentication.login.models.TwoFactorAuthenticationStatus;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryStatus;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.interfaces.AuthInteractionListener;
import com.brivitra.patientengagement.authentication.models.AuthenticateTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.DeliverTwoFactorCodeResponse;
import com.brivitra.patientengagement.authentication.models.TrustedDevice;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.Optional;

public class TwoFactorAuthenticationFragment extends Fragment {
    private static final String USER_CONTEXT_KEY = "userContext";
    private static final String TWO_FACTOR_DELIVERY_METHOD_KEY = "deliveryMethod";
    private static final String TWO_FACTOR_WORKFLOW_KEY = "twoFactorWorkflow";
    private static final String TWO_FACTOR_INFORMATION_KEY = "twoFactorInformation";
    /**
     * Wait, in milliseconds, between posting and sending the accessibility focus event in
     * focusAfterDelay.
     */
    private static final int FOCUS_DELAY_MS = 500;

    /**
     * Set in onAttach only when the context implements the interface, so this and listener may
     * stay null and every use checks them first.
     */
    private IComponentHost componentHost;
    private AuthInteractionListener listener;

    private MyChartTextView titleTextView;
    private GifView iconView;
    private MyChartTextView instructionsTextView;
    private LegacyCoreButton onboardingButton;
    private MyChartTextView promptTextView;
    private EditText codeEditText;
    private ViewGroup trustDeviceContainer;
    private SwitchCompat trustDeviceSwitch;
    private MyChartTextView trustDeviceTextView;
    private LegacyCoreButton authenticateCodeButton;
    private MyChartTextView resendCodeTextView;
    private LegacyCoreButton resendCodeButton;
    private TwoFactorExemptionButton exemptionButton;
    /**
     * Shown while the code is being checked; its touch listener swallows input, so it also blocks
     * the views under it.
     */
    private View loadingView;
    /**
     * Created lazily by showTouchBlocker and dropped by removeTouchBlocker; a non-null value means
     * it is currently attached to the root view.
     */
    private View touchBlockerView;
    /**
     * True while a next-step navigation is still owed because the host could not go back when it
     * was requested; onStart retries it.
     */
    private boolean replacementPending;
    /**
     * Set only on a fresh creation in onCreate and cleared by the first onStart, so the automatic
     * send happens once rather than on every start.
     */
    private boolean sendCodeOnStart;
    /**
     * Fills every label; the instructions name the masked receiving address or phone number when
     * the information supplies one, else fall back to a generic text for the method.
     */
    private void setupTexts() {
        titleTextView.setText(R.string.wp_two_factor_authentication_title);
        if (componentHost != null) {
            componentHost.showTitle(getString(R.string.wp_two_factor_authentication_title));
        }

        SpannableStringBuilder instructionBuilder = new SpannableStringBuilder();
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);

        String info;
        // A delivery method of None matches no case and leaves the instructions empty; TOTP never
        // names a receiving location.
        switch (getDeliveryMethod()) {
            case Email:
                info = getTwoFactorInformation() != null ? getTwoFactorInformation().getEmailAddressForDisplay(getWorkflow()) : "";
                if (!StringUtils.isNullOrEmpty(info)) {
                    instructionBuilder.append(getString(R.string.wp_two_factor_authentication_instructions_with_receiving_location, info));
                    // Bolds the info.length() characters that end one character before the end,
                    // which works when the formatted text ends with the info plus one trailing
                    // character. Example: builder length 40, info length 10 gives span 29 to 39,
                    // covering indices 29 through 38.
                    instructionBuilder.setSpan(boldSpan, instructionBuilder.length() - info.length() - 1, instructionBuilder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    instructionBuilder.append(getString(R.string.wp_two_factor_authentication_instructions_email));
                }
                break;
            case SMS:
                info = getTwoFactorInformation() != null ? getTwoFactorInformation().getPhoneNumberForDisplay(getWorkflow()) : "";
                if (!StringUtils.isNullOrEmpty(info)) {
                    instructionBuilder.append(getString(R.string.wp_two_factor_authentication_instructions_with_receiving_location, info));
                    instructionBuilder.setSpan(boldSpan, instructionBuilder.length() - info.length() - 1, instructionBuilder.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    instructionBuilder.append(getString(R.string.wp_two_factor_authentication_instructions_sms));
                }
                break;
            case TOTP:
                instructionBuilder.append(getString(R.string.wp_two_factor_authentication_instructions_totp));
                break;
        }

        instructionsTextView.setText(instructionBuilder);
        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptTextView.setText(R.string.wp_two_factor_authentication_prompt);
        codeEditText.setHint(R.string.wp_two_factor_code_entry_hint);
        trustDeviceTextView.setText(R.string.wp_two_factor_trust_device_switch_label);
        authenticateCodeButton.setText(R.string.wp_two_factor_authenticate_code_button);
        resendCodeTextView.setText(R.string.wp_two_factor_resend_code_label);
        resendCodeButton.setText(getString(R.string.wp_two_factor_resend_code_button));
    }

    private void addCodeWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No action needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input disables the submit button and uses the 24dp hint size; any text
                // enables it and grows the font to 30dp.
                boolean isEmpty = StringUtils.isNullOrEmpty(s);
                authenticateCodeButton.setDisabled(isEmpty);
                codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, !isEmpty ? 30 : 24);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No action needed
            }
        });
    }

    /**
     * Returns the entry to its initial state; the explicit disable and size matter when the field
     * is already empty, since setText("") then may not trigger the watcher.
     */
    private void resetCodeEntry() {
        codeEditText.setText("");
        codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        authenticateCodeButton.setDisabled(true);
    }

    /**
     * The four values are kept only in the arguments, which the getters below read, so they
     * survive the fragment being recreated.
     */
    public static TwoFactorAuthenticationFragment newInstance(UserContext userContext, TwoFactorDeliveryMethod twoFactorDeliveryMethod, TwoFactorWorkflow twoFactorWorkflow, TwoFactorInformation twoFactorInformation) {
        TwoFactorAuthenticationFragment fragment = new TwoFactorAuthenticationFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_KEY, userContext);
        args.putSerializable(TWO_FACTOR_DELIVERY_METHOD_KEY, twoFactorDeliveryMethod);
        args.putSerializable(TWO_FACTOR_WORKFLOW_KEY, twoFactorWorkflow);
        args.putSerializable(TWO_FACTOR_INFORMATION_KEY, twoFactorInformation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Closes the flow when OK is pressed on the fatal-status alert built in showStatusError.
     */
    private void onErrorDismissed(DialogInterface dialog, int which) {
        closeFlow();
    }

    /**
     * Skips theming when no organization theme is available; post-login screens also take the
     * branded background and a white code-entry background.
     */
    private void applyTheme(@NonNull View rootView) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        UiUtil.applySwitchTint(trustDeviceSwitch, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        if (getWorkflow().isPostLoginWorkflow()) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            ((View) codeEditText.getParent()).setBackgroundResource(R.drawable.wp_two_factor_code_entry_background_white);
        }
    }
    /**
     * AccountDisabled and MustLogout get a blocking alert whose OK closes the flow; any other
     * status only shows a long toast and leaves the user on the screen.
     */
    private void showStatusError(@NonNull TwoFactorAuthenticationStatus status) {
        String title = status.getTitleForErrorMessage(getContext());
        String message = status.getErrorMessage(getContext(), getWorkflow());

        if (status == TwoFactorAuthenticationStatus.AccountDisabled || status == TwoFactorAuthenticationStatus.MustLogout) {
            AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlert(getContext(), getUserContext(), title, message, false);
            dialog.setOkButton(getContext(), this::onErrorDismissed);

            // When the host cannot go back the alert is not shown at all and the flow closes
            // straight away.
            if (componentHost != null && componentHost.canGoBack()) {
                componentHost.navigateTo(dialog, NavigationType.ALERT);
            } else {
                closeFlow();
            }
        } else {
            Toast toast = ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void removeTouchBlocker() {
        if (touchBlockerView != null && getView() != null) {
            ((ViewGroup) getView()).removeView(touchBlockerView);
            touchBlockerView = null;
        }
    }

    /**
     * Plays the success animation for Success and the failure animation for any other status, then
     * runs onComplete on the main thread after a fixed 1330 ms delay.
     */
    private void playIconAnimation(TwoFactorAuthenticationStatus status, Runnable onComplete) {
        int resourceId = status == TwoFactorAuthenticationStatus.Success
                ? R.raw.wp_two_factor_icon_animated_success
                : R.raw.wp_two_factor_icon_animated_failure;
        iconView.playGif(resourceId, 0);

        if (onComplete != null) {
            new Handler(Looper.getMainLooper()).postDelayed(onComplete, 1330);
        }
    }

    /**
     * A reply after the fragment has detached is dropped; a null reply is treated as an Unknown
     * failure.
     */
    private void handleAuthResponse(AuthenticateTwoFactorCodeResponse response) {
        if (getContext() == null) {
            return;
        }

        if (response == null) {
            handleAuthFailure(TwoFactorAuthenticationStatus.Unknown);
            return;
        }

        TwoFactorAuthenticationStatus status = response.getAuthenticationStatus();
        if (status == TwoFactorAuthenticationStatus.Success) {
            handleAuthSuccess(status);
        } else {
            handleAuthFailure(status);
        }
    }

    /**
     * Clears the entry, hides the spinner, shows the error, vibrates and plays the failure
     * animation; this is the path for bad statuses and for transport errors alike.
     */
    private void handleAuthFailure(TwoFactorAuthenticationStatus status) {
        resetCodeEntry();
        loadingView.setVisibility(View.GONE);
        showStatusError(status);
        if (getView() != null) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when haptics are turned
            // off system-wide.
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        playIconAnimation(status, null);
    }

    /**
     * Runs after the success animation: OPT_IN and OPT_OUT move on to the next-step screen, and
     * every other workflow reports success to the listener.
     */
    private void proceedAfterSuccess() {
        if (getWorkflow() == TwoFactorWorkflow.OPT_IN || getWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            showReplacement();
        } else if (listener != null) {
            listener.finishWithResult(true, false);
        }
    }

    private void hideOnboardingLoading(IOnboardingComponentAPI componentAPI) {
        componentAPI.hideOnboardingLoadingIndicator(requireContext());
    }

    /**
     * A null reply or any status other than CodeDelivered counts as a failure; a successful
     * automatic send (no confirmation) shows nothing.
     */
    private void handleDeliveryResponse(boolean shouldShowConfirmation, DeliverTwoFactorCodeResponse response) {
        if (getContext() == null) {
            return;
        }

        if (response == null || response.getDeliveryStatus() != TwoFactorDeliveryStatus.CodeDelivered) {
            handleResendFailure();
        } else if (shouldShowConfirmation) {
            showResendConfirmation();
        }
    }

    private void handleDeliveryFailure(WebServiceFailedException exception) {
        if (getContext() == null) {
            return;
        }

        handleResendFailure();
    }

    /**
     * Re-enables the resend button that resendCode disabled and moves accessibility focus to it.
     */
    private void handleResendFailure() {
        focusAfterDelay(resendCodeButton);
        // The failure toast is shown only when the organization has a non-empty brand name;
        // otherwise the failure is silent apart from the focus move.
        if (getUserContext() != null && getUserContext().getOrganization() != null
                && !StringUtils.isNullOrEmpty(getUserContext().getOrganization().getMyChartBrandName())) {
            String message = getString(R.string.wp_two_factor_error_send_code_failure);
            ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
        resendCodeButton.setDisabled(false);
    }

    /**
     * OPT_IN and OPT_OUT finish the hosting activity with result code 10001; other workflows
     * report failure to the listener, and nothing happens if there is no listener.
     */
    private void closeFlow() {
        if (getWorkflow() == TwoFactorWorkflow.OPT_IN || getWorkflow() == TwoFactorWorkflow.OPT_OUT) {
            if (getActivity() != null) {
                getActivity().setResult(10001);
                getActivity().finish();
            }
        } else if (listener != null) {
            listener.finishWithResult(false, false);
        }
    }

    /**
     * Confirms a manual resend with a toast naming the receiving location when one is known; TOTP
     * and None fall to the default and toast an empty message.
     */
    private void showResendConfirmation() {
        String messageDetails;
        switch (getDeliveryMethod()) {
            case Email:
                messageDetails = getTwoFactorInformation() != null ? getTwoFactorInformation().getEmailAddressForDisplay(getWorkflow()) : "";
                if (!StringUtils.isNullOrEmpty(messageDetails)) {
                    messageDetails = getString(R.string.wp_two_factor_resend_code_confirmation_with_receiving_location, messageDetails);
                } else {
                    messageDetails = getString(R.string.wp_two_factor_resend_code_confirmation_email);
                }
                break;
            case SMS:
                messageDetails = getTwoFactorInformation() != null ? getTwoFactorInformation().getPhoneNumberForDisplay(getWorkflow()) : "";
                if (!StringUtils.isNullOrEmpty(messageDetails)) {
                    messageDetails = getString(R.string.wp_two_factor_resend_code_confirmation_with_receiving_location, messageDetails);
                } else {
                    messageDetails = getString(R.string.wp_two_factor_resend_code_confirmation_sms);
                }
                break;
            default:
                messageDetails = "";
        }

        Toast toast = ToastUtil.makeText(getContext(), messageDetails, Toast.LENGTH_LONG);
        toast.show();
        // Undoes the disable done in resendCode.
        resendCodeButton.setDisabled(false);
    }

    private void showDeliveryOptions() {
        if (componentHost == null) {
            return;
        }

        DeliveryOptionsFragment fragment = DeliveryOptionsFragment.newInstance(getUserContext(), getWorkflow(), getTwoFactorInformation());
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * The pending flag is raised before navigating and lowered only after a successful navigation,
     * so if the host cannot go back yet, onStart tries again.
     */
    private void showReplacement() {
        if (componentHost != null) {
            replacementPending = true;
            TwoFactorNextStepFragment fragment = TwoFactorNextStepFragment.newInstance(getUserContext(), getWorkflow());
            if (componentHost.canGoBack()) {
                componentHost.navigateTo(fragment, NavigationType.REPLACEMENT);
                replacementPending = false;
            }
        }
    }

    /**
     * Adds a full-size clickable view on top of the root view, which must be a ViewGroup; the null
     * check stops a second blocker from being stacked.
     */
    private void showTouchBlocker() {
        if (touchBlockerView == null && getView() != null) {
            touchBlockerView = new View(getContext());
            touchBlockerView.setClickable(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) getView()).addView(touchBlockerView, params);
        }
    }
    /**
     * Sends a code by email or SMS; it does nothing for TOTP or when the application or MyChartRef
     * APIs or the user are missing.
     */
    private void requestCode(boolean shouldShowConfirmation) {
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        IMyChartRefComponentAPI myChartRefAPI = (IMyChartRefComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

        if (applicationComponentAPI == null || myChartRefAPI == null || getUserContext() == null || getUserContext().getUser() == null || getDeliveryMethod() == TwoFactorDeliveryMethod.TOTP) {
            return;
        }

        UserContext userContext = getUserContext();
        IPEUser user = userContext.getUser();
        String applicationIdentifier = applicationComponentAPI.getAppIdentifier();
        IAuthenticationComponentAPI authAPI = (IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // By precedence this reads (headless session) OR (not a login workflow): those use
        // sendCode with the workflow, while normal login uses sendLoginCode with the device ID.
        IWebService<DeliverTwoFactorCodeResponse> webService = authAPI != null && authAPI.isCurrentSessionHeadlessAuth()
                || !getWorkflow().isLoginWorkflow()
                ? AuthenticationServiceFactory.getInstance().sendCode(userContext, getDeliveryMethod(), applicationIdentifier, shouldShowConfirmation, getWorkflow())
                : AuthenticationServiceFactory.getInstance().sendLoginCode(userContext, getDeliveryMethod(), applicationIdentifier, DeviceUtil.getID(user), shouldShowConfirmation);

        webService.setCompleteListener(result -> handleDeliveryResponse(shouldShowConfirmation, result));
        webService.setErrorListener(this::handleDeliveryFailure);
        webService.run();
    }

    /**
     * Disables resend until the reply arrives, and asks for a confirmation toast on success.
     */
    private void resendCode() {
        resendCodeButton.setDisabled(true);
        requestCode(true);
    }
    private void bindListeners() {
        onboardingButton.setOnClickListener(this::onDeliveryOptionsClicked);
        authenticateCodeButton.setOnClickListener(this::onAuthenticateClicked);
        resendCodeButton.setOnClickListener(this::onResendClicked);
        // Makes the loading overlay consume every touch while it is visible.
        loadingView.setOnTouchListener(TwoFactorAuthenticationFragment::consumeTouch);
        // Wiring of the exemption button is handed off, using this fragment's package-level
        // accessors.
        ExemptionButtonBinder.bindExemptionButton(this, requireContext());
    }

    private void onDeliveryOptionsClicked(View view) {
        showDeliveryOptions();
    }

    private void onAuthenticateClicked(View view) {
        submitCode();
    }
    private void onResendClicked(View view) {
        resendCode();
    }

    // Swallows touches so the loading view blocks input underneath it.
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * Falls back to UNKNOWN when the argument is missing or null, so callers can call
     * isLoginWorkflow and isPostLoginWorkflow on it directly.
     */
    private TwoFactorWorkflow getWorkflow() {
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_WORKFLOW_KEY)) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW_KEY);
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.UNKNOWN;
    }

    /**
     * Falls back to None when the argument is missing or null.
     */
    private TwoFactorDeliveryMethod getDeliveryMethod() {
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_DELIVERY_METHOD_KEY)) {
            TwoFactorDeliveryMethod method = (TwoFactorDeliveryMethod) getArguments().getSerializable(TWO_FACTOR_DELIVERY_METHOD_KEY);
            if (method != null) {
                return method;
            }
        }
        return TwoFactorDeliveryMethod.None;
    }

    /**
     * Requires text and a user; an empty code cannot arrive here through the button, because the
     * watcher keeps it disabled.
     */
    private void submitCode() {
        if (codeEditText.getText() == null || getUserContext() == null || getUserContext().getUser() == null) {
            return;
        }

        String code = codeEditText.getText().toString().trim();
        // The device is trusted only if the information allows it for this workflow and the switch
        // is on; the switch alone is not enough.
        boolean trustDevice = getTwoFactorInformation() != null && getTwoFactorInformation().canTrustDevice(getWorkflow()) && trustDeviceSwitch.isChecked();
        IWebService<AuthenticateTwoFactorCodeResponse> webService;

        UserContext userContext = getUserContext();
        TrustedDevice trustedDevice = new TrustedDevice(userContext.getUser());
        boolean isTOTPMethod = getDeliveryMethod() == TwoFactorDeliveryMethod.TOTP;
        boolean isPostLoginOverlay = getWorkflow().isPostLoginWorkflow();
        boolean isHeadlessAuth = Optional.ofNullable((IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class))
                .map(IAuthenticationComponentAPI::isCurrentSessionHeadlessAuth)
                .orElse(false);

        // Only a non-headless login with email or SMS uses the login endpoint; TOTP, headless
        // sessions and post-login flows use authenticateCode with the method and overlay flags.
        if (!isHeadlessAuth && getWorkflow().isLoginWorkflow() && getDeliveryMethod() != TwoFactorDeliveryMethod.TOTP) {
            webService = AuthenticationServiceFactory.getInstance().authenticateLoginCode(userContext, code, trustDevice, trustedDevice);
        } else {
            webService = AuthenticationServiceFactory.getInstance().authenticateCode(userContext, code, isTOTPMethod, isPostLoginOverlay, trustDevice, trustedDevice);
        }

        webService.setCompleteListener(this::handleAuthResponse);
        webService.setErrorListener(this::handleAuthError);
        // Only the loading view is shown here, not the extra touch blocker; the loading view's own
        // touch listener does the blocking.
        loadingView.setVisibility(View.VISIBLE);
        webService.run();
    }

    /**
     * Pairs the touch blocker with the spinner; hideLoading undoes both.
     */
    void showLoading() {
        showTouchBlocker();
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard and announces success, then blocks touches for the length of the
     * animation so nothing can be pressed before proceedAfterSuccess runs.
     */
    private void handleAuthSuccess(TwoFactorAuthenticationStatus status) {
        loadingView.setVisibility(View.GONE);
        if (getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        if (getContext() != null) {
            AccessibilityUtil.announceForAccessibility(getContext(), R.string.wp_two_factor_authentication_success_accessibility_announcement);
        }
        showTouchBlocker();
        playIconAnimation(status, this::proceedAfterSuccess);
    }

    private void handleAuthError(WebServiceFailedException exception) {
        if (getContext() == null) {
            return;
        }
        handleAuthFailure(TwoFactorAuthenticationStatus.Unknown);
    }

    private static void sendFocusEvent(View view) {
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
    /**
     * Posts on the root view, so nothing is sent once the view is gone; the event is delivered
     * after FOCUS_DELAY_MS.
     */
    private void focusAfterDelay(View view) {
        if (getView() == null) {
            return;
        }
        getView().postDelayed(() -> sendFocusEvent(view), FOCUS_DELAY_MS);
    }

    /**
     * Counterpart of showLoading, removing the blocker and hiding the spinner.
     */
    void hideLoading() {
        removeTouchBlocker();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Returns null when the argument is absent; callers check for null before using it.
     */
    UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(USER_CONTEXT_KEY)) {
            return getArguments().getParcelable(USER_CONTEXT_KEY);
        }
        return null;
    }

    /**
     * Presence is checked with the workflow key but the value is read with the information key, so
     * the result can still be null when the workflow key is there.
     */
    TwoFactorInformation getTwoFactorInformation() {
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_WORKFLOW_KEY)) {
            return (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFORMATION_KEY);
        }
        return null;
    }

    AuthInteractionListener getListener() {
        return listener;
    }

    TwoFactorExemptionButton getExemptionButton() {
        return exemptionButton;
    }

    /**
     * Picks up the host and the listener from the attaching context, each only if it implements
     * that interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
        if (context instanceof AuthInteractionListener) {
            listener = (AuthInteractionListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment skips the automatic send so that recreation does not send a second
        // code.
        if (savedInstanceState != null) {
            return;
        }

        IAuthenticationComponentAPI authAPI = (IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // By precedence: send automatically in a headless session, or in any workflow except
        // LOGIN_WITHOUT_DELIVERY_SELECTION; TOTP is excluded below because there is nothing to
        // send.
        boolean shouldAutoRequestCode = authAPI != null && authAPI.isCurrentSessionHeadlessAuth()
                || getWorkflow() != TwoFactorWorkflow.LOGIN_WITHOUT_DELIVERY_SELECTION;

        if (shouldAutoRequestCode && getDeliveryMethod() != TwoFactorDeliveryMethod.TOTP) {
            sendCodeOnStart = true;
        }
    }

    /**
     * Looks up the views, then sets texts, listeners, watcher and theme, and resets the entry
     * before adjusting visibility for the workflow and method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_authentication_fragment, container, false);

        SystemBarsUtils.applySystemInsetsPadding(rootView);

        titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        iconView = rootView.findViewById(R.id.wp_gif_view);
        instructionsTextView = rootView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = rootView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = rootView.findViewById(R.id.wp_prompt_text_view);
        codeEditText = rootView.findViewById(R.id.wp_code_edit_text);
        trustDeviceContainer = rootView.findViewById(R.id.wp_trust_device_switch_container);
        trustDeviceSwitch = rootView.findViewById(R.id.wp_trust_device_switch);
        trustDeviceTextView = rootView.findViewById(R.id.wp_trust_device_text_view);
        authenticateCodeButton = rootView.findViewById(R.id.wp_authenticate_code_button);
        resendCodeTextView = rootView.findViewById(R.id.wp_resend_code_text_view);
        resendCodeButton = rootView.findViewById(R.id.wp_resend_code_button);
        exemptionButton = rootView.findViewById(R.id.wp_two_factor_exemption_button);
        loadingView = rootView.findViewById(R.id.wp_loading_view);

        setupTexts();
        bindListeners();
        addCodeWatcher();
        applyTheme(rootView);
        resetCodeEntry();

        // The trust switch is hidden when trusting is not allowed and starts checked when it is,
        // so allowed flows trust the device unless the user turns it off.
        if (getTwoFactorInformation() == null || !getTwoFactorInformation().canTrustDevice(getWorkflow())) {
            trustDeviceContainer.setVisibility(View.GONE);
        } else {
            trustDeviceSwitch.setChecked(true);
        }

        if (getWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        if (getDeliveryMethod() == TwoFactorDeliveryMethod.TOTP) {
            resendCodeTextView.setVisibility(View.GONE);
            resendCodeButton.setVisibility(View.GONE);
        }

        // All three animations are loaded up front so playIconAnimation can later switch to
        // failure or success; the initial state plays first.
        final int[] states = {
                R.raw.wp_two_factor_icon_initial_state,
                R.raw.wp_two_factor_icon_animated_failure,
                R.raw.wp_two_factor_icon_animated_success,
        };

        iconView.loadGifs(states);
        iconView.playGif(R.raw.wp_two_factor_icon_initial_state, 0);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Hides the onboarding loading indicator only when an onboarding API is registered; it
        // runs before super.onDetach, while requireContext still has a context.
        Optional.ofNullable((IOnboardingComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI.class)).ifPresent(this::hideOnboardingLoading);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Finishes a next-step navigation that showReplacement could not complete earlier.
        if (replacementPending) {
            showReplacement();
        }
        // The first start after a fresh creation sends the code silently and moves focus to the
        // instructions; later starts focus the title instead.
        if (sendCodeOnStart) {
            requestCode(false);
            sendCodeOnStart = false;
            focusAfterDelay(instructionsTextView);
        } else {
            focusAfterDelay(titleTextView);
        }
    }
}
