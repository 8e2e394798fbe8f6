/*
 * Hosts the eVisit web workflow in a web view fragment and sends certain in-page navigations to
 * native screens instead. createIntent builds user and patient contexts from the shared
 * ContextProvider, wraps them with the relative path "evisit" into web args, and puts a fragment
 * that uses a new instance of this manager into an activity intent. The page-load override turns a
 * finished status into a submission toast, and turns eCheck-in, visits-list or visit-details URLs
 * into deep links. On close, the page's before-unload trigger is evaluated before the base close
 * handling runs.
 */
package epic.mychart.android.library.evisit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.ContextProvider

import epic.mychart.android.library.R
import epic.mychart.android.library.appointments.EcheckinWebViewManager
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.TextUtil

/**
 * Communicates with the MyChartWebViewFragment
 */
class EVisitWebFragmentManager : MyChartWebViewFragmentManager() {
    /**
     * The base close logic, including the completion listener, is deferred into the script
     * callback, so it runs only after the page's before-unload trigger has been evaluated.
     */
    override fun onWebViewWillClose(
        webViewFragment: MyChartWebViewFragment,
        completeListener: MyChartWebViewFragment.OnAsyncActionCompleteListener<Void>?
    ) {
        webViewFragment.evaluateScript("\$\$WP.EVisit.EVisitWorkflowController.triggerBeforeUnload()") {
            super.onWebViewWillClose(webViewFragment, completeListener)
        }
    }

    /**
     * Returns true when this manager handles the navigation itself. Every handling branch calls
     * onLoadFinishedOk first, and any URL that is not handled goes to the base implementation.
     */
    override fun shouldOverrideAllowedPageLoad(
        webViewFragment: MyChartWebViewFragment,
        uri: Uri?,
        isInitialRequest: Boolean
    ): Boolean {
        // Checked before any path match, so a finished status wins even if the URL also names
        // eCheck-in. A null uri compares as null and never matches.
        if (uri?.getQueryParameter("status").equals("finished")) {
            Toast.makeText(webViewFragment.context, R.string.wp_appointment_evisit_submitted, Toast.LENGTH_SHORT).show()
            webViewFragment.onLoadFinishedOk()
            return true
        }

        // Matching is case-insensitive and looks at any part of the URL, query included. The
        // branches are tested in order eCheck-in, visits list, visit details, so a URL containing
        // both "echeckin" and "visitdetails" goes to eCheck-in.
        val uriLowercase = uri?.toString()?.lowercase()
        val toEcheckinPage = uriLowercase?.contains("echeckin") == true
        val toVisitsListPage = uriLowercase?.contains("visitslist") == true
        val toVisitDetailsPage = uriLowercase?.contains("visitdetails") == true

        // if we are going to the echeckin page, open it natively
        val csn = uri?.getQueryParameter("csn") ?: ""
        // A missing csn query parameter is passed on as an empty value rather than null.
        if (toEcheckinPage) {
            val params = EcheckinWebViewManager.buildQueryParams(
                csn,
                true,
                null,
                true,
                false,
                false
            )
            // Uses requireContext, which throws if the fragment is no longer attached when the
            // navigation arrives.
            DeepLinkManager.executeUrl(
                webViewFragment.requireContext(), DeepLinkManager.createDeepLinkUrl(
                    "epichttp://",
                    DeepLinkFeatureIdentifier.ECHECKIN, params
                )
            )
            webViewFragment.onLoadFinishedOk()
            return true
        } else if (toVisitsListPage) {
            // if we are going to the visits list page, open native visits screen
            DeepLinkManager.executeUrl(
                webViewFragment.requireContext(), DeepLinkManager.createDeepLinkUrl(
                    "epichttp://",
                    DeepLinkFeatureIdentifier.VISITS, null
                )
            )
            webViewFragment.onLoadFinishedOk()
            return true
        } else if (toVisitDetailsPage) {
            // if we are going to the visit details page, open native future visit details screen
            if (!TextUtil.isNullOrEmpty(csn)) {
                // The native future-appointment screen receives the visit identifier under the key
                // "ecsn", not "csn".
                val params = hashMapOf<String, String>()
                params["ecsn"] = csn
                DeepLinkManager.executeUrl(
                    webViewFragment.requireContext(), DeepLinkManager.createDeepLinkUrl(
                        "epichttp://",
                        DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT, params
                    )
                )
            } else {
                // if we are going to the visit details page, but the csn is empty
                Toast.makeText(
                    webViewFragment.context,
                    webViewFragment.context?.getString(
                        R.string.wp_cross_deployment_evisit_toast,
                        CustomStrings.getCustomString(
                            webViewFragment.requireContext(),
                            CustomStrings.StringType.EVISIT_TITLE
                        )
                    ), Toast.LENGTH_LONG
                ).show()
            }
            // Reached after both the deep link and the toast, so visit-details URLs are never
            // loaded in the web view.
            webViewFragment.onLoadFinishedOk()
            return true
        }

        return super.shouldOverrideAllowedPageLoad(webViewFragment, uri, isInitialRequest)
    }

    companion object {
        /**
         * Returns an intent to start the eVisit webview
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            // Requires an organization context with an organization and at least one user. It uses
            // the first user, and the !! operators or [0] throw if any of these is missing.
            val uc = ContextProvider.getInstance().getUserContext(
                ContextProvider.getInstance().getOrganizationContext()!!.organization!!,
                ContextProvider.getInstance().getOrganizationContext()!!.users!![0]
            )
            // The patient context comes from the current server, the current user and the selected
            // patient.
            val pc = ContextProvider.getInstance().getPatientContext(
                WebServer.currentServer,
                WPUser.getCurrentUser(), WPUser.getSelectedPatient()
            )
            val isMultiOrg = true
            val relativeUri = "evisit"
            val postData = null
            val args =
                MyChartWebArgs(uc!!, pc, relativeUri, postData, PEOrganizationInfo())
            // Each fragment gets its own new manager, so the navigation routing above applies. The
            // title is the EVISIT feature name and the fragment shows a close button.
            val fragment = MyChartWebViewFragment.newWebInstanceWithRefresh(
                args,
                EVisitWebFragmentManager(),
                BaseFeatureType.EVISIT.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE,
                isMultiOrg
            )
            return ComponentActivity.createIntent(context, fragment)
        }
    }
}
