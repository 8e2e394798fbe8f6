/*
 * Reports the result of saving the device's push setting after the user agrees in the video-visit
 * notification prompt. A failed save and a successful save each show a long toast in the prompt's
 * context; onError shows nothing.
 */
package epic.mychart.android.library.appointments;

import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.customobjects.MyChartError;

class SaveSettingsResultListener implements AccountSettingsRequests.SaveDeviceCallback {
    /**
     * Only the outer listener's context is read, to show the toasts.
     */
    final VideoNotificationEnableListener outer;

    SaveSettingsResultListener(VideoNotificationEnableListener outer) {
        this.outer = outer;
    }

    @Override
    public void onError(MyChartError error) {
        //Do nothing
    }

    @Override
    public void onSaveFailed() {
        //Display saving failed if it failed
        ToastUtil.makeText(outer.context, R.string.wp_videovisit_saveunsuccessfultoast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSaveSucceeded() {
        //Display saving succeeded if it succeeded
        ToastUtil.makeText(outer.context, R.string.wp_videovisit_savesuccessfultoast, Toast.LENGTH_LONG).show();
    }
}
