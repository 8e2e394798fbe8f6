package com.brivitra.patientengagement.core.extensibility;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mychartweb.ExternalJumpDialogFragment;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.utilities.IntentUtil;

/**
 * This class implements the default listener [ExternalJumpDialogFragment.Listener] for NPP launching.
 * In the onExternalJumpConfirmed, it will start a new intent for the Url.
 */
public class GenericExternalJumpDialogFragmentListener implements ExternalJumpDialogFragment.Listener {
    /**
     * The activity used to launch new intents in the case of {@link #onExternalJumpConfirmed(ExternalJumpDialogFragment.Action, Uri, FileDownloadArgs)}
     */
    private FragmentActivity activity;

    /**
     * Creates a listener without an activity; confirmed jumps are not launched.
     */
    public GenericExternalJumpDialogFragmentListener() {
    }

    /**
     * Creates a listener that launches confirmed jumps from the given activity.
     */
    public GenericExternalJumpDialogFragmentListener(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the confirmed url with a view intent. The action and fileDownloadArgs are ignored, and
     * nothing happens without an activity.
     */
    @Override
    public void onExternalJumpConfirmed(ExternalJumpDialogFragment.Action action, Uri url, FileDownloadArgs fileDownloadArgs) {
        Intent intent = IntentUtil.createViewIntent(url);

        // launch the intent, if warranted
        if (this.activity != null) {
            this.activity.startActivity(intent);
        }
    }


    /**
     * Nothing is started before confirmation, so cancelling needs no cleanup.
     */
    @Override
    public void onExternalJumpCancelled(Uri url) {
        // do nothing
    }
}
