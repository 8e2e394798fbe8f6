/*
 * Receives the outcome of a device save: an error response or a failed save shows the generic
 * server error on the given context, and a successful save is silent.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.utilities.UiUtils
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.customobjects.MyChartError

internal class LocationPermissionListener(private val context: Context) : AccountSettingsRequests.SaveDeviceCallback {
    override fun onError(info: MyChartError) {
        UiUtils.showServerError(context)
    }

    override fun onSaveFailed() {
        UiUtils.showServerError(context)
    }

    override fun onSaveSucceeded() {
    }
}
