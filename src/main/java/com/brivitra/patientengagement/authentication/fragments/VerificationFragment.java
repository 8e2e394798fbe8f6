/*
 * Lets the user choose which of their two-factor delivery methods gets the code, then opens the
 * code entry screen for that choice. The static factory puts the user context, workflow and
 * two-factor information into the fragment arguments, and the getters read them back from there.
 * onCreateView adds one button per delivery method and shows the consent text only when SMS is
 * offered. A button click passes the chosen method and the same three argument values to
 * TwoFactorAuthenticationFragment through the component host.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.TwoFactorExemptionButton;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.interfaces.AuthInteractionListener;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Lets the user pick which of their delivery methods receives the two-factor code, with the
 * consent text when text messages need it. The code entry screen follows for the picked method.
 */
public class VerificationFragment extends Fragment {
    /**
     * Bundle keys shared by getInstance, which writes them, and the getters, which read them.
     */
    private static final String USER_CONTEXT_KEY = "userContext";
    private static final String TWO_FACTOR_WORKFLOW_KEY = "twoFactorWorkflow";
    private static final String TWO_FACTOR_INFORMATION_KEY = "twoFactorInformation";

    /**
     * Both stay null if the attaching context does not implement the interface, so users of these
     * fields must check for null.
     */
    private IComponentHost componentHost;
    private AuthInteractionListener listener;

    private TwoFactorExemptionButton exemptionButton;
    private View loadingView;

    /**
     * The values go into the arguments bundle rather than fields, so they are still there when
     * Android re-creates the fragment.
     */
    public static VerificationFragment getInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow, TwoFactorInformation twoFactorInformation) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_KEY, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW_KEY, twoFactorWorkflow);
        args.putSerializable(TWO_FACTOR_INFORMATION_KEY, twoFactorInformation);
        fragment.setArguments(args);
        return fragment;
    }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_verification_fragment, container, false);
        MyChartTextView titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        LinearLayout methodsContainer = rootView.findViewById(R.id.wp_delivery_methods_container);
        MyChartTextView consentTextView = rootView.findViewById(R.id.wp_consent_text_view);
        exemptionButton = rootView.findViewById(R.id.wp_two_factor_exemption_button);
        loadingView = rootView.findViewById(R.id.wp_loading_view);

        titleTextView.setText(R.string.wp_two_factor_verification_title);
        // With no two-factor information, no method buttons are added and the consent text is
        // hidden.
        TwoFactorInformation information = getTwoFactorInformation();
        if (information != null) {
            for (TwoFactorDeliveryMethod method : information.getUserDeliveryMethods()) {
                LegacyCoreButton methodButton = new LegacyCoreButton(requireContext());
                methodButton.setText(getDeliveryMethodLabel(method));
                // Each lambda captures its own loop method, so each button opens the code screen
                // for the method it is labelled with.
                methodButton.setOnClickListener(view -> onDeliveryMethodSelected(method));
                methodsContainer.addView(methodButton);
            }
        }

        // The consent applies to text messages, so it shows only when SMS is one of the choices.
        TwoFactorInformation.ConsentStrings consentStrings = information != null ? information.getConsentStrings() : null;
        // A non-null consentStrings implies information is non-null, so reading its methods here
        // cannot fail for that reason.
        if (consentStrings != null && consentStrings.shouldShowConsent() && information.getUserDeliveryMethods().contains(TwoFactorDeliveryMethod.SMS)) {
            // Empty parts are skipped. For example, call to action "A", a terms URL "T" and no
            // privacy URL give "A\nT". With no call to action, the text starts with the newline
            // before "T".
            StringBuilder consent = new StringBuilder(StringUtils.isNullOrEmpty(consentStrings.getCallToAction()) ? "" : consentStrings.getCallToAction());
            if (!StringUtils.isNullOrEmpty(consentStrings.getTermsAndConditionsUrl())) {
                consent.append("\n").append(consentStrings.getTermsAndConditionsUrl());
            }
            if (!StringUtils.isNullOrEmpty(consentStrings.getPrivacyPolicyUrl())) {
                consent.append("\n").append(consentStrings.getPrivacyPolicyUrl());
            }
            consentTextView.setText(consent);
        } else {
            consentTextView.setVisibility(View.GONE);
        }

        // Runs after exemptionButton and loadingView are assigned, so code that reads them during
        // this call finds the views.
        ExemptionButtonBinder.bindExemptionButtonForVerification(this, requireContext());
        return rootView;
    }

    private void onDeliveryMethodSelected(TwoFactorDeliveryMethod method) {
        if (componentHost != null) {
            // Without a component host the click does nothing.
            componentHost.navigateTo(TwoFactorAuthenticationFragment.newInstance(getUserContext(), method, getWorkflow(), getTwoFactorInformation()), NavigationType.DRILLDOWN);
        }
    }

    /**
     * Only Email and SMS have their own labels; any other method gets the TOTP label.
     */
    static int getDeliveryMethodLabel(TwoFactorDeliveryMethod method) {
        switch (method) {
            case Email:
                return R.string.wp_two_factor_delivery_method_email;
            case SMS:
                return R.string.wp_two_factor_delivery_method_sms;
            default:
                return R.string.wp_two_factor_delivery_method_totp;
        }
    }

    /**
     * Valid only after onCreateView has assigned loadingView.
     */
    void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    private TwoFactorWorkflow getWorkflow() {
        // A missing argument or missing workflow becomes UNKNOWN, so callers never get null.
        TwoFactorWorkflow workflow = getArguments() != null ? (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW_KEY) : null;
        return workflow != null ? workflow : TwoFactorWorkflow.UNKNOWN;
    }

    UserContext getUserContext() {
        // Returns null when the fragment has no arguments, as getTwoFactorInformation does.
        return getArguments() != null ? getArguments().getParcelable(USER_CONTEXT_KEY) : null;
    }

    TwoFactorInformation getTwoFactorInformation() {
        return getArguments() != null ? (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFORMATION_KEY) : null;
    }

    AuthInteractionListener getListener() {
        return listener;
    }

    TwoFactorExemptionButton getExemptionButton() {
        return exemptionButton;
    }
}
