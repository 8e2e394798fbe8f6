/*
 * Shows an alert built from the kind of stay's welcome header and greeting for the page's
 * encounter, then reports back to the fragment that opened it. show packs the patient context and
 * page into arguments and registers the caller as target with a request code, and onCreateDialog
 * reads them back. The OK button only sets result; onDismiss delivers it through the target's
 * onActivityResult, so both OK and any other close report through the same path.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * The bedside page's welcome: the kind of stay's welcome header and greeting. Its OK answers the page with
 * result 1 (seen, not shown again for this encounter); closing it otherwise answers 0.
 */
public class WelcomeMessageDialog extends DialogFragment {
    private static final String KEY_PATIENT_CONTEXT = "WelcomeMessageDialog.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = "WelcomeMessageDialog.KEY_NOW_INFO";
    private static final String TAG = "WelcomeMessageDialog";

    /**
     * Stays 0 unless OK is pressed, so a back press or a tap outside reports 0.
     */
    private int result = 0;

    public static void show(Fragment page, PatientContext patientContext, NowInfo nowInfo, int requestCode) {
        WelcomeMessageDialog dialog = new WelcomeMessageDialog();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        dialog.setArguments(args);
        // The request code comes back unchanged as the first argument of the target's
        // onActivityResult.
        dialog.setTargetFragment(page, requestCode);
        dialog.show(page.getParentFragmentManager(), TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PatientContext patientContext = requireArguments().getParcelable(KEY_PATIENT_CONTEXT);
        NowInfo nowInfo = requireArguments().getParcelable(KEY_NOW_INFO);
        return new AlertDialog.Builder(requireContext())
                .setTitle(nowInfo.getContextId().getWelcomeHeader(requireContext(), patientContext, nowInfo.getEncounter()))
                .setMessage(nowInfo.getContextId().getWelcomeGreeting(requireContext(), patientContext, nowInfo.getEncounter()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result = 1)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getTargetFragment() != null) {
            // The data intent is null, so the caller gets only the request code and a result of 0
            // or 1.
            getTargetFragment().onActivityResult(getTargetRequestCode(), result, null);
        }
    }
}
