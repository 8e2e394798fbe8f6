/*
 * Backs the My Devices row in account settings, which is always available. Depending on a server
 * feature flag, it opens either a deep-linked linked-devices screen or the local device list. The
 * companion's showSecurityWarnings works from the same view model: when this device is absent from
 * viewModel.devices, it acts on the passcode, biometric and push notification settings found in
 * settingGroups, then reloads the view model.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.accountsettings.accountsettings.devicelist.AccountDeviceListFragment
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.LoginAvailability
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Implementation of [SettingItemBase] for launching MyDevices
 *
 * @see SettingItemBase
 */
class MyDevicesSettingsItem(viewModel: AccountSettingsManager, context: Context) :
    SettingItemBase(
        viewModel,
        context,
        context.getString(R.string.wp_account_settings_my_devices_title),
        context.getString(R.string.wp_account_settings_my_devices_description)
    ) {
    companion object {
        /**
         * When this device is no longer in the view model's device list, turns off the login
         * settings still in use on it and then resets the session.
         */
        fun showSecurityWarnings(context: Context, viewModel: AccountSettingsManager) {
            // The check relies on contains, and so on the device type's equality. When this device
            // is listed, nothing happens and no reload runs.
            if (!viewModel.devices.contains(ThisDevice.getDevice())) {
                // Passcode setting
                viewModel.settingGroups.flatMap { it.settings }
                    .filterIsInstance<PasscodeSetting>().firstOrNull()?.let {
                        // Each lookup flattens every group and takes only the first setting of its
                        // type; a type that is absent is skipped. For the passcode setting, the
                        // session is cleared only when isInUse is true.
                        if (it.isInUse()) {
                            LoginAvailability.clearSession(context)
                        }
                    }

                // Biometric setting
                viewModel.settingGroups.flatMap { it.settings }
                    .filterIsInstance<BiometricSettingsItem>().firstOrNull()?.let {
                        if (it.isInUse()) {
                            LoginAvailability.initialize(context)
                        }
                    }

                // Push notification setting
                viewModel.settingGroups.flatMap { it.settings }
                    .filterIsInstance<PushNotificationToggleItem>().firstOrNull()?.let {
                        // The push step checks the stored toggle value read with the given
                        // context, not an isInUse result.
                        if (it.readToggleValue(context)) {
                            ThisDevice.clearSession()
                        }
                    }

                // The reload runs once, after all three checks, whenever the device was missing.
                viewModel.reload(context)
            }
        }
    }

    override fun isAvailable(context: Context): Boolean {
        return true
    }

    override fun launch(fragment: AccountSettingsFragment) {
        // This branch sets refresh on resume, since the deep link gives no result callback like
        // the other branch. The URL carries deviceListOnly=1, plus WprId set to the current user's
        // identifier (or an empty string when there is no user) and the SwitchPersonContext
        // option.
        if (WPUser.isFeatureAvailable(EpicServicesAvailable2024.MO_ONLY_LINKED_DEVICES)) {
            fragment.setRefreshOnResume(true)
            val deepLinkManager = DeepLinkManager.Companion
            deepLinkManager.executeUrlWithParamsAndOptions(
                fragment.requireContext(),
                deepLinkManager.createDeepLinkUrl(
                    "epichttp://", DeepLinkFeatureIdentifier.MANAGE_LINKED_DEVICES,
                    hashMapOf("deviceListOnly" to "1")
                ),
                mapOf(DeepLinkParam.WprId to (WPUser.getCurrentUser()?.identifier ?: "")),
                setOf(DeepLinkOption.SwitchPersonContext)
            )
        } else {
            // Otherwise the local device list opens with the view model's current devices, and
            // when it returns, all setting states are refreshed from the fragment's context.
            fragment.launchForResult(
                AccountDeviceListFragment.createIntent(
                    fragment.requireContext(),
                    viewModel.devices
                )
            ) {
                // Updating this device list in viewmodel
                viewModel.refreshSettingStates(fragment.requireContext())
            }
        }
    }
}
