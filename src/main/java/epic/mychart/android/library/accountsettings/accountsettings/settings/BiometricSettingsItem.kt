/*
 * Drives the biometric login row in account settings: when the row is in use, tapping offers
 * removal, and otherwise it offers setup, each through a confirmation alert. Confirming setup runs
 * onSetupRequired, which calls startBiometricEnrollment. That method starts the view model's
 * loading state and hands three callbacks to BiometricLogin.authenticateBiometric, and each
 * callback ends by calling stopLoading, so every start is paired with a stop. Whether the row is
 * in use compares stored device state with the current user, and whether it is offered depends on
 * LoginAvailability flags and BiometricUtils.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.content.DialogInterface
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.BiometricLogin
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.customactivities.MyChartActivity
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.LoginAvailability
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Implementation of [SecondaryLoginSettings] for launching biometric settings.
 *
 * @see SecondaryLoginSettings
 */
class BiometricSettingsItem(viewModel: AccountSettingsManager, context: Context) :
    SecondaryLoginSettings(
        viewModel,
        context,
        context.getString(R.string.wp_account_settings_use_biometrics_title),
        null
    ) {
    /**
     * Used as the setup-error callback: it shows the bad-biometric-security report with its own
     * title, then stops loading.
     */
    private fun onBiometricSetupError(fragment: AccountSettingsFragment) {
        showBiometricError(
            fragment,
            R.string.wp_generic_badbiometricsecurityerror_report, R.string.wp_generic_badsecurityerrortitle
        )

        viewModel.stopLoading()
    }

    /**
     * A null error means there is no error object to show, so the generic add-failed message
     * appears. A non-null error goes to the activity's showErrorResponse, which is skipped when
     * the host is not a MyChartActivity.
     */
    private fun onBiometricResult(fragment: AccountSettingsFragment, error: MyChartError?) {
        if (error == null) {
            showBiometricError(fragment, R.string.wp_add_biometric_failed, null)
        } else {
            (fragment.activity as? MyChartActivity)?.showErrorResponse(error, true)
        }

        viewModel.stopLoading()
    }

    /**
     * With no title the message-only overload is used; otherwise the message and title are passed
     * with false as the third argument. Because of the safe cast, nothing is shown when the
     * fragment's activity is missing or is not a MyChartActivity.
     */
    private fun showBiometricError(fragment: AccountSettingsFragment, messageId: Int, titleId: Int?) {
        val activity = fragment.activity as? MyChartActivity
        if (titleId == null) {
            activity?.showMessageResId(messageId)
        } else {
            activity?.showMessage(messageId, titleId, false)
        }
    }

    /**
     * After LoginAvailability is initialised again, enabledState is recomputed from isInUse so the
     * row matches the device's current biometric state. The dialog and which arguments are unused.
     */
    private fun onRemoveConfirmed(fragment: AccountSettingsFragment, dialog: DialogInterface, which: Int) {
        LoginAvailability.initialize(fragment.requireContext())
        enabledState.value = this.isInUse()
    }

    private fun onAddConfirmed(fragment: AccountSettingsFragment, dialog: DialogInterface, which: Int) {
        onSetupRequired(fragment)
    }

    /**
     * Cancelling refreshes every setting state through the view model rather than only this row,
     * then stops the loading started by startBiometricEnrollment.
     */
    private fun onBiometricCancelled(fragment: AccountSettingsFragment) {
        viewModel.refreshSettingStates(fragment.requireContext())

        viewModel.stopLoading()
    }

    private fun startBiometricEnrollment(fragment: AccountSettingsFragment) {
        viewModel.startLoading()

        BiometricLogin.authenticateBiometric(
            fragment.requireContext(),
            { onBiometricSetupError(fragment) },
            { onBiometricResult(fragment, it) },
            { onBiometricCancelled(fragment) }
        )
    }

    /**
     * Builds a cancellable removal alert: its positive button runs onRemoveConfirmed and its
     * negative button has no listener, so it only dismisses.
     */
    override fun onNotInUse(fragment: AccountSettingsFragment) {
        val title: String = fragment.requireContext().getString(R.string.wp_biometric_remove_title)
        val message: String = fragment.requireContext().getString(R.string.wp_biometric_remove_message)

        AlertUtil.makeAlert(
            fragment.requireContext(),
            ContextProvider.getCurrentTheme(),
            title,
            message,
            true
        ).apply {
            setPositiveButton(
                fragment.requireContext().getString(R.string.wp_biometric_remove_messageposbutton)
            ) { dialog, which -> onRemoveConfirmed(fragment, dialog, which) }
            setNegativeButton(
                fragment.requireContext().getString(R.string.wp_biometric_remove_messagenegbutton),
                null
            )
        }.also {
            // If the fragment has no activity, this return leaves onNotInUse without showing the
            // alert; also is inline, so the return exits the enclosing method.
            it.show(fragment.activity?.supportFragmentManager ?: return, null)
        }
    }

    /**
     * Builds the matching setup alert, whose positive button leads to startBiometricEnrollment
     * through onAddConfirmed and onSetupRequired.
     */
    override fun onInUseResolved(fragment: AccountSettingsFragment) {
        val title: String = fragment.requireContext().getString(R.string.wp_biometric_add_title)
        val message: String = fragment.requireContext().getString(R.string.wp_biometric_add_message)

        AlertUtil.makeAlert(
            fragment.requireContext(),
            ContextProvider.getCurrentTheme(),
            title,
            message,
            true
        ).apply {
            setPositiveButton(
                fragment.requireContext().getString(R.string.wp_biometric_new_title)
            ) { dialog, which -> onAddConfirmed(fragment, dialog, which) }
            setNegativeButton(
                fragment.requireContext().getString(R.string.wp_biometric_add_messagenegbutton),
                null
            )
        }.also {
            it.show(fragment.activity?.supportFragmentManager ?: return, null)
        }
    }

    override fun onSetupRequired(fragment: AccountSettingsFragment) {
        startBiometricEnrollment(fragment)
    }

    override fun isEnabledState(): Boolean {
        return false
    }

    override fun getSecondaryLoginMethod(): SecondaryLoginMethod {
        return SecondaryLoginMethod.BIOMETRIC
    }

    /**
     * Returns false whenever secondary login is disabled. Otherwise secondary login must be
     * required and biometrics must be available on the device, so enabled but not required still
     * gives false.
     */
    override fun isSupported(context: Context): Boolean {
        if(!LoginAvailability.isSecondaryLoginEnabled()){
            return false
        }
        return LoginAvailability.isSecondaryLoginRequired() &&
                BiometricUtils.isBiometricAvailable(context)
    }

    /**
     * Reports in use only when the current user's username matches the one stored on the device, a
     * biometric token exists for the current user, and the fingerprint flag is set. Failing any
     * one of these, for example when a different user enrolled on this device, gives false.
     */
    public override fun isInUse(): Boolean {
        val initializedUserName: String? = ThisDevice.loadUsername()
        val hasToken: Boolean = ThisDevice.hasBiometricTokenForCurrent()
        val enabled: Boolean = ThisDevice.isFingerprintEnabledForCurrent()

        return TextUtil.isEqual(WPUser.getCurrentUser()?.username, initializedUserName) &&
                hasToken && enabled
    }
}
