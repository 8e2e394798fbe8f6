/*
 * Builds and configures the web view that hosts E-checkin, and reacts to its page loads and its
 * closing. The static buildIntent gathers the current user, patient and organization contexts into
 * MyChartWebArgs, picks a title and wraps a new MyChartWebViewFragment, driven by a fresh instance
 * of this manager, in a ComponentActivity intent. buildQueryParams is a separate helper that turns
 * an encounter's flags into the map of query parameters for the E-checkin page. While the page is
 * open, shouldOverrideAllowedPageLoad turns two kinds of URLs into in-app deep links.
 * onWebViewWillClose clears the arrival status and broadcasts the change before the base class
 * closes the view.
 */
package epic.mychart.android.library.appointments

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.location.AppointmentLocationManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.sharedmodel.OrganizationInfo
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.webapp.Parameter
import java.util.HashMap
import java.util.Locale

/**
 * A child of [MyChartWebViewFragmentManager] that contains the logic for displaying web to Echeckin
 */
internal class EcheckinWebViewManager : MyChartWebViewFragmentManager() {
    companion object{
        /**
         * The order of the when branches sets precedence: with isEVisit and isInpatient both true
         * the E-visit title wins, and the multiphase name is used only when neither E-visit nor ED
         * self-registration applies.
         */
        private fun getCheckinTitle(context: Context, isEVisit: Boolean, isInpatient: Boolean, isEdSelfRegistration: Boolean, isMultiPhaseECheckIn: Boolean): String {
            return when {
                isEVisit -> CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE)
                isEdSelfRegistration -> CustomStrings.getString(context, CustomStrings.StringType.ED_SELF_REGISTRATION)
                isMultiPhaseECheckIn -> context.getString(R.string.wp_appointments_multiphase_echeckin_name)
                isInpatient -> CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT)
                else -> CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN)
            }
        }

        @JvmStatic
        fun buildQueryParams(encounterCSN: String, isCSNEncrypted: Boolean, organizationInfo: OrganizationInfo?, isEVisit: Boolean, isInpatientEncounter : Boolean, isInProgressEdVisit: Boolean): HashMap<String, String> {
            // Only isCsnEncrypted is always written, as "1" or "0". The other flags are added as
            // "1" only when true and are left out when false. For example, csn "123", encrypted,
            // inpatient and nothing else gives {csn=123, isCsnEncrypted=1, isInpatient=1}.
            val queryParameters = hashMapOf<String, String>()

            queryParameters["csn"] = encounterCSN
            if (isCSNEncrypted) {
                queryParameters["isCsnEncrypted"] = "1"
            } else {
                queryParameters["isCsnEncrypted"] = "0"
            }

            if (isEVisit) {
                queryParameters["isEVisit"] = "1"
            }

            if (isInpatientEncounter) {
                queryParameters["isInpatient"] = "1"
            }

            if (isInProgressEdVisit) {
                queryParameters["isInProgressEDVisit"] = "1"
            }

            // If external org, add org id to query parameters
            if (organizationInfo?.isExternal == true && !TextUtil.isNullOrEmpty(organizationInfo.organizationID)) {
                // The org id is added only for an external organization with a non-empty id, so a
                // null organizationInfo adds nothing.
                queryParameters["h2g_org_id"] = organizationInfo.organizationID
            }
            return queryParameters
        }


        /**
         * Creates the intent that shows E-checkin in a web view.
         */
        @JvmStatic
        fun buildIntent(context: Context, parameters: MutableList<Parameter>, isEVisit: Boolean, isInpatientEncounter : Boolean, isEdSelfRegistration : Boolean, organizationInfo: OrganizationInfo?): Intent {

            // This needs an organization context with at least one user; the !! and the [0] throw
            // if either is missing, and the first listed user is always the one chosen.
            val serverUser = ContextProvider.getInstance().getUserContext(
                    ContextProvider.getInstance().organizationContext!!.organization!!,
                    ContextProvider.getInstance().organizationContext!!.users!![0])

            val patientContext = ContextProvider.getInstance().getPatientContext(
                    WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient())

            // A null organizationInfo becomes an empty PEOrganizationInfo rather than null, and
            // the parameters are copied into a new ArrayList of the core Parameter type.
            val webArgs = MyChartWebArgs(serverUser!!,
                    patientContext,
                    "Echeckin",
                    ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter>(parameters),
                    organizationInfo?.let { PEOrganizationInfo(it.organizationID, it.organizationName, it.imageURL, it.linkStatus, it.isExternal) } ?: PEOrganizationInfo()
            )

            // Each intent gets its own manager instance, so the overrides below apply only to this
            // fragment.
            val webViewManager = EcheckinWebViewManager()

            // If the server user has no organization, the multiphase flag falls back to false.
            val title = getCheckinTitle(context, isEVisit, isInpatientEncounter, isEdSelfRegistration, serverUser.organization?.isLicensedFeatureEnabled("MultiPhaseECheckIn") ?: false)

            val fragment = MyChartWebViewFragment.newWebInstanceWithRefresh(
                    webArgs,
                    webViewManager,
                    title,
                    MyChartWebViewFragment.ButtonStyle.CLOSE,
                    true)
            // The fragment is built before the intent and passed to ComponentActivity, which hosts
            // it.
            return ComponentActivity.createIntent(context, fragment)
        }

    }

    override fun onWebViewWillClose(
            fragment: MyChartWebViewFragment, listener: MyChartWebViewFragment.OnAsyncActionCompleteListener<Void>) {

        // The status is reset only when the fragment still has a context; the super call below
        // runs either way.
        fragment.context?.let { context ->
            // Clear the appointment arrival status and let listeners know it changed
            AppointmentLocationManager.setArrivalStatus(false)
            // The action string must match the one listeners register for, or they will not see
            // the arrival status change.
            BroadcastManager.sendBroadcastAction(context, "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED")
            WebViewUtil.requestRefresh(context)
        }
        // The base class is called last, after the clean-up above has run.
        super.onWebViewWillClose(fragment, listener)
    }

    /**
     * Returning true means this manager handled the URL itself. Otherwise the decision goes to the
     * base class.
     */
    override fun shouldOverrideAllowedPageLoad(fragment: MyChartWebViewFragment, uri: Uri?, isRedirect: Boolean): Boolean {
        // The nullable equals gives false for a null uri or a missing parameter. So a URL with
        // isEVisit=1 opens the future-appointment deep link, with its csn sent as ecsn, or an
        // empty string if none.
        return if (uri?.getQueryParameter("isEVisit").equals("1")) {
            DeepLinkManager.executeUrl(fragment.requireContext(), DeepLinkManager.createDeepLinkUrl(
                    "epichttp://",
                    DeepLinkFeatureIdentifier.FUTURE_APPOINTMENT,
                    hashMapOf(Pair("ecsn", uri?.getQueryParameter("csn") ?: ""))
                            .apply {
                                // Set h2g org id
                                val orgInfo = fragment.organizationInfo
                                // The org id is added the same way as in buildQueryParams, so deep
                                // links from an external organization keep their org.
                                if (orgInfo?.isExternal == true && !TextUtil.isNullOrEmpty(orgInfo.organizationID)) {
                                    put(
                                            "h2g_org_id", orgInfo.organizationID)
                                }
                            }))
            // The page is marked as loaded because the web view never loads this URL itself.
            fragment.onLoadFinishedOk()
            true
        } else {
            // The path check is case-insensitive. Both a "visitdetails" URL and eCheckInConfirm=1
            // are needed to open the additional-steps deep link instead.
            if (uri.toString().lowercase(Locale.ROOT).contains("visitdetails") && uri?.getQueryParameter("eCheckInConfirm").equals("1")) {
                DeepLinkManager.executeUrl(fragment.requireContext(), DeepLinkManager.createDeepLinkUrl(
                        "epichttp://",
                        DeepLinkFeatureIdentifier.ECHECKIN_ADDITIONAL_STEPS,
                        hashMapOf(Pair("ecsn", uri?.getQueryParameter("csn") ?: ""))
                                .apply {
                                    // Set h2g org id
                                    val orgInfo = fragment.organizationInfo
                                    if (orgInfo?.isExternal == true && !TextUtil.isNullOrEmpty(orgInfo.organizationID)) {
                                        put(
                                                "h2g_org_id", orgInfo.organizationID)
                                    }
                                }))
                fragment.onLoadFinishedOk()
                true
            } else {
                // Any other URL is left to the base class to decide.
                super.shouldOverrideAllowedPageLoad(fragment, uri, isRedirect)
            }
        }

    }
}
