/*
 * Base class for toggle rows that control a secondary login on this device. Each subclass supplies
 * the method it covers, a support check and what to do when the login is switched on, switched off
 * or needs a fresh setup. A toggle first checks whether another user already owns this device's
 * secondary login. If so, it offers to clear that login and set up again instead of applying the
 * tap. Results of screens a subclass launches come back through a shared callback that re-reads
 * the in-use state and refreshes the manager's setting states.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import androidx.activity.result.ActivityResult
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.LoginAvailability
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.utilities.ThisDevice

abstract class SecondaryLoginSettings(
    viewModel: AccountSettingsManager,
    context: Context,
    title: String,
    subtitle: String?
) : ThemeStateItem(viewModel, context, title, subtitle) {

    /**
     * Ignores the result itself and re-reads isInUse so the toggle matches the device after
     * whatever screen returned. It then refreshes the manager's states, since other login rows may
     * have changed too.
     */
    private val resultCallback: (ActivityResult) -> Unit = { _ ->
        enabledState.value = isInUse()
        viewModel.refreshSettingStates(context)
    }

    /**
     * Exposes the callback so subclasses can pass it when they launch a setup screen.
     */
    fun getResultCallback(): (ActivityResult) -> Unit {
        return resultCallback
    }

    /**
     * This runs from the base constructor, so subclass overrides of isInUse and isEnabledState
     * must not rely on the subclass's own properties, which are not set yet. The row is busy
     * whenever isEnabledState is false.
     */
    init {
        enabledState.value = isInUse()
        busyState.value = !isEnabledState()
    }

    abstract fun isInUse(): Boolean
    abstract fun isEnabledState(): Boolean
    abstract fun isSupported(context: Context): Boolean
    abstract fun onSetupRequired(fragment: AccountSettingsFragment)
    abstract fun onInUseResolved(fragment: AccountSettingsFragment)
    abstract fun onNotInUse(fragment: AccountSettingsFragment)
    abstract fun getSecondaryLoginMethod(): SecondaryLoginMethod

    /**
     * A global switch gates every secondary login row before the subclass's own support check
     * runs.
     */
    override fun isAvailable(context: Context): Boolean {
        if (!LoginAvailability.isSecondaryLoginWithoutPasswordEnabled()) {
            return false
        }
        return isSupported(context)
    }

    /**
     * The ownership check comes first, so while another user owns the login, a tap in either
     * direction shows the dialog instead of turning it on or off.
     */
    override fun applyToggle(fragment: AccountSettingsFragment, enabled: Boolean) {
        if (isInUseByOther()) {
            showInUseDialog(fragment)
        } else if (enabled) {
            onInUseResolved(fragment)
        } else {
            onNotInUse(fragment)
        }
    }

    /**
     * The toggle value is the same isInUse used at construction and in the result callback.
     */
    override fun readToggleValue(context: Context): Boolean {
        return isInUse()
    }

    private fun showInUseDialog(fragment: AccountSettingsFragment) {
        // The message depends on whether biometrics are available on the device, not on this row's
        // method, while the button text below depends on the method.
        val message = if (BiometricUtils.isBiometricAvailable(fragment.requireContext())) {
            fragment.requireContext().getString(
                R.string.wp_secondarylogin_inuse_message,
                WebServer.currentServer?.myChartBrandName
            )
        } else {
            fragment.requireContext().getString(
                R.string.wp_passcode_login_inuse_message,
                WebServer.currentServer?.myChartBrandName
            )
        }
        val method = getSecondaryLoginMethod()
        val positiveButton = when (method) {
            SecondaryLoginMethod.PASSCODE -> {
                fragment.requireContext().getString(R.string.wp_secondarylogin_inuse_setnew_passcode)
            }

            SecondaryLoginMethod.BIOMETRIC -> {
                fragment.requireContext().getString(R.string.wp_secondarylogin_inuse_setnew_biometric)
            }
        }
        // Clears the existing login before asking the subclass to set up, so the new setup does
        // not run on top of the other user's data.
        val listener: DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { _, _ ->
                clearSecondaryLogin(fragment.requireContext())
                this@SecondaryLoginSettings.onSetupRequired(fragment)
            }
        val alert = AlertUtil.makeAlert(
            fragment.requireContext(),
            ContextProvider.getCurrentTheme(),
            fragment.requireContext().getString(R.string.wp_secondarylogin_inuse_title),
            message,
            true
        )

        alert.setPositiveButton(positiveButton, listener)
        // A null listener lets the cancel button just dismiss the dialog with nothing cleared.
        alert.setNegativeButton(fragment.requireContext().getString(R.string.wp_secondarylogin_inuse_cancel), null)

        // If the fragment has no activity, the dialog is not shown and the tap has no effect.
        fragment.activity?.supportFragmentManager?.let {
            alert.show(it, null)
        }
    }

    private fun clearSecondaryLogin(context: Context) {

        // Clearing is followed by a refresh so every row re-reads its state after the stored login
        // is gone.
        LoginAvailability.clearAndInitialize(context)
        viewModel.refreshSettingStates(context)
    }

    // True when the secondary login on this device was set up by a different user
    private fun isInUseByOther(): Boolean {
        // With no stored username there is no owner to compare against, so the login counts as not
        // owned by another user. Example: stored "userA" and current user "userB" gives true.
        if (TextUtil.isNullOrEmpty(ThisDevice.loadUsername())) {
            return false
        }
        val user = WPUser.getCurrentUser()
        return !TextUtil.isEqual(user?.username, ThisDevice.loadUsername())
    }

}
