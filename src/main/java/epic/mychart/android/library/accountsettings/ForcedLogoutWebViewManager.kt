/*
 * When the web view reports a forced logout, this shows an alert about too many password attempts
 * and runs the inherited forced-logout handling only after the user taps OK. With no context it
 * goes straight to the inherited handling.
 */
package epic.mychart.android.library.accountsettings

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil

import epic.mychart.android.library.R

class ForcedLogoutWebViewManager : AccountSettingsWebViewManager() {
    override fun onForcedLogout(fragment: MyChartWebViewFragment) {
        val context = fragment.context ?: run {
            super.onForcedLogout(fragment)
            return
        }

        // Load lock is released while the alert is up and set again in the OK handler before the
        // inherited logout runs.
        fragment.setLoadLocked(false)

        //Alert the user before continuing with the default forced logout
        AlertUtil.makeAlert(
            context,
            ContextProvider.getCurrentTheme(),
            context.getString(R.string.wp_account_settings_password_error_too_many_attempts_title),
            context.getString(R.string.wp_account_settings_password_error_too_many_attempts),
            false
        ).apply {
            setOkButton(context) { _, _ ->
                fragment.setLoadLocked(true)

                super.onForcedLogout(fragment)
            }
        }.show(fragment.childFragmentManager, null)
    }
}
