/*
 * Alerts the user when a deep link needs a different organization. A null or blank orgId gets an
 * informational dialog. Any other value gets a logout prompt whose IncorrectOrgLogoutListener, on
 * the positive button, logs the logout, pends the link again without its AlertProvider parameter,
 * and launches the standard login workflow for orgId. Both dialogs send their dismissal through
 * onListenerDismiss to dismissDialog, which passes it on only when the context is a
 * RetainedDialogFragment.DismissListener.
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

class IncorrectOrgAlertProvider(
    val orgId: String?
) : IDeepLinkAlertProvider, Serializable {
    override fun showAlert(
        context: Context,
        deepLink: IDeepLink
    ) {
        // Without an org ID only inform the user. Otherwise offer to log out and log in to that org
        if (orgId.isNullOrBlank()) {
            // Button clicks are ignored; the only follow-up happens on dismissal.
            val listener = object : AlertDialogHelper.AlertDialogListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int
                ) {
                    // do nothing
                }

                override fun onDismiss(dialog: DialogInterface) {
                    onListenerDismiss(
                        this@IncorrectOrgAlertProvider,
                        dialog, context
                    )
                }
            }
            AlertDialogHelper.showAlertDialog(
                context,
                0,
                R.string.wp_generic_incorrect_org_message,
                0,
                listener
            )
        } else {
            // This branch runs only for a non-blank orgId, and orgId is a val, so provider.orgId
            // is non-null when the listener reads it with !!.
            AlertDialogHelper.showAlertDialog(
                context,
                0,
                R.string.wp_generic_incorrect_org_logout_message,
                0,
                0,
                false,
                IncorrectOrgLogoutListener(
                    context,
                    deepLink,
                    this
                )
            )
        }
    }

    /**
     * Passes the dismissal on to the context so that its dismiss actions can run.
     * @param dialog the dismissed dialog
     * @param context the context of the dialog to check for dismiss actions
     */
    private fun dismissDialog(
        dialog: DialogInterface?,
        context: Context
    ) {
        // Any other kind of context ignores the dismissal.
        if (context is RetainedDialogFragment.DismissListener) {
            context.onDismiss(dialog)
        }
    }

    /**
     * Built per dialog with the context, link and provider it needs. The negative button does
     * nothing, and dismissal takes the same companion route as the informational dialog.
     */
    class IncorrectOrgLogoutListener(
        val context: Context,
        val deepLink: IDeepLink,
        val provider: IncorrectOrgAlertProvider
    ) :
        AlertDialogHelper.DialogActionListener {
        override fun onPositiveClick(
            dialog: DialogInterface,
            which: Int
        ) {
            AuditLogger.logLogoutAction(
                context
            )
            // The link is pended without its AlertProvider parameter, so the pended link no longer
            // names this provider.
            val updatedDeepLink = DeepLink(deepLink)
            updatedDeepLink.parameters.remove(DeepLinkParam.AlertProvider)
            // The link is pended before the self-submitted check, so it stays pending even when
            // the method returns early below.
            DeepLinkManager.pendingDeepLink = updatedDeepLink

            // Already signed in: nothing more to do, otherwise log in to the org
            val application = getApplicationAPI()
            // Login is skipped only when the application API exists and reports
            // isSelfSubmittedApp; a null application API still launches the login workflow.
            if (application != null && application.isSelfSubmittedApp) {
                return
            }
            val loginWorkflowData = LoginWorkflowData(
                provider.orgId!!,
                LoginWorkflowData.Workflow.Standard
            )
            LoginFragment.launchLoginWorkflow(
                context,
                loginWorkflowData
            )
        }

        override fun onNegativeClick(
            dialog: DialogInterface,
            which: Int
        ) {
            // no-op
        }

        override fun onDismiss(dialog: DialogInterface) {
            onListenerDismiss(
                provider,
                dialog, context
            )
        }
    }

    companion object {
        /**
         * Gives the anonymous listener and IncorrectOrgLogoutListener a route to the private
         * dismissDialog.
         */
        fun onListenerDismiss(
            provider: IncorrectOrgAlertProvider,
            dialog: DialogInterface?,
            context: Context
        ) {
            provider.dismissDialog(dialog, context)
        }
    }
}
