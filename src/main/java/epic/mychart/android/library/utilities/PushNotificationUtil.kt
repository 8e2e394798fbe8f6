/*
 * Lets callers turn push notifications on or off for this device and ask whether they are on, with
 * every outcome reported through an IWPPushNotificationsListener. Enabling sets the local status
 * to ON, asks AccountSettingsRequests to register and listens for the registration-complete
 * broadcast. Disabling sets OFF and saves the device, putting the earlier status back if the save
 * fails. The shared registrationReceiver, once added by registerRegistrationReceiver, reapplies
 * the stored status and saves the device when a registration fails. Status queries list the
 * account's devices and check the entry equal to ThisDevice.
 */
package epic.mychart.android.library.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.getBroadcastAction
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.api.enums.WPAPIPushNotificationsStatus
import epic.mychart.android.library.api.enums.WPAPISetPushNotificationsStatusResult
import epic.mychart.android.library.api.interfaces.listeners.IWPPushNotificationsListener
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.ParsedResultList

object PushNotificationUtil {
    /**
     * Each call builds a new one-shot receiver tied to the given listener. It reports TURNED_ON
     * only when the result extra is true, and a missing extra counts as false. It unregisters
     * itself after the first registration-complete broadcast, so a false result sends nothing from
     * here and the failure path goes through notifyRegistrationFailed.
     */
    private fun getPushNotificationRegistrationBroadcastReceiver(listener: IWPPushNotificationsListener): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE" == getBroadcastAction(intent)) {
                    if (intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false)) {
                        listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.TURNED_ON)
                    }
                    BroadcastManager.unregisterReceiver(context, this)
                }
            }
        }
    }

    /**
     * Receiver that restores the push notification status and re-saves the device when registration fails.
     */
    private val registrationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE" == getBroadcastAction(intent)) {
                val succeeded: Boolean = intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false)

                // On success the receiver stays registered.
                if (succeeded) {
                    return
                }
                // On failure the status read back from ThisDevice is written again and the device
                // is saved with a null callback, so the outcome of that save is never observed.
                ThisDevice.updatePnStatus(ThisDevice.getPnStatus())
                AccountSettingsRequests.saveDevice(ThisDevice.getDevice(), false, /* callback */ null)
            }
            // Reached after a failed registration or for any other action. It uses the application
            // context, the same one passed in registerRegistrationReceiver.
            BroadcastManager.unregisterReceiver(MyChartManager.applicationContext, this)
        }
    }

    @JvmStatic
    fun registerRegistrationReceiver() {
        BroadcastManager.registerReceiverForAction(
                MyChartManager.applicationContext,
                registrationReceiver,
                "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE")
    }

    @JvmStatic
    fun setPushNotificationsEnabled(activityContext: Context?, listener: IWPPushNotificationsListener, enablePushNotifications: Boolean) {
        // Push must be enabled in account settings, the app must be self-submitted, and a context
        // is needed to register. If any check fails, NOT_SUPPORTED is reported and no state
        // changes.
        if (!AccountSettingsRequests.isPushNotificationsEnabled() || !MyChartManager.isSelfSubmittedApp() || activityContext == null) {
            listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.NOT_SUPPORTED)
            return
        }
        val device: Device = ThisDevice.getDevice()
        // Captured before any change so each failure path can return the device to its earlier
        // status; for example, OFF, then a failed attempt to turn on, leaves it OFF again.
        val pnStatus: Device.PnStatus = device.getPnStatus()
        if (enablePushNotifications) {
            ThisDevice.updatePnStatus(Device.PnStatus.ON)

            // Restore the previous status if registration fails
            AccountSettingsRequests.registerForPushNotifications(activityContext, false) { notifyRegistrationFailed(listener, pnStatus) }

            // Listen for the registration result
            BroadcastManager.registerReceiverForAction(
                    activityContext,
                    getPushNotificationRegistrationBroadcastReceiver(listener),
                    "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_REGISTRATION_COMPLETE")
        } else {
            // OFF is set before the save. The callbacks then either report TURNED_OFF or restore
            // pnStatus and report FAILED_TO_TURN_OFF, and onSaveFailed and onError behave the
            // same.
            ThisDevice.updatePnStatus(Device.PnStatus.OFF)
            AccountSettingsRequests.saveDevice(device, false, object : AccountSettingsRequests.SaveDeviceCallback {
                override fun onSaveSucceeded() {
                    listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.TURNED_OFF)
                }

                override fun onSaveFailed() {
                    ThisDevice.updatePnStatus(pnStatus)
                    listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_OFF)
                }

                override fun onError(errorInfo: MyChartError) {
                    ThisDevice.updatePnStatus(pnStatus)
                    listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_OFF)
                }
            })
        }
    }

    private fun notifyRegistrationFailed(listener: IWPPushNotificationsListener, previousPnStatus: Device.PnStatus) {
        // The listener hears FAILED_TO_TURN_ON before the earlier status is written back.
        listener.onSetPushNotificationsStatusResultReturned(WPAPISetPushNotificationsStatusResult.FAILED_TO_TURN_ON)
        ThisDevice.updatePnStatus(previousPnStatus)
    }

    @JvmStatic
    fun isPushNotificationConfigured(device: Device): Boolean {
        // All three conditions must hold: status is ON by identity, the token is non-empty and the
        // operating system is non-empty. For example, ON with an empty token counts as not
        // configured.
        return device.getPnStatus() === Device.PnStatus.ON && !device.getPnToken().isNullOrEmpty() && !device.getPnOperatingSystem().isNullOrEmpty()
    }

    /**
     * Finds this device in the given list and checks whether push notifications are configured for it.
     */
    @JvmStatic
    fun isCurrentDeviceConfigured(devices: List<Device>): Boolean {
        // Compares each listed device with ThisDevice.getDevice() using equals, calling it once
        // per element. No match yields false.
        val currentDevice: Device? = devices.find { device -> device == ThisDevice.getDevice() }
        return currentDevice?.let { isPushNotificationConfigured(it) } ?: false
    }

    @JvmStatic
    fun fetchPushNotificationsStatus(listener: IWPPushNotificationsListener) {
        if (!AccountSettingsRequests.isPushNotificationsEnabled() || !MyChartManager.isSelfSubmittedApp()) {
            listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.NOT_SUPPORTED)
            return
        }
        AccountSettingsRequests.listDevices(object : AccountSettingsRequests.DeviceListCallback {
            override fun onDevicesLoaded(data: ParsedResultList<Device>) {
                if (isCurrentDeviceConfigured(data.items)) {
                    listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.ON)
                } else {
                    listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.OFF)
                }
            }

            // A failed device load reports OFF, the same value as an unconfigured device.
            override fun onError(errorInfo: MyChartError) {
                listener.onPushNotificationsStatusReturned(WPAPIPushNotificationsStatus.OFF)
            }
        })
    }
}
