/*
 * Shows the wrong-organization alert for a deep link using the wp_pn_wrong_org string resources,
 * following the same steps as IncorrectOrgAlertProvider. A null or blank orgId gets an
 * informational dialog. Any other value gets a logout prompt whose PnWrongOrgLogoutListener logs
 * the logout, pends the link without its AlertProvider parameter and, unless the application API
 * reports isSelfSubmittedApp, launches the standard login workflow for orgId. Dismissals from both
 * dialogs reach dismissDialog through onListenerDismiss. Here the context parameter there is
 * nullable.
 */
package epic.mychart.android.library.deeplink

import android.content.Context
import android.content.DialogInterface

import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider

import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.fragments.RetainedDialogFragment
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.utilities.AuditLogger

import java.io.Serializable

class PnWrongOrgAlertProvider(
    val orgId: String?
) : IDeepLinkAlertProvider, Serializable {
    override fun showAlert(context: Context, deepLink: IDeepLink) {
        // Without an org ID only inform the user. Otherwise offer to log out and log in to that org
        if (orgId.isNullOrBlank()) {
            val listener = object : AlertDialogHelper.AlertDialogListener {
                // Button clicks are ignored; only the dismissal is passed on.
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // no-op
                }

                override fun onDismiss(dialog: DialogInterface) {
                    onListenerDismiss(this@PnWrongOrgAlertProvider, dialog, context)
                }
            }
            AlertDialogHelper.showAlertDialog(
                    context,
                    0,
                    R.string.wp_pn_wrong_org_android,
                    0,
                    listener
            )
        } else {
            // Reached only with a non-blank orgId, so the listener's provider.orgId!! always sees
            // a value.
            AlertDialogHelper.showAlertDialog(
                    context,
                    0,
                    R.string.wp_pn_wrong_org_logout_android,
                    0,
                    0,
                    false,
                    PnWrongOrgLogoutListener(context, deepLink, this)
            )
        }
    }

    class PnWrongOrgLogoutListener(val context: Context, val deepLink: IDeepLink, val provider: PnWrongOrgAlertProvider) :
        AlertDialogHelper.DialogActionListener {
        override fun onPositiveClick(dialog: DialogInterface, which: Int) {
            AuditLogger.logLogoutAction(context)
            val updatedDeepLink = DeepLink(deepLink)
            // Dropping AlertProvider means the pended link no longer names this provider.
            updatedDeepLink.parameters.remove(DeepLinkParam.AlertProvider)
            // The link is pended before the early return below, so it stays pending in both cases.
            DeepLinkManager.pendingDeepLink = updatedDeepLink

            // Already signed in: nothing more to do, otherwise log in to the org
            val application = getApplicationAPI()
            // A null application API does not return here; it goes on to launch the login
            // workflow.
            if (application != null && application.isSelfSubmittedApp) {
                return
            }
            val loginWorkflowData = LoginWorkflowData(provider.orgId!!, LoginWorkflowData.Workflow.Standard)
            LoginFragment.launchLoginWorkflow(context, loginWorkflowData)
        }

        override fun onNegativeClick(dialog: DialogInterface, which: Int) {
            // no-op
        }

        override fun onDismiss(dialog: DialogInterface) {
            onListenerDismiss(provider, dialog, context)
        }
    }

    /**
     * Passes the dismissal on to the context so that its dismiss actions can run.
     * @param dialog the dismissed dialog
     * @param context the context of the dialog to check for dismiss actions
     */
    private fun dismissDialog(dialog: DialogInterface?, context: Context?) {
        // A null context fails the is-check, so the dismissal is dropped.
        if (context is RetainedDialogFragment.DismissListener) {
            context.onDismiss(dialog)
        }
    }

    companion object {
        /**
         * The companion can call the private dismissDialog, which gives the anonymous listener and
         * PnWrongOrgLogoutListener a way to reach it.
         */
        fun onListenerDismiss(provider: PnWrongOrgAlertProvider, dialog: DialogInterface?, context: Context?) {
            provider.dismissDialog(dialog, context)
        }
    }
}
