/*
 * Shows the available viewers as a checklist and reports the checked ones to the hosting activity.
 * newInstance packs the available list, the already selected list and the confidentiality setting
 * into the fragment arguments. onCreateDialog reads them back and marks each available viewer that
 * matches a selected one by id. A boolean array, shared by the tap handler and the OK handler,
 * tracks the checks. On OK, the checked positions are mapped back to the available list.
 */
package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

import java.util.ArrayList;

/**
 * A dialog for choosing which of the available viewers may read a new message.
 */
public class ViewersDialogFragment extends DialogFragment {

    /**
     * Told the viewers chosen when the dialog is confirmed; the hosting activity implements it.
     */
    public interface ViewersSelectionListener {
        /**
         * Receives a new list of the checked viewers, in the order of the available list.
         */
        void onViewersSelected(ArrayList<MessageRecipient> selectedRecipients);
    }

    /**
     * Distinct argument keys, so the three values do not overwrite one another in the bundle.
     */
    private static final String KEY_AVAILABLE = ".messages.ViewersDialogFragment#available";
    private static final String KEY_SELECTED = ".messages.ViewersDialogFragment#selected";
    private static final String KEY_CONFIDENTIALITY = ".messages.ViewersDialogFragment#confidentiality";

    /**
     * The values go into the arguments rather than fields, so they are still there when the system
     * recreates the fragment. Neither list may be null, because onCreateDialog reads their sizes
     * and loops over them directly.
     */
    public static ViewersDialogFragment newInstance(ArrayList<MessageRecipient> availableRecipients,
                                                    ArrayList<MessageRecipient> selectedRecipients,
                                                    GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting) {
        ViewersDialogFragment fragment = new ViewersDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_AVAILABLE, availableRecipients);
        args.putParcelableArrayList(KEY_SELECTED, selectedRecipients);
        args.putSerializable(KEY_CONFIDENTIALITY, confidentialitySetting);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ArrayList<MessageRecipient> available = args.getParcelableArrayList(KEY_AVAILABLE);
        ArrayList<MessageRecipient> selected = args.getParcelableArrayList(KEY_SELECTED);

        // Each available viewer is checked when it is among the selected ones (matched by id).
        CharSequence[] names = new CharSequence[available.size()];
        // Updated by the tap handler and read on OK. For example, available [A, B, C] and selected
        // [C] start as [false, false, true]; tapping A gives [true, false, true], and OK reports
        // [A, C].
        boolean[] checked = new boolean[available.size()];
        for (int i = 0; i < available.size(); i++) {
            MessageRecipient viewer = available.get(i);
            names[i] = viewer.getDisplayName();
            for (MessageRecipient chosen : selected) {
                if (chosen.getObjectId().equals(viewer.getObjectId())) {
                    checked[i] = true;
                }
            }
        }

        // A confidential message says so in the title (an AlertDialog shows either a message or a list).
        boolean confidential = args.getSerializable(KEY_CONFIDENTIALITY) == GetMessageViewersResponse.ConfidentialitySetting.CONFIDENTIAL;
        return new AlertDialog.Builder(requireContext())
                .setTitle(confidential ? R.string.wp_compose_viewers_confidential : R.string.wp_compose_viewers_title)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(R.string.wp_generic_cancel, null)
                .setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> {
                    ArrayList<MessageRecipient> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            chosen.add(available.get(i));
                        }
                    }
                    // getActivity() is null after the fragment detaches, so the instanceof test is
                    // also false then. Either way the choice is dropped without a call.
                    if (getActivity() instanceof ViewersSelectionListener) {
                        ((ViewersSelectionListener) getActivity()).onViewersSelected(chosen);
                    }
                })
                .create();
    }
}
