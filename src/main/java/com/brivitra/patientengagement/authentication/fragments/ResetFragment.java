/*
 * Dead-end screen for a user who has no delivery method to receive a code. onCreateView fills in
 * the fixed texts and wires the close button, then hands the exemption button to
 * ExemptionButtonBinder. The binder reads this fragment's state through the package-private
 * getters at the bottom. Closing ends the workflow through the AuthInteractionListener taken from
 * the attaching context. If that context is not a listener, nothing happens.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.TwoFactorExemptionButton;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.interfaces.AuthInteractionListener;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;

/**
 * Shown when the user has no delivery method to receive a code: no code can be sent, so the user
 * is told to reset their verification settings and the workflow ends unfinished.
 */
public class ResetFragment extends Fragment {
    private static final String USER_CONTEXT_KEY = "userContext";
    private static final String TWO_FACTOR_WORKFLOW_KEY = "twoFactorWorkflow";
    private static final String TWO_FACTOR_INFORMATION_KEY = "twoFactorInformation";

    /**
     * Set in onAttach only when the context implements AuthInteractionListener; null otherwise,
     * which makes the close button do nothing.
     */
    private AuthInteractionListener listener;

    private TwoFactorExemptionButton exemptionButton;

    public static ResetFragment getInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow, TwoFactorInformation twoFactorInformation) {
        ResetFragment fragment = new ResetFragment();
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
        if (context instanceof AuthInteractionListener) {
            listener = (AuthInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_reset_fragment, container, false);
        MyChartTextView titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        MyChartTextView messageTextView = rootView.findViewById(R.id.wp_message_text_view);
        LegacyCoreButton closeButton = rootView.findViewById(R.id.wp_close_button);
        // Assigned before the binder call below, so getExemptionButton returns the inflated button
        // while the binder runs.
        exemptionButton = rootView.findViewById(R.id.wp_two_factor_exemption_button);

        titleTextView.setText(R.string.wp_two_factor_reset_title);
        messageTextView.setText(R.string.wp_two_factor_reset_message);
        closeButton.setText(R.string.wp_two_factor_reset_close_button);
        closeButton.setOnClickListener(this::onCloseClicked);
        ExemptionButtonBinder.bindExemptionButtonForReset(this, requireContext());
        return rootView;
    }

    private void onCloseClicked(View view) {
        if (listener != null) {
            // Ends through the listener with the same flags each time; with no listener, the tap
            // is ignored.
            listener.finishWithResult(false, true);
        }
    }

    /**
     * Package-private so code in this package, such as the exemption button binder, can read the
     * arguments without a public API.
     */
    UserContext getUserContext() {
        return getArguments() != null ? getArguments().getParcelable(USER_CONTEXT_KEY) : null;
    }

    TwoFactorInformation getTwoFactorInformation() {
        return getArguments() != null ? (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFORMATION_KEY) : null;
    }

    AuthInteractionListener getListener() {
        return listener;
    }

    /**
     * Null until onCreateView has run.
     */
    TwoFactorExemptionButton getExemptionButton() {
        return exemptionButton;
    }
}
