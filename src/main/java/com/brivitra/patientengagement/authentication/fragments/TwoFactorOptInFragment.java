/*
 * First screen of the settings workflows. The workflow argument decides the wording: OPT_OUT gets
 * the opt-out title and button, and every other workflow gets the opt-in ones. The email and phone
 * on file are listed below, using the display values TwoFactorInformation gives for that workflow.
 * Continue navigates through the IComponentHost taken from the attaching context, passing along
 * the user context, the workflow and the information received in the arguments.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentFactory;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Turns two-factor verification on or off, or starts enrollment, for the contact details the
 * user has on file. Turning it on or enrolling goes on to the delivery options; turning it off is
 * confirmed with a code first.
 */
public class TwoFactorOptInFragment extends Fragment {
    private static final String USER_CONTEXT_KEY = "userContext";
    private static final String TWO_FACTOR_WORKFLOW_KEY = "twoFactorWorkflow";
    private static final String TWO_FACTOR_INFORMATION_KEY = "twoFactorInformation";

    private IComponentHost componentHost;

    public static TwoFactorOptInFragment newInstance(UserContext userContext, TwoFactorInformation twoFactorInformation, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorOptInFragment fragment = new TwoFactorOptInFragment();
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
        // A context that is not an IComponentHost leaves this null, and onContinueClicked then
        // does nothing.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_opt_in_fragment, container, false);
        MyChartTextView titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        MyChartTextView contactTextView = rootView.findViewById(R.id.wp_contact_text_view);
        LegacyCoreButton continueButton = rootView.findViewById(R.id.wp_continue_button);

        // Only OPT_OUT counts as turning off; ENROLLMENT, UNKNOWN and the login workflows all get
        // the opt-in wording.
        boolean optOut = getWorkflow() == TwoFactorWorkflow.OPT_OUT;
        titleTextView.setText(optOut ? R.string.wp_two_factor_opt_out_title : R.string.wp_two_factor_opt_in_title);
        continueButton.setText(optOut ? R.string.wp_two_factor_opt_out_button : R.string.wp_two_factor_opt_in_button);
        continueButton.setOnClickListener(this::onContinueClicked);

        TwoFactorInformation information = getTwoFactorInformation();
        // The text is built line by line. With only an email it is one line. With only a phone
        // there is no leading newline. With both, the email line comes first, then a newline, then
        // the phone line. Null information or empty values leave the text blank.
        StringBuilder contact = new StringBuilder();
        if (information != null && !StringUtils.isNullOrEmpty(information.getEmailAddressForDisplay(getWorkflow()))) {
            contact.append(getString(R.string.wp_two_factor_opt_in_email, information.getEmailAddressForDisplay(getWorkflow())));
        }
        if (information != null && !StringUtils.isNullOrEmpty(information.getPhoneNumberForDisplay(getWorkflow()))) {
            contact.append(contact.length() > 0 ? "\n" : "").append(getString(R.string.wp_two_factor_opt_in_phone, information.getPhoneNumberForDisplay(getWorkflow())));
        }
        contactTextView.setText(contact);
        return rootView;
    }

    private void onContinueClicked(View view) {
        // With no host there is nowhere to navigate, so the tap is ignored.
        if (componentHost == null) {
            return;
        }
        // OPT_OUT goes to whatever fragment TwoFactorFragmentFactory picks for that workflow.
        // Every other workflow goes to the delivery options with the same three arguments.
        Fragment next = getWorkflow() == TwoFactorWorkflow.OPT_OUT
                ? TwoFactorFragmentFactory.createFragment(getUserContext(), getWorkflow(), getTwoFactorInformation())
                : DeliveryOptionsFragment.newInstance(getUserContext(), getWorkflow(), getTwoFactorInformation());
        componentHost.navigateTo(next, NavigationType.DRILLDOWN);
    }

    private TwoFactorWorkflow getWorkflow() {
        // A missing workflow becomes UNKNOWN, so the comparisons with OPT_OUT above never meet
        // null.
        TwoFactorWorkflow workflow = getArguments() != null ? (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW_KEY) : null;
        return workflow != null ? workflow : TwoFactorWorkflow.UNKNOWN;
    }

    private UserContext getUserContext() {
        return getArguments() != null ? getArguments().getParcelable(USER_CONTEXT_KEY) : null;
    }

    private TwoFactorInformation getTwoFactorInformation() {
        return getArguments() != null ? (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFORMATION_KEY) : null;
    }
}
