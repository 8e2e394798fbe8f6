package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.utilities.PushNotificationUtil

/**
 * Whether push notifications can be used on this device: notifications are allowed by the OS and
 * this device is registered for push among the user's loaded devices.
 */
object PushStatusChecker {
    fun isEnabled(context: Context, viewModel: AccountSettingsManager): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            viewModel.devices.isNotEmpty() &&
            PushNotificationUtil.isCurrentDeviceConfigured(viewModel.devices)
    }
}
