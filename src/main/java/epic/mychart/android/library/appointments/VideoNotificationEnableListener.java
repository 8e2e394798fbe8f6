package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.DialogInterface;

import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.accountsettings.Device;

/**
 * Yes/no listener for turning on push notifications for video visits. Only Yes acts: it sets this
 * device's status to on and saves it.
 */
class VideoNotificationEnableListener implements AlertDialogHelper.DialogActionListener {
    final Context context;

    VideoNotificationEnableListener(FutureAppointmentFragment.NotificationPermissionHelper outer, Context context) {
        this.context = context;
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which) {
        //If they don't choose to turn it on
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which) {
        //If they choose to turn it on, set the setting and request it saving
        ThisDevice.updatePnStatus(Device.PnStatus.ON);
        // The local status changes before the save, so it stays on even when saving fails.
        AccountSettingsRequests.saveDevice(ThisDevice.getDevice(), false, new SaveSettingsResultListener(this));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        //Do nothing
    }
}
