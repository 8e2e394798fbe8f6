package epic.mychart.android.library.pushnotifications

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Registers this device for the signed-in user's push notifications and keeps the device's push and detailed
 * push settings on the server.
 */
object PushNotificationRegistrar {

    /**
     * Whether the user's organization offers detailed push notifications.
     */
    @JvmStatic
    fun isPushEnabled(user: UserContext): Boolean {
        return user.organization?.isFeatureAvailable(SupportedFeature.DETAILED_PUSH_NOTIFICATIONS) == true
    }

    /**
     * Registers the device again (new push token, saved with the device), or with [updateStatusOnly] only saves the
     * device's push status. [forcePushActivation] turns push on or off first; null keeps the status. Nothing
     * happens without a user or when push is off for the server.
     */
    @JvmStatic
    fun registerDevice(context: Context, userContext: UserContext?, updateStatusOnly: Boolean, forcePushActivation: Boolean?) {
        if (userContext == null || !AccountSettingsRequests.isPushNotificationsEnabled()) {
            return
        }
        forcePushActivation?.let { ThisDevice.updatePnStatus(if (it) Device.PnStatus.ON else Device.PnStatus.OFF) }
        if (updateStatusOnly) {
            AccountSettingsRequests.saveDevice(ThisDevice.getDevice(), false, null)
        } else {
            AccountSettingsRequests.registerForPushNotifications(context, false, null)
        }
    }

    /**
     * Tells the user that push notifications must be on for this device; the settings button calls
     * [onDeviceStateChanged].
     */
    @JvmStatic
    fun showDialog(context: Context, fragmentManager: FragmentManager, userContext: UserContext, onDeviceStateChanged: () -> Unit) {
        val dialog = AlertUtil.makeAlert(
            context,
            userContext,
            context.getString(R.string.wp_push_registrar_enable_title),
            context.getString(R.string.wp_push_registrar_enable_message),
            true
        )
        dialog.setPositiveButton(context.getString(R.string.wp_push_registrar_enable_settings)) { _, _ -> onDeviceStateChanged() }
        dialog.setNegativeButton(context.getString(android.R.string.cancel), null)
        dialog.show(fragmentManager, null)
    }

    /**
     * Turns detailed push notifications on or off for this device and saves the device. On failure the previous
     * setting is restored.
     */
    @JvmStatic
    fun updateDetailedNotifications(context: Context?, user: UserContext?, enabled: Boolean, callback: IEnableDetailedPushCallback?) {
        if (user == null) {
            callback?.onFailure()
            return
        }
        val device = ThisDevice.getDevice()
        val previous = device.detailedPnStatus
        device.setDetailedPnStatus(if (enabled) Device.DetailedPnStatus.ON else Device.DetailedPnStatus.OFF)
        AccountSettingsRequests.saveDevice(device, false, object : AccountSettingsRequests.SaveDeviceCallback {
            override fun onSaveSucceeded() {
                callback?.onSuccess()
            }

            override fun onSaveFailed() {
                device.setDetailedPnStatus(previous)
                callback?.onFailure()
            }

            override fun onError(error: MyChartError) {
                device.setDetailedPnStatus(previous)
                callback?.onFailure()
            }
        })
    }

    /**
     * Detailed push needs push itself: turning it on turns push on for this device too.
     */
    @JvmStatic
    fun setDetailedPushEnabled(context: Context?, userContext: UserContext?, enabled: Boolean, callback: IEnableDetailedPushCallback?) {
        if (enabled && userContext != null) {
            ThisDevice.updatePnStatus(Device.PnStatus.ON)
        }
        updateDetailedNotifications(context, userContext, enabled, callback)
    }
}
