/*
 * A toggle row for detailed push notifications on this device. The toggle value comes from
 * computeEnabledState, a chain of checks that ends with this device's detailed status in the view
 * model's device list. Turning the toggle on opens the detailed push setup deep link, or shows a
 * toast when the prerequisites are missing. Turning it off launches the disable screen for a
 * result, which makes the view model refresh every setting state. Both paths ask the fragment to
 * refresh on resume. onActivityResult handles status-change broadcasts by re-checking the device
 * and prompting when detailed push is off.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentManager
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.utilities.nullIfTrue
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.accountsettings.accountsettings.pushnotifications.DisableDetailedPushNotificationsFragment
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.pushnotifications.PushNotificationRegistrar
import epic.mychart.android.library.utilities.PushNotificationUtil
import epic.mychart.android.library.utilities.ThisDevice

/**
 * A state row for push notifications.
 */
class PushNotificationsItem(viewModel: AccountSettingsManager, context: Context) : ThemeStateItem(
    viewModel = viewModel,
    context = context,
    title = context.getString(R.string.wp_account_settings_detailed_push_notifications_row_text),
    description = context.getString(R.string.wp_account_settings_detailed_push_notifications_footer_text)
) {
    init {
        // Sets the initial toggle from the same checks readToggleValue uses, so the row starts out
        // matching the device state.
        enabledState.value = computeEnabledState(context)
    }

    override fun isAvailable(context: Context): Boolean {
        val user = WPUser.getUserContext() ?: return false

        // Both the global push setting and the registrar's per-user state must be on. A missing
        // user context makes the row unavailable.
        return if (AccountSettingsRequests.isPushNotificationsEnabled()) PushNotificationRegistrar.isPushEnabled(user) else false
    }

    override fun onRefresh(context: Context) {
        // The row is marked selected when PushStatusChecker reports push as not enabled for this
        // view model.
        setSelected(!PushStatusChecker.isEnabled(context, viewModel))
    }

    /**
     * Returns false at the first failed prerequisite and true only when every check passes and
     * this device's detailed status is ON.
     */
    private fun computeEnabledState(context: Context): Boolean {
        if (!isAvailable(context)) {
            return false
        }

        // Notification status needs to be enabled to access this features
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }

        // A non-null result from nullIfTrue means the condition was false, here meaning no devices
        // are loaded.
        if (nullIfTrue(viewModel.devices.isNotEmpty()) != null) {
            return false
        }

        // Reached only with a non-empty device list, so the configured-device check always has
        // devices to inspect.
        val devices = viewModel.devices
        if (!PushNotificationUtil.isCurrentDeviceConfigured(devices)) {
            return false
        }

        return isDetailedPushOn(devices)
    }

    private fun launchPushSettings(fragment: AccountSettingsFragment) {
        val context = fragment.requireContext()
        // The result is routed to onPushSetupResult, which refreshes states regardless of what the
        // disable screen returned.
        fragment.launchForResult(
            intent = DisableDetailedPushNotificationsFragment.createIntent(context),
            onResult = { result ->
                onPushSetupResult(fragment = fragment, result = result)
            }
        )
    }

    private fun openPushSettings(context: Context) {
        // The same prerequisites as computeEnabledState, minus the availability and
        // detailed-status checks. Turning push on is allowed even while detailed status is off.
        if (nullIfTrue(
                NotificationManagerCompat.from(context).areNotificationsEnabled() &&
                    viewModel.devices.isNotEmpty() &&
                    PushNotificationUtil.isCurrentDeviceConfigured(viewModel.devices)
            ) != null
        ) {
            // Reached when notifications are disabled, no devices are loaded,
            // or detailed push cannot be accessed
            Toast.makeText(
                context,
                context.getString(R.string.wp_account_settings_detailed_push_notifications_need_enable_notifications_first),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Builds the setup deep link with no parameters and hands it to the deep link manager.
            DeepLinkManager.executeUrl(
                context = context,
                link = DeepLinkManager.createDeepLinkUrl(
                    scheme = "epichttp://",
                    feature = DeepLinkFeatureIdentifier.DETAILED_PUSH_SETUP,
                    params = null
                )
            )
        }
    }

    private fun onPushSetupResult(fragment: AccountSettingsFragment, result: ActivityResult) {
        val context = fragment.requireContext()

        // Refreshes every setting row, not only this one, because the disable flow can change
        // shared device state.
        viewModel.refreshSettingStates(context = context)
    }

    /**
     * Called when [AccountSettingsFragment] receives a result this AccountSettingsItem is
     * responsible for.
     *
     * @param fragment - The [AccountSettingsFragment] showing this setting
     * @param intent - The intent containing result information
     */
    fun onActivityResult(fragment: AccountSettingsFragment, intent: Intent) {
        // Continues only when the fragment has a context and the setting is available. The
        // argument is true exactly in that case, and the existing comment above defines that a
        // non-null result means the condition was false.
        if (nullIfTrue(fragment.context != null && isAvailable(context = fragment.requireContext())) != null
        ) {
            return
        }

        // The extra defaults to false, so an intent without the flag takes the re-registration
        // branch.
        val isDSTBroadcast = intent.getBooleanExtra(
            "epic.mychart.android.library.broadcast.RegistrationIntentService#ACTION_PUSH_NOTIFICATION_STATUS_CHANGED_RESULT",
            false
        )
        if (isDSTBroadcast) {
            // The broadcast indicates a change to the device detailed push status,
            // verify the device PN state is correct.
            val isDetailedPushOn = isDetailedPushOn(viewModel.devices)

            // Detailed push is still off after a status change, so the user is prompted, and the
            // screen re-reads state when it resumes.
            if (!isDetailedPushOn) {
                fragment.run {
                    showEnableDialog(requireContext(), childFragmentManager)
                    setRefreshOnResume(true)
                }
            }
        } else {
            // Re-registration happens only when the toggle computes as on. Passing
            // updateStatusOnly = false requests a full registration rather than a status update.
            if (readToggleValue(fragment.requireContext())) {
                PushNotificationRegistrar.registerDevice(
                    context = fragment.requireContext(),
                    userContext = WPUser.getUserContext(),
                    updateStatusOnly = false,
                    forcePushActivation = null
                )
            }
        }
    }

    /**
     * Shows a dialog informing the user to enable push notifications for it to occur
     */
    private fun showEnableDialog(
        context: Context, fragmentManager: FragmentManager
    ) {
        // No dialog is shown once the fragment manager has saved its state.
        if (fragmentManager.isStateSaved) {
            return
        }
        
        val userContext = WPUser.getUserContext() ?: return
        // The callback routes to openPushSettings, which re-checks the prerequisites before
        // opening setup.
        PushNotificationRegistrar.showDialog(
            context,
            fragmentManager,
            userContext
        ) { onDeviceStateChanged(context) }
    }

    private fun onDeviceStateChanged(context: Context) {
        openPushSettings(context)
    }

    /**
     * value is the requested new state; launch passes the inverse of the current enabledState.
     */
    override fun applyToggle(fragment: AccountSettingsFragment, value: Boolean) {
        if (value) {
            openPushSettings(fragment.requireContext())
        } else {
            // Open the disable push flow
            launchPushSettings(fragment)
        }

        // Set for both directions so returning from either flow re-reads the toggle.
        fragment.setRefreshOnResume(true)
    }

    override fun readToggleValue(context: Context): Boolean {
        return computeEnabledState(context)
    }

    companion object DetailedPushStatus {
        /**
         * Finds the current Push Notification status for this devices and detailed push notifications.
         * @param devices List of the user's Devices.
         * @return boolean: On = true Off = false
         */
        fun isDetailedPushOn(devices: List<Device>): Boolean {
            // With an empty list, or no entry equal to this device, the result is false.
            val currentDevice: Device =
                devices.firstOrNull { it == ThisDevice.getDevice() } ?: return false
            return currentDevice.detailedPnStatus == Device.DetailedPnStatus.ON
        }
    }
}
