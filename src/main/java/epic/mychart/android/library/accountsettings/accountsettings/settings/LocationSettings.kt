/*
 * Drives the appointment arrival toggle row. Its checked state always mirrors whether the arrival
 * feature can be used on this device. Turning it on opens the arrival setup flow. Turning it off
 * opens a confirmation screen, and a confirmed disable also saves this device through
 * AccountSettingsRequests. After either flow returns, the toggle is re-read from the device rather
 * than taken from the tap.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.app.Activity
import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival.DisableAppointmentArrivalFragment
import epic.mychart.android.library.general.AccessResult
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.location.AppointmentArrivalNavigator
import epic.mychart.android.library.location.AppointmentLocationManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.ThisDevice

internal class LocationSettings(
    viewModel: AccountSettingsManager,
    context: Context
) : ThemeStateItem(
    viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_appointment_arrival_title),
    description = context.getString(
        if (WebServer.currentServer?.isPasskeyEnabled() == true) {
            R.string.wp_account_settings_appointment_arrival_description_with_bluetooth
        } else {
            R.string.wp_account_settings_appointment_arrival_description
        }
    )
) {
    // The row starts not busy, with its toggle set from the device's current arrival capability.
    init {
        enabledState.value = isLocationAvailable(context)
        busyState.value = false
    }

    private fun isLocationAvailable(context: Context): Boolean {
        return LocationUtil.canUseArrivalFeature(context)
    }

    // The callbacks report only errors; success changes nothing in the row.
    private fun requestLocationAccess(context: Context) {
        AccountSettingsRequests.saveDevice(
            ThisDevice.getDevice(),
            false,
            LocationPermissionListener(context)
        )
    }

    // The row is hidden for any access result other than these three. Those three are allowed,
    // disabled in settings, or missing the app permission, and each can still be changed from
    // here.
    override fun isAvailable(context: Context): Boolean {
        val result = AppointmentLocationManager.getAccessResult(context)
        return result == AccessResult.ACCESS_ALLOWED
                || result == AccessResult.FEATURE_SETTING_DISABLED
                || result == AccessResult.MISSING_APP_PERMISSION
    }

    override fun applyToggle(fragment: AccountSettingsFragment, enabled: Boolean) {
        if (enabled) {
            val user = WPUser.getUserContext()
            val appointmentArrivalIntent = AppointmentArrivalNavigator.createIntent(fragment.requireContext(), user)
            // A null intent from the navigator launches nothing, and the toggle state is not
            // re-read in that case.
            appointmentArrivalIntent?.let {
                // The result code is ignored. Cancelling or finishing setup both just re-read
                // availability and refresh the location manager's state.
                fragment.launchForResult(it) { _ ->
                    val enabledState = enabledState
                    enabledState.value = isLocationAvailable(fragment.requireContext())
                    AppointmentLocationManager.refreshState(fragment.requireContext())
                }
            }
        } else {
            val context = fragment.requireContext()
            val intent = DisableAppointmentArrivalFragment.makeIntent(context)
            fragment.launchForResult(intent) {
                val enabledState = enabledState
                // The toggle is re-read before the save is sent, so it reflects the device as the
                // disable screen left it, not the save outcome.
                enabledState.value = isLocationAvailable(fragment.requireContext())
                // Only a confirmed disable (RESULT_OK) saves the device; a cancel leaves the
                // server untouched.
                if (it.resultCode == Activity.RESULT_OK) {
                    requestLocationAccess(fragment.requireContext())
                }
            }
        }
    }

    // The toggle's value comes from the same availability check as enabledState, so the two cannot
    // disagree.
    override fun readToggleValue(context: Context): Boolean {
        return isLocationAvailable(context)
    }

}
