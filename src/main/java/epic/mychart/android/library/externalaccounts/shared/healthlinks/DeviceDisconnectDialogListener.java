package epic.mychart.android.library.externalaccounts.shared.healthlinks;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;

/**
 * Answers the disconnect dialog for one linked device. Only the positive button acts: it unlinks
 * the device and slides its row out of the list. Cancel and dismiss leave both the device and its
 * row unchanged.
 */
class DeviceDisconnectDialogListener implements AlertDialogHelper.DialogActionListener {

    private final HealthLinksFragment fragment;
    private final Activity activity;
    private final LinearLayout deviceRow;
    private final LinkedDevice device;

    /**
     * Creates a new listener for disconnecting one linked device from the shared device list.
     *
     * @param fragment the fragment that removes the linked device.
     * @param activity the activity used to remove the linked device when the user confirms.
     * @param device the linked device being disconnected.
     * @param deviceRow the existing linked-device row that should be animated out after removal.
     */
    DeviceDisconnectDialogListener(HealthLinksFragment fragment, Activity activity, LinkedDevice device, LinearLayout deviceRow) {

        this.fragment = fragment;
        this.activity = activity;
        this.device = device;
        this.deviceRow = deviceRow;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {

        fragment.removeLinkedDevice(activity, device, deviceRow);
    }
}
