/*
 * Closing screen after the two-factor setting has been changed. The workflow argument picks the
 * title and message. The done button ends the workflow through the AuthInteractionListener when
 * the attaching context provides one. Otherwise it sets a result on the activity and finishes it
 * directly.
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
import com.brivitra.patientengagement.authentication.interfaces.AuthInteractionListener;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;

/**
 * The last screen of a workflow that changed the two-factor setting: it says where the user now
 * stands (turned on, turned off, or enrollment left for later) and ends the workflow as complete.
 */
public class TwoFactorNextStepFragment extends Fragment {
    private static final String USER_CONTEXT_KEY = "userContext";
    private static final String TWO_FACTOR_WORKFLOW_KEY = "twoFactorWorkflow";

    private AuthInteractionListener listener;

    public static TwoFactorNextStepFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorNextStepFragment fragment = new TwoFactorNextStepFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_KEY, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW_KEY, twoFactorWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the context is not a listener this stays null, which sends onDoneClicked down the
        // activity-result branch.
        if (context instanceof AuthInteractionListener) {
            listener = (AuthInteractionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_next_step_fragment, container, false);
        MyChartTextView titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        MyChartTextView messageTextView = rootView.findViewById(R.id.wp_message_text_view);
        LegacyCoreButton doneButton = rootView.findViewById(R.id.wp_done_button);

        // Safe to switch on because getWorkflow never returns null; switching on a null enum would
        // throw NullPointerException.
        switch (getWorkflow()) {
            case OPT_IN:
                titleTextView.setText(R.string.wp_two_factor_next_step_opt_in_title);
                messageTextView.setText(R.string.wp_two_factor_next_step_opt_in_message);
                break;
            case OPT_OUT:
                titleTextView.setText(R.string.wp_two_factor_next_step_opt_out_title);
                messageTextView.setText(R.string.wp_two_factor_next_step_opt_out_message);
                break;
            // Covers ENROLLMENT, UNKNOWN and both login workflows, so each of them shows the
            // enrollment texts.
            default:
                titleTextView.setText(R.string.wp_two_factor_next_step_enrollment_title);
                messageTextView.setText(R.string.wp_two_factor_next_step_enrollment_message);
                break;
        }
        doneButton.setText(R.string.wp_two_factor_next_step_done_button);
        doneButton.setOnClickListener(this::onDoneClicked);
        return rootView;
    }

    /**
     * The two-factor activities end through their listener; the opt-in and opt-out screens run in
     * an activity of their own, which is finished with the completed result code 10000.
     */
    private void onDoneClicked(View view) {
        if (listener != null) {
            listener.finishWithResult(true, false);
        } else if (getActivity() != null) {
            getActivity().setResult(10000);
            getActivity().finish();
        }
    }

    private TwoFactorWorkflow getWorkflow() {
        // A missing workflow becomes UNKNOWN, which the switch above shows as enrollment.
        TwoFactorWorkflow workflow = getArguments() != null ? (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW_KEY) : null;
        return workflow != null ? workflow : TwoFactorWorkflow.UNKNOWN;
    }
}
