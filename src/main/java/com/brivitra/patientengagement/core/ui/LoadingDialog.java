/*
 * Shows and hides one non-cancellable progress dialog in a fragment's child fragment manager and
 * finds it again by a fixed tag. showLoading and hideLoading are meant to be paired around work,
 * and both do nothing if the fragment is not added. Repeated showLoading calls add no second
 * dialog because the tag is checked first.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;

/**
 * A spinner with a "Loading" message that blocks the screen while a fragment waits for work to
 * finish.
 */
public class LoadingDialog extends DialogFragment {

    private static final String TAG = "LoadingDialog";

    /**
     * Shows the loading dialog over {@code fragment} unless it is already showing.
     */
    public static void showLoading(@NonNull Fragment fragment) {
        if (!fragment.isAdded()) {
            return;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        // Skipping while state is saved avoids the exception that committing a fragment after
        // onSaveInstanceState throws; in that case the dialog simply does not appear.
        if (manager.findFragmentByTag(TAG) != null || manager.isStateSaved()) {
            return;
        }
        LoadingDialog dialog = new LoadingDialog();
        // Back presses and outside taps cannot remove it; only hideLoading does.
        dialog.setCancelable(false);
        // showNow commits at once, so a following showLoading finds the tag and a following
        // hideLoading finds the dialog.
        dialog.showNow(manager, TAG);
    }

    /**
     * Dismisses the loading dialog shown over {@code fragment}, if any.
     */
    public static void hideLoading(@NonNull Fragment fragment) {
        if (!fragment.isAdded()) {
            return;
        }
        Fragment dialog = fragment.getChildFragmentManager().findFragmentByTag(TAG);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int padding = getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new android.widget.ProgressBar(requireContext()));
        TextView message = new TextView(requireContext());
        message.setText(R.string.wp_loadingdialog_general);
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        return new AlertDialog.Builder(requireContext()).setView(layout).create();
    }
}
