package com.brivitra.patientengagement.core.mychartweb;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

/**
 * Class for managing and displaying a dialog shown when an external jump is about to be made.
 * Handles two different Actions - Downloading a file, and launching an external app.
 */
public class ExternalJumpDialogFragment extends DialogFragment {
    private Action action;
    private Uri targetUri;
    private FileDownloadArgs fileArgs;
    private Listener listener;

    private void onNegativeClicked(DialogInterface dialog, int which) {
        handleNegativeChoice();
    }

    /**
     * Creates a new instance for the given action, target and file arguments.
     */
    public static ExternalJumpDialogFragment newInstance(Action jumpAction, Uri target, FileDownloadArgs fileArgs) {
        Bundle args = new Bundle();

        // Stored as its int value; fromInt maps any value other than 0 or 1 back to null.
        args.putInt(ExternalJumpDialogFragment.class.getSimpleName() + ".ACTION_KEY", jumpAction.toInt(jumpAction));
        args.putParcelable(ExternalJumpDialogFragment.class.getSimpleName() + ".TARGET_URI_KEY", target);
        args.putParcelable(ExternalJumpDialogFragment.class.getSimpleName() + ".FILE_ARGS_KEY", fileArgs);

        ExternalJumpDialogFragment fragment = new ExternalJumpDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }


    private void handleNegativeChoice() {
        // Without a listener the dialog only dismisses itself; with one, closing the dialog is
        // left to the listener.
        if (listener != null) {
            listener.onExternalJumpCancelled(targetUri);
        } else {
            dismiss();
        }
    }

    /**
     * Called when the user selects to download a file, or to open an external app
     */
    private void handlePositiveChoice() {
        // The fileArgs are passed even for LAUNCH_APP, where they may not apply.
        if (listener != null) {
            listener.onExternalJumpConfirmed(action, targetUri, fileArgs);
        } else {
            dismiss();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            action = Action.fromInt(savedInstanceState.getInt(ExternalJumpDialogFragment.class.getSimpleName() + ".ACTION_KEY"));
            targetUri = savedInstanceState.getParcelable(ExternalJumpDialogFragment.class.getSimpleName() + ".TARGET_URI_KEY");
            fileArgs = savedInstanceState.getParcelable(ExternalJumpDialogFragment.class.getSimpleName() + ".FILE_ARGS_KEY");
        }

        // Falls back to the creation arguments when either the Uri or the file arguments is still
        // null, and then also replaces the action read from the saved state.
        if ((targetUri == null || fileArgs == null) && getArguments() != null) {
            action = Action.fromInt(getArguments().getInt(ExternalJumpDialogFragment.class.getSimpleName() + ".ACTION_KEY"));
            targetUri = getArguments().getParcelable(ExternalJumpDialogFragment.class.getSimpleName() + ".TARGET_URI_KEY");
            fileArgs = getArguments().getParcelable(ExternalJumpDialogFragment.class.getSimpleName() + ".FILE_ARGS_KEY");
        }

        // A listener given through setListener is not held in any bundle, so after recreation only
        // a target fragment that implements Listener is picked up again.
        if (getTargetFragment() instanceof Listener) {
            listener = (Listener) getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Disable "tap-outside-to-dismiss" and "back-button-to-dismiss"
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With cancelling turned off, the dialog closes only through one of the two buttons, and
        // each button leads to a handler.
        setCancelable(false);
        int descriptionId = 0, positiveButtonId = 0, negativeButtonId = 0;

        // When the action is null, every resource id stays 0 and no message is set.
        if (action != null) {
            switch (action) {
                case DOWNLOAD_FILE:
                    descriptionId = R.string.wp_core_mychartweb_download;
                    positiveButtonId = R.string.wp_core_mychartweb_download_yes;
                    negativeButtonId = R.string.wp_core_mychartweb_download_no;
                    break;
                // Falls through, so any action other than DOWNLOAD_FILE is shown as an app launch.
                case LAUNCH_APP:
                default:
                    if (targetUri != null) {
                        // We have to do this separately because we need to include the Uri in the description text.
                        builder.setMessage(getString(R.string.wp_core_mychartweb_opennewapp, targetUri.toString()));
                    }

                    positiveButtonId = R.string.wp_core_mychartweb_opennewapp_yes;
                    negativeButtonId = R.string.wp_core_mychartweb_opennewapp_no;
                    break;
            }
        }

        // Only DOWNLOAD_FILE sets descriptionId; the launch message was already set with the Uri
        // formatted into it.
        if (descriptionId != 0) {
            builder.setMessage(descriptionId);
        }

        builder.setPositiveButton(positiveButtonId, (dialog, which) -> handlePositiveChoice());
        builder.setNegativeButton(negativeButtonId, (dialog, which) -> onNegativeClicked(dialog, which));

        return builder.create();
    }

    /**
     * An enum for keeping track of why an external jump is being triggered.
     * <p>
     * LAUNCH_APP - Launches an external app.
     * <p>
     * DOWNLOAD_FILE - Downloads a file.
     */
    public enum Action {
        LAUNCH_APP(0),
        DOWNLOAD_FILE(1);
        private int value;

        Action(int value) {
            this.value = value;
        }

        /**
         * This value is what goes into the argument bundle, so the numbers must stay in step with
         * fromValue.
         */
        static int toInt(Action action) {
            return action.value;
        }

        static Action fromInt(int value) {
            return Action.fromValue(value);
        }

        /**
         * An unknown value returns null rather than throwing.
         */
        private static Action fromValue(int value) {
            switch (value) {
                case 0:
                    return LAUNCH_APP;
                case 1:
                    return DOWNLOAD_FILE;
                default:
                    return null;
            }
        }
    }

    public interface Listener {
        /**
         * Called when the external jump is cancelled.
         *
         * @param target Target Uri of the action being cancelled
         */
        void onExternalJumpCancelled(Uri target);

        /**
         * Called when an external jump action is confirmed.
         *
         * @param action Action to perform (download file, launch app)
         * @param target Uri for the target resource
         * @param args   Arguments describing a downloadable file (may not be applicable for the action)
         */
        void onExternalJumpConfirmed(Action action, Uri target, FileDownloadArgs args);
    }

}
