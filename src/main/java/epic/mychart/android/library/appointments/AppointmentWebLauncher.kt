package epic.mychart.android.library.appointments

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.ContextProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager
import epic.mychart.android.library.appointments.Models.Appointment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.sharedmodel.OrganizationInfo

/**
 * A [MyChartWebViewFragmentManager] for the visit summary, visit notes and visit details web pages. The companion
 * builds the [Intent] objects that launch them.
 */
class AppointmentWebLauncher : MyChartWebViewFragmentManager() {

    companion object {
        /**
         * Creates an [Intent] object for launching a visit summary.
         *
         * @param context The [Context] object to be used to generate this [Intent].
         * @param appointment The [Appointment] you wish to display the visit summary for.
         * @param isAdmission An indication of whether this is an admission or not.
         * @param orgInfo The [OrganizationInfo] describing where the visit summary being requested originates.
         * @param submode Additional parameter to include, such as a tab code to indicate which tab should be opened.
         *
         * @return The [Intent] object that must now be launched.
         */
        @JvmStatic
        fun visitSummaryIntent(context: Context, appointment: Appointment, isAdmission: Boolean = false, orgInfo: OrganizationInfo, submode: String?): Intent {
            val csn: String = appointment.csn

            // Admissions always use "admissionsavs". Other visits use "avsvisitdetails" unless the
            // check below allows the full summary.
            var pageName = if (isAdmission) "admissionsavs" else "avsvisitdetails"

            if (!isAdmission && AppointmentDisplayManager.canViewVisitSummary(appointment)) {
                pageName = "avsvisitsummary"
            }

            val params = ArrayList<Parameter>()
            // A blank CSN is left out instead of being sent as an empty parameter.
            if (!csn.isBlank()) {
                params.add(Parameter("csn", csn))
            }
            // Null and blank submodes are both left out.
            if (submode != null && submode.isNotBlank()) {
                params.add(Parameter("submode", submode))
            }

            return buildWebIntent(context, pageName,
                params, context.getString(R.string.wp_after_visit_summary), orgInfo)
        }

        /**
         * Creates an [Intent] object for launching a visit's notes.
         *
         * @param context The [Context] object to be used to generate this [Intent].
         * @param orgInfo The [OrganizationInfo] of the organization that the notes being requested originate.
         * @param csn The CSN of the visit to load notes for.
         * @param hideTabs Determines whether or not to hide the tabs.
         * @param isAdmission An indication of whether this is an admission or not.
         *
         * @return The [Intent] object that must now be launched.
         */
        @JvmStatic
        fun notesIntent(context: Context, orgInfo: OrganizationInfo, csn: String, hideTabs: Boolean = false, isAdmission: Boolean = false): Intent {
            val params = ArrayList<Parameter>()
            if (!csn.isBlank()) {
                params.add(Parameter("csn", csn))
            }
            if (hideTabs)  {
                // The flag is sent only when true. When tabs are shown, the parameter is absent
                // rather than "0".
                params.add(Parameter("hidetabs", "1"))
            }

            val pageName = if (isAdmission) "admissionsnotes" else "notes"
            // Notes reuse the after-visit-summary title string.
            return buildWebIntent(context, pageName,
                params, context.getString(R.string.wp_after_visit_summary), orgInfo)
        }

        /**
         * Creates an [Intent] object for launching a visit's details.
         *
         * @param context The [Context] object to be used to generate this [Intent].
         * @param referenceID The reference ID of the visit.
         * @param dxoID The DXO ID of the visit.
         *
         * @return The [Intent] object that must now be launched.
         */
        @JvmStatic
        fun visitDetailsIntent(context: Context, referenceID: String, dxoID: String) : Intent {
            val params = ArrayList<Parameter>()
            // Unlike csn in the other builders, refID and dxoID are always added, even when blank.
            params.add(Parameter("refID", referenceID))
            params.add(Parameter("dxoID", dxoID))
            // Has no organization info, so buildWebIntent falls back to a default
            // PEOrganizationInfo.
            return buildWebIntent(context, "dxrvisits",
                params, context.getString(R.string.wp_visit_details), null)
        }

        private fun buildWebIntent(context: Context, pageName: String, params: List<Parameter>, title: String, orgInfo: OrganizationInfo?) : Intent {
            val contextProvider = ContextProvider.getInstance()
            // Precondition: an organization context with an organization and at least one user.
            // Otherwise the `!!` throws NullPointerException, or [0] throws
            // IndexOutOfBoundsException. The first user is always the one used.
            val organization = ContextProvider.getInstance().organizationContext!!.organization!!
            val peUser = ContextProvider.getInstance().organizationContext!!.users!![0]
            val userContext = contextProvider.getUserContext(organization, peUser)

            // The patient context comes from the current WPUser and selected patient, not from the
            // organization-context user above.
            val patientContext = ContextProvider.getInstance().getPatientContext(WebServer.getCurrent(), WPUser.getCurrentUser(), WPUser.getSelectedPatient())

            val peOrgInfo = if (orgInfo != null) {
                PEOrganizationInfo(orgInfo.organizationID, orgInfo.organizationName, orgInfo.imageURL,
                    orgInfo.linkStatus, orgInfo.isExternal)
            } else {
                PEOrganizationInfo()
            }
            // Throws NullPointerException if no user context exists for that organization and
            // user.
            val pageLaunchType = MyChartWebArgs(userContext!!, patientContext, pageName, params, peOrgInfo)
            // Each intent gets its own AppointmentWebLauncher as the fragment's manager.
            return ComponentActivity.createIntent(context,
                MyChartWebViewFragment.newWebInstanceWithRefresh(
                    pageLaunchType, AppointmentWebLauncher(), title,
                    MyChartWebViewFragment.ButtonStyle.CLOSE, true))
        }
    }
}
