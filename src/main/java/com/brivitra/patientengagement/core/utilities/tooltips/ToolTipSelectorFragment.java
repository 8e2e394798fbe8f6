/*
 * Shows a dialog listing each debug tooltip by title, with each checkbox set from ToolTipManager's
 * enabled flags, and writes every toggle straight back through ToolTipManager.setEnabled.
 */
package com.brivitra.patientengagement.core.utilities.tooltips;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

/**
 * Provides a way for the user to see which tooltips they have enabled/disabled.
 */
public class ToolTipSelectorFragment extends DialogFragment {


    public static ToolTipSelectorFragment newInstance() {
        return new ToolTipSelectorFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Titles and flags share one order, so item which maps to the same tooltip slot; a change
        // shows on screen only at the next updateTooltips call, and the close button just
        // dismisses the dialog.
        builder.setTitle(R.string.wp_preferences_tool_tips_title)
                .setMultiChoiceItems(ToolTipManager.getTitles(), ToolTipManager.getEnabled(), (dialog, which, isChecked) -> ToolTipManager.setEnabled(which, isChecked))
                .setPositiveButton(R.string.wp_core_mychartweb_close, (dialog, which) -> {
                });
        return builder.create();
    }
}
