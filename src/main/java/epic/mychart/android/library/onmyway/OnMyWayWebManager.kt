package epic.mychart.android.library.onmyway

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.ContextProvider
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.location.AppointmentLocationManager
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * App Component to present the "On My Way" Web content
 */
internal class OnMyWayWebManager : MyChartWebViewFragmentManager() {

    companion object {
        /**
         * @param context The context to create an intent inside of
         * @param parameters The parameters for the web content
         * @return An intent to open the On My Way web content
         */
        @JvmStatic
        fun createIntent(context: Context, parameters: List<Parameter>): Intent {
            val contextProvider = ContextProvider.getInstance()
            // Both organizationContext and its organization are force-unwrapped, so building the
            // intent throws when no organization context is set.
            val organization = ContextProvider.getInstance().organizationContext!!.organization!!
            // Always takes the first user of the organization context; a null or empty users list
            // throws here.
            val user = ContextProvider.getInstance().organizationContext!!.users!![0]
            val userContext = contextProvider.getUserContext(organization, user)
            // The patient context comes from the current web server and the WPUser selection, not
            // from the organization context used above.
            val patientContext = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getSelectedPatient())
            val webArgs = MyChartWebArgs(userContext!!, patientContext, "OnMyWay", parameters, PEOrganizationInfo())

            return ComponentActivity.createIntent(context,
                MyChartWebViewFragment.newWebInstanceWithRefresh(webArgs,
                    OnMyWayWebManager(),
                    BaseFeatureType.ONMYWAY.getName(context),
                    MyChartWebViewFragment.ButtonStyle.CLOSE,
                    true
                )
            )
        }
    }

    /**
     * This is called when the web view is being closed.
     * @param fragment The fragment managing the MyChart web content
     * @param listener A listener to call when the clean up is complete.
     */
    override fun onWebViewWillClose(fragment: MyChartWebViewFragment,
                                    listener: MyChartWebViewFragment.OnAsyncActionCompleteListener<Void>?) {
        // Appointments are refreshed before super runs, so the refresh starts before the close
        // listener is handed on.
        AppointmentLocationManager.refreshAppointments(false)

        super.onWebViewWillClose(fragment, listener)
    }
}
