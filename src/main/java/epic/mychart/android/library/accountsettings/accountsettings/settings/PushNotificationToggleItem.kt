/*
 * Adds the push notification switch row. The switch reads on only when the view model is not
 * locked, the system allows notifications for the app and this device is configured for push.
 * Turning it on asks for the notification permission and falls back to system settings when there
 * is no permission to request or the prompt is declined; it then saves or registers the device.
 * Turning it off shows a go-to-settings dialog, or in self-submitted apps saves the device with
 * push off. onResume and onRegistrationResult finish work started here, so the hosting screen has
 * to call them.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.utilities.UiUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.customactivities.MyChartActivity
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.utilities.PermissionUtil
import epic.mychart.android.library.utilities.PushNotificationUtil
import epic.mychart.android.library.utilities.ThisDevice

internal class PushNotificationToggleItem(
    viewModel: AccountSettingsManager,
    context: Context,
) : ThemeStateItem(
    viewModel = viewModel,
    context = context,
    title = context.getString(R.string.wp_account_settings_push_notification_title),
    description = context.getString(R.string.wp_account_settings_push_notification_description),
) {

    /**
     * Set when system notification settings are opened while the switch reads off; onResume clears
     * it and registers once notifications are allowed.
     */
    private var isWaitingForNotificationPermissionResult = false

    init {
        // busyState mirrors whether the app is self-submitted, and errorState is always its
        // opposite.
        enabledState.value = isPushNotificationsEnabled(context, viewModel)
        busyState.value = MyChartManager.isSelfSubmittedApp()
        errorState.value = !busyState.value
    }

    override fun isAvailable(context: Context): Boolean =
        AccountSettingsRequests.isPushNotificationsEnabled()

    override fun applyToggle(
        fragment: AccountSettingsFragment,
        enabled: Boolean,
    ) {
        // Each branch runs only when the requested position differs from the current reading;
        // otherwise only the home feed invalidation below happens.
        when {
            enabled && !readToggleValue(fragment.requireContext()) -> requestNotificationPermission(fragment)
            // Turning off goes through enableNotifications.
            !enabled && readToggleValue(fragment.requireContext()) -> enableNotifications(fragment.requireContext())
        }
        // Runs on every call, whichever branch ran; a missing HomePage component API is skipped.
        ComponentAPIProvider.getSharedInstance()
            .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
            ?.invalidateHomePageFeed(fragment.requireContext())
    }

    override fun readToggleValue(context: Context): Boolean =
        isPushNotificationsEnabled(context, viewModel)

    private fun requestNotificationPermission(fragment: AccountSettingsFragment) {
        // Once the system allows notifications, only device setup is left. onGranted calls this
        // method again, and it takes this path if the grant turned notifications on.
        if (NotificationManagerCompat.from(fragment.requireContext()).areNotificationsEnabled()) {
            enableDefaultNotifications(fragment.requireContext())
            return
        }
        // With no runtime permission in the group there is nothing to prompt for, so system
        // settings open instead.
        if (PermissionGroup.NOTIFICATION.permissions.isEmpty()) {
            openNotificationSettings(fragment.context)
            return
        }

        PermissionUtil.requestPermissionGroupSimple((fragment.activity as? MyChartActivity), PermissionGroup.NOTIFICATION, object : PermissionUtil.PermissionResultCallback {
            override fun onCancel() {
                openNotificationSettings(fragment.context)
            }

            override fun onSkip() {
                openNotificationSettings(fragment.context)
            }

            override fun onDismiss() {
                openNotificationSettings(fragment.context)
            }

            override fun onGranted() {
                requestNotificationPermission(fragment)
            }
        })
    }

    private fun enableNotifications(context: Context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            showTurnOffDialog(context)
            return
        }

        enableSelfSubmittedNotifications(context)
    }

    private fun enableSelfSubmittedNotifications(context: Context) {
        // Repeats the self-submitted check so this method does nothing outside self-submitted apps
        // whoever calls it; a device already marked OFF needs no save.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return
        }

        val device = ThisDevice.getDevice()
        val previousStatus = device.pnStatus
        if (previousStatus == Device.PnStatus.OFF) {
            return
        }

        // The local status changes to OFF before the save, and both failure callbacks set it back
        // to ON.
        ThisDevice.updatePnStatus(Device.PnStatus.OFF)
        viewModel.startLoading()

        AccountSettingsRequests.saveDevice(device, false, object : AccountSettingsRequests.SaveDeviceCallback {
            override fun onError(info: MyChartError) {
                viewModel.stopLoading()
                ThisDevice.updatePnStatus(Device.PnStatus.ON)
                UiUtils.showServerError(context)
            }

            override fun onSaveFailed() {
                viewModel.stopLoading()
                ThisDevice.updatePnStatus(Device.PnStatus.ON)
                UiUtils.showServerError(context)
            }

            override fun onSaveSucceeded() {
                viewModel.loadPatientPreferences(context)
                viewModel.stopLoading()
                broadcastPushStatus(context, false)
            }
        })
    }

    private fun enableDefaultNotifications(context: Context) {
        val device = ThisDevice.getDevice()
        // A device that is already configured needs no server work, so only the enabled status is
        // broadcast, with no loading started.
        if (device != null && PushNotificationUtil.isPushNotificationConfigured(device)) {
            broadcastPushStatus(context, true)
            return
        }

        ThisDevice.updatePnStatus(Device.PnStatus.ON)
        viewModel.startLoading()

        // Without both a push token and a sender id the device is registered rather than saved;
        // the lambda passed here stops loading and clears the ThisDevice session, and this path
        // broadcasts nothing.
        val needsPushToken = device.pnToken.isNullOrEmpty() || device.senderId.isNullOrEmpty()
        if (needsPushToken) {
            AccountSettingsRequests.registerForPushNotifications(context, false) {
                viewModel.stopLoading()
                ThisDevice.clearSession()
            }
            return
        }

        AccountSettingsRequests.saveDevice(device, false, object : AccountSettingsRequests.SaveDeviceCallback {
            override fun onError(info: MyChartError) {
                viewModel.stopLoading()
                ThisDevice.clearSession()
                UiUtils.showServerError(context)
            }

            override fun onSaveFailed() {
                viewModel.stopLoading()
                ThisDevice.clearSession()
                UiUtils.showServerError(context)
            }

            override fun onSaveSucceeded() {
                viewModel.loadPatientPreferences(context)
                viewModel.stopLoading()
                broadcastPushStatus(context, true)
            }
        })
    }

    private fun showTurnOffDialog(context: Context) {
        AlertDialogHelper.showAlertDialog(
            context,
            "",
            context.getString(R.string.wp_pn_turn_off_message, context.getString(R.string.app_name)),
            context.getString(R.string.wp_pn_go_to_settings_button),
            context.getString(R.string.wp_generic_cancel),
            object : AlertDialogHelper.DialogActionListener {
                override fun onPositiveClick(dialog: DialogInterface, buttonId: Int) {
                    openNotificationSettings(context)
                }

                override fun onNegativeClick(dialog: DialogInterface, buttonId: Int) {
                }

                override fun onDismiss(dialog: DialogInterface) {
                }
            }
        )
    }

    /**
     * The result extra counts as false when absent. A failure sets the device status to OFF only
     * in self-submitted apps; in every case preferences reload, loading ends and the result is
     * broadcast.
     */
    fun onRegistrationResult(context: Context, intent: Intent) {
        val success = intent.getBooleanExtra("RegistrationIntentService#EXTRA_PUSH_NOTIFICATION_REGISTRATION_RESULT", false)
        if (!success && MyChartManager.isSelfSubmittedApp()) {
            ThisDevice.updatePnStatus(Device.PnStatus.OFF)
        }
        viewModel.loadPatientPreferences(context)
        viewModel.stopLoading()
        broadcastPushStatus(context, success)
    }

    /**
     * The flag is cleared before registering, so a later resume does not register again; while
     * notifications stay blocked the flag stays set.
     */
    fun onResume(context: Context) {
        refresh(context)
        if (isWaitingForNotificationPermissionResult && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            isWaitingForNotificationPermissionResult = false
            AccountSettingsRequests.registerForPushNotifications(context, false) {
                ThisDevice.clearSession()
            }
        }
    }

    fun openNotificationSettings(context: Context?) {
        // A null context does nothing and leaves the flag unchanged.
        context ?: return
        // Register on return if the user turns notifications on in system settings
        if (!readToggleValue(context)) {
            isWaitingForNotificationPermissionResult = true
        }

        // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        )
    }

    private fun broadcastPushStatus(context: Context, enabled: Boolean) {
        val intent = android.content.Intent("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_STATUS_CHANGED")
        intent.putExtra("epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_STATUS_CHANGED_RESULT", enabled)
        BroadcastManager.sendBroadcast(context, intent)
    }

    companion object {
        fun isPushNotificationsEnabled(
            context: Context,
            viewModel: AccountSettingsManager?
        ): Boolean {
            // A locked view model always reads as off; callers that pass a null view model skip
            // this check.
            if (viewModel?.isLocked() == true) {
                return false
            }

            val device = ThisDevice.getDevice()
            val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            val deviceConfigured = device != null && PushNotificationUtil.isPushNotificationConfigured(device)
            // Example: notifications allowed but device not configured gives false, and so does a
            // configured device with notifications blocked.
            return notificationsEnabled && deviceConfigured
        }
    }
}
