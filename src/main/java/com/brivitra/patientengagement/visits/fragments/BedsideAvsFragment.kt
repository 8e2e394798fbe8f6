/*
 * Loads and shows the bedside after-visit summaries for one encounter. Creating the view shows a
 * loading indicator and starts a bedside service request. On success the snapshot count decides
 * the child content: one snapshot opens its PDF directly, several open a bedside web page, and
 * none shows a server error. Request failures also show the error, which is a toast plus a notice
 * to the component host. The companion callbacks get the fragment as a parameter, and the web view
 * fragment they store is reloaded on each resume.
 */
package com.brivitra.patientengagement.visits.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.pdfviewer.PEPdfLoaderFragment
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.visits.AfterVisitPdfLoaderHandler
import com.brivitra.patientengagement.visits.AfterVisitServiceProvider
import com.brivitra.patientengagement.visits.AvsWebViewFragmentManager
import com.brivitra.patientengagement.visits.R
import com.brivitra.patientengagement.visits.models.GetBedsideAfterVisitSummariesResponse

class BedsideAvsFragment : Fragment() {

    companion object {
        /**
         * An empty result and a failed request are handled the same way.
         */
        private fun onEmptyResult(avsFragment:BedsideAvsFragment) {
            avsFragment.showServerError()
        }

        private fun onRequestFailed(avsFragment:BedsideAvsFragment, e:WebServiceFailedException) {       // Handle the service failure
            avsFragment.showServerError()
        }

        /**
         * Picks the child content by snapshot count: exactly 1 gives a PDF loader, 2 or more give
         * a web view, and 0 leaves fragment null, which leads to onEmptyResult.
         */
        private fun onSnapshotsLoaded(avsFragment:BedsideAvsFragment, response:GetBedsideAfterVisitSummariesResponse) {
            val snapshots = response.snapshots
            val fragment: Fragment? = if (snapshots.size == 1) {
                // Missing ids or title become empty strings rather than nulls.
                PEPdfLoaderFragment.newInstance(
                        avsFragment.encounterContext,
                        snapshots[0].dcsID ?: "",
                        snapshots[0].orgID ?: "",
                        AfterVisitPdfLoaderHandler(),
                        snapshots[0].title ?: "",
                        avsFragment.activityTitle
                )
            } else if (snapshots.size > 1) {
                // Without an encounter context there is no fragment to show.
                val webViewContext = avsFragment.encounterContext
                // With a null context this branch gives null, so the user sees the server error.
                if (webViewContext != null) {
                    val parameters = ArrayList<Parameter>().apply {
                        // showHeader is sent as the text "true" or "false".
                        add(Parameter("showHeader", "${avsFragment.showHeader}"))
                    }

                    // The created fragment is saved so that onResume can reload its page.
                    MyChartWebViewFragment.newWebInstance(
                            MyChartWebArgs(webViewContext, webViewContext, webViewContext, "bedside-avs", parameters),
                            AvsWebViewFragmentManager.newInstance(webViewContext),
                            avsFragment.activityTitle,
                            MyChartWebViewFragment.ButtonStyle.FINISH_LATER
                    ).also { frag ->
                        avsFragment.webViewFragment = frag
                    }
                } else {
                    null
                }
            } else {
                null
            }

            fragment?.let {
                try {
                    // commitAllowingStateLoss lets the replace go through even after the host has
                    // saved its state. Any exception from the transaction is shown as a server
                    // error.
                    avsFragment.childFragmentManager.beginTransaction()
                            .replace(R.id.wp_bedside_avs_activity, it)
                            .commitAllowingStateLoss()
                } catch (ignored: Exception) {
                    // Transaction failures are reported as a server error.
                    avsFragment.showServerError()
                }
            } ?: run {
                onEmptyResult(avsFragment)
            }

            // The loading view is hidden on every outcome, including errors.
            avsFragment.loadingView.visibility = View.GONE
        }

        /**
         * The argument keys must match those read in onCreate.
         */
        fun newInstance(encounterContext: EncounterContext, showHeader:Boolean, activityTitle:String?): BedsideAvsFragment {
            val fragment = BedsideAvsFragment()
            val args = Bundle()
            args.putParcelable("ENCOUNTER_CONTEXT", encounterContext)
            args.putBoolean("SHOW_HEADER", showHeader)
            args.putString("ACTIVITY_TITLE", activityTitle)
            fragment.arguments = args
            return fragment
        }
    }

    private var encounterContext: EncounterContext? = null
    /**
     * This is set only on the multi-snapshot path; otherwise it stays null and onResume does
     * nothing.
     */
    private var webViewFragment: MyChartWebViewFragment? = null
    /**
     * This is assigned in onCreateView before the request starts, so onSnapshotsLoaded can use it.
     */
    private lateinit var loadingView:View
    /**
     * These defaults are replaced in onCreate by the argument values.
     */
    private var showHeader: Boolean? = true
    private var activityTitle: String? = ""

    /**
     * Find this fragment's IComponentHost, either by using the parent fragment or the activity.
     * @return An IComponentHost or null if one can't be found.
     */
    private fun findComponentHost(): IComponentHost? {
        // A parent fragment that implements IComponentHost takes priority over the activity.
        return (this.parentFragment as? IComponentHost) ?: (this.activity as? IComponentHost)
    }

    /**
     * Show a server error with a toast and, if possible, send back a callback indicating there was an error.
     */
    fun showServerError() {
        // The toast is skipped when the fragment is not attached, but the host is still notified.
        if (activity != null) {
            Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show()
        }

        findComponentHost()?.handleServiceError(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance.
        encounterContext = requireArguments().getParcelable("ENCOUNTER_CONTEXT")
        showHeader = requireArguments().getBoolean("SHOW_HEADER")
        activityTitle = requireArguments().getString("ACTIVITY_TITLE")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.bedside_avs_activity_fragment, container, false)
        loadingView = view.findViewById(R.id.wp_bedside_avs_loadingview)
        loadingView.visibility = View.VISIBLE
        // If no Application component is registered, an empty app identifier is sent.
        val appIdentifier = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.getAppIdentifier() ?: ""
        val avsFragment:BedsideAvsFragment = this
        // The request runs each time the view is created, so a recreated view loads the summaries
        // again.
        AfterVisitServiceProvider.getInstance().createBedsideService(encounterContext, appIdentifier, true)
                .setCompleteListener{ response ->
                    onSnapshotsLoaded(avsFragment, response)
                }
                .setErrorListener{ e ->
                    onRequestFailed(avsFragment, e)
                }
                .run()
        return view
    }

    override fun onResume() {
        // The page is reloaded before super.onResume on every resume after a web view child
        // exists.
        webViewFragment?.reloadWebView()
        super.onResume()
    }
}
