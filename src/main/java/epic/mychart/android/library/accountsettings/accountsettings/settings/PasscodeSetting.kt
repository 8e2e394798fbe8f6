package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowFragment
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.LoginAvailability
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.utilities.ThisDevice

/** Account Settings row that starts or resolves the passcode capture/update workflows. */
class PasscodeSetting(viewModel: AccountSettingsManager, context: Context) : SecondaryLoginSettings(
    viewModel,
    context,
    title = context.getString(R.string.wp_account_settings_use_passcode_title),
    subtitle = context.getString(R.string.wp_account_settings_use_passcode_description)
) {
    override fun getSecondaryLoginMethod(): SecondaryLoginMethod = SecondaryLoginMethod.PASSCODE

    /**
     * The passcode row is always reported as enabled. Only isSupported and the workflow checks
     * gate it.
     */
    override fun isEnabledState(): Boolean = true

    /** The passcode is in use when this device holds one saved for the signed-in user. */
    override fun isInUse(): Boolean = needsPasscodeUpdate()

    override fun isSupported(context: Context): Boolean {
        return LoginAvailability.isPasscodeLoginEnabled()
    }

    /**
     * A resolved in-use state is handled like a required setup, so both start the New passcode
     * flow.
     */
    override fun onInUseResolved(fragment: AccountSettingsFragment) {
        onSetupRequired(fragment)
    }

    override fun onSetupRequired(fragment: AccountSettingsFragment) {
        startNewPasscodeFlow(fragment)
    }

    /**
     * When no update is needed, this does nothing.
     */
    override fun onNotInUse(fragment: AccountSettingsFragment) {
        if (needsPasscodeUpdate()) {
            startUpdatePasscodeFlow(fragment)
        }
    }

    /**
     * The user must match the device's saved username, and both the device passcode and the
     * passcode sign-in token must be non-empty. If any of these fails, no update flow starts.
     */
    fun needsPasscodeUpdate(): Boolean {
        // The signed-in user matches the device's saved username and the saved passcode and its token are present
        val thisDeviceUsername = ThisDevice.loadUsername()
        val thisDevicePass = ThisDevice.getCurrentPasscode()
        val thisDeviceWebPlatformPass = ThisDevice.getCurrentToken()
        val username = WPUser.getCurrentUser()?.username

        return (TextUtil.isEqual(username, thisDeviceUsername) && !TextUtil.isNullOrEmpty(thisDevicePass)
                && !TextUtil.isNullOrEmpty(thisDeviceWebPlatformPass))
    }

    /**
     * A null fragment makes this a no-op. Both passcode flows report back through the same
     * resultCallback.
     */
    private fun startNewPasscodeFlow(fragment: AccountSettingsFragment?) {
        if (fragment == null) return
        val intent = PasscodeCapturedWorkflowFragment.makeIntent(
            fragment.requireContext(),
            PasscodeCapturedWorkflowFragment.PasscodeSettingType.New
        )
        fragment.launchForResult(
            intent,
            getResultCallback()
        )
    }

    private fun startUpdatePasscodeFlow(fragment: AccountSettingsFragment) {
        val intent = PasscodeCapturedWorkflowFragment.makeIntent(
            fragment.requireContext(),
            PasscodeCapturedWorkflowFragment.PasscodeSettingType.Update
        )
        fragment.launchForResult(
            intent,
            getResultCallback()
        )
    }
}
