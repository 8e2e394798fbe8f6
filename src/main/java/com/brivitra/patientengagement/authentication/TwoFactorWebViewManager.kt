/*
 * Adapts the shared web-view fragment manager to the two-factor workflow. A step counts as a
 * completion step when the fragment's current URI maps to COMPLETE or COMPLETE_AND_CLOSE. On such
 * a step, back navigation closes the view, and closing it also broadcasts an account-settings
 * refresh. A forced logout is held behind an alert, and only the alert's OK button runs the base
 * logout.
 */
package com.brivitra.patientengagement.authentication

import android.content.DialogInterface
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

class TwoFactorWebViewManager: MyChartWebViewFragmentManager() {

    /**
     * Runs from the alert's OK button. It locks page loads again before handing over to the base
     * logout.
     */
    private fun logoutAfterAcknowledge(fragment: MyChartWebViewFragment, dialog: DialogInterface?, which: Int) {
        fragment.setLoadLocked(true)
        super.onForcedLogout(fragment)
    }

    private fun MyChartWebViewFragment.isCompletionStep(): Boolean {
        val step = MyChartWebWorkflowStep.fromUrl(this.currentUri)
        return step == MyChartWebWorkflowStep.COMPLETE || step == MyChartWebWorkflowStep.COMPLETE_AND_CLOSE
    }

    /**
     * Only completion steps are handled, by asking to close. On any other step this override does
     * nothing, and the base back handling is not called.
     */
    override fun onBackNavigationStarted(fragment: MyChartWebViewFragment) {
        if(fragment.isCompletionStep()) {
            this@TwoFactorWebViewManager.onMyChartRequestsClose(fragment)
        }
    }

    override fun onForcedLogout(fragment: MyChartWebViewFragment) {
        // With no attached context, no alert can be built, so the base logout runs at once.
        val context = fragment.context ?: run {
            super.onForcedLogout(fragment)
            return
        }
        // Loads are unlocked while the alert is showing and are locked again in
        // logoutAfterAcknowledge.
        fragment.setLoadLocked(false)
        val theme = ContextProvider.getCurrentTheme()
        AlertUtil.makeAlert(
            context,
            theme,
            context.getString(R.string.wp_two_factor_error_must_logout_title),
            context.getString(R.string.wp_two_factor_error_must_logout_message),
            false)
            .apply {
                setOkButton(context) { dialog, which -> logoutAfterAcknowledge(fragment, dialog, which)}
                this.show(fragment.childFragmentManager, null)
            }
    }

    override fun onWebViewWillClose(
        fragment: MyChartWebViewFragment,
        listener: MyChartWebViewFragment.OnAsyncActionCompleteListener<Void>?,
    ) {
        // The refresh broadcast needs both a completion step and an attached context. The base
        // close runs in every case, after the broadcast.
        if(fragment.isCompletionStep()) {
            fragment.context?.let {
                BroadcastManager.sendBroadcastAction(it, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_ACCOUNT_SETTINGS")
            }
        }
        super.onWebViewWillClose(fragment, listener)
    }

    override fun supportsH2GLaunchContext(): Boolean {
        return false
    }
}
