/*
 * Shows the track-my-health web page in a web view and manages the linking of external health data
 * sources around it. onCreate registers a device-platform broadcast receiver, builds the
 * HealthDataChecker and its permission launcher, and picks the current source. linkAccounts then
 * loads account info, and two listeners raise isLinked and isReadyToLink. checkHealthDataLink acts
 * only once both are true: it schedules the data job, requests permissions, then either deep-links
 * to Health Connect onboarding or shows the relink dialog. A platform broadcast rewrites the page
 * URL, and history is cleared once that load finishes.
 */
package epic.mychart.android.library.trackmyhealth.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.PermissionController

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterForAction
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountLoadListener
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLookup
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetUtils
import epic.mychart.android.library.trackmyhealth.supportclasses.TrackMyHealthFragmentManager
import epic.mychart.android.library.utilities.PreferenceStore

class TrackMyHealthWebViewFragment : MyChartWebViewFragment() {

    /**
     * Created in onCreate only when a context is present; every later use relies on that having
     * happened, or the lateinit access throws.
     */
    private lateinit var jobScheduler: HealthDataChecker
    /**
     * The external source currently in use; chosen in onCreate and switched to HEALTH_CONNECT
     * after a successful result in onActivityResult.
     */
    private lateinit var source: FlowsheetReadingExternalSource

    /**
     * Starts true in onCreate when account info for the source is already available, which makes
     * linkAccounts return at once.
     */
    private var isLinked: Boolean = false ;

    /**
     * Set by the receiver and consumed in onPageFinished, so history is cleared only after the
     * rewritten URL has loaded.
     */
    private var pendingClearHistory = false

    /**
     * Defaults to true so sources other than Google Fit are never held back; linkAccounts lowers
     * it while the Health Connect account loads.
     */
    private var isReadyToLink: Boolean = true

    /**
     * Registered in onCreate, since activity-result launchers must be registered before the
     * fragment is started.
     */
    private lateinit var launcher: ActivityResultLauncher<Set<String>>

    // Marks the account as linked once it has loaded; failures are ignored
    private val linkStatusListener = object : ExternalAccountLoadListener {
        override fun onLoaded() {
            isLinked = true
            checkHealthDataLink()
        }

        override fun handleFailure(error: MyChartError) {
        }
    }

    // Releases the wait on Health Connect whether loading succeeded or failed
    private val healthConnectListener = object : ExternalAccountLoadListener {
        override fun onLoaded() {
            isReadyToLink = true
            checkHealthDataLink()
        }

        override fun handleFailure(error: MyChartError) {
            onLoaded()
        }
    }

    /**
     * Both listeners call this, so whichever load finishes last does the work. For example, if
     * Google Fit loads first while isReadyToLink is false, this returns, and healthConnectListener
     * runs it again later.
     */
    private fun checkHealthDataLink() {
        if (!isLinked || !isReadyToLink) {
            return
        }

        val externalAccountInfo = ExternalAccountLookup.getAccountInfo(source)
        externalAccountInfo ?: return

        // The job is scheduled and permissions are requested before the linking-allowed check, so
        // both still happen when linking is disallowed.
        jobScheduler.scheduleJob(context, externalAccountInfo)
        jobScheduler.requestPermissions(externalAccountInfo, this, launcher)

        if (!externalAccountInfo.isAllowExternalAccountLinking) {
            return
        }

        // Health Connect onboarding is considered only for a Google Fit account, and only when the
        // checker offers Health Connect or the source prompt is still pending.
        if (externalAccountInfo.source == FlowsheetReadingExternalSource.GOOGLE_FIT && (jobScheduler.shouldOfferHealthConnect() || jobScheduler.needsSourcePrompt(source))) {
            val healthConnectInfo =
                ExternalAccountLookup.getAccountInfo(FlowsheetReadingExternalSource.HEALTH_CONNECT)
            if (healthConnectInfo?.isAllowExternalAccountLinking == true &&
                HealthConnectUtils.shouldShowPrompt(context)
            ) {
                val deeplinkUrl =
                    DeepLinkManager.createDeepLink("epichttp://",
                        DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null)
                // Returning here skips the relink dialog while onboarding is shown.
                manager?.onEpicHttpRequest(this, deeplinkUrl, organizationInfo)
                return
            }
        }
        // Reached for every other case; showSourceDialog still checks whether the prompt is
        // needed.
        showSourceDialog()

    }

    private val devicePlatformUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Before any page has loaded there is no URL to rewrite, so the broadcast is ignored.
            val currentUrl = webView?.url ?: return
            // Without the extra, the current source's value is used as the platform.
            val devicePlatform = intent?.getStringExtra("devicePlatform")
                ?: source.value.toString()
            val newUrl = WebUtil.replaceQueryParameterValue(
                currentUrl, "devicePlatform", devicePlatform)

            // When the rewrite returns null, nothing loads and the history flag stays unset.
            newUrl?.let {
                pendingClearHistory = true
                webView?.loadUrl(it)
            }
        }
    }

    override fun onPageFinished(url: String?) {
        super.onPageFinished(url)
        if (pendingClearHistory) {
            getWebView()?.clearHistory()
            pendingClearHistory = false
        }
    }

    private fun showSourceDialog() {
        // The dialog appears only while the checker says this source still needs its prompt.
        if (!jobScheduler.needsSourcePrompt(source)) {
            return
        }

        val alertInterface = object : AlertDialogHelper.DialogActionListener {
            override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                // Store the flag for this source, then reload the page
                PreferenceStore.setFlag(FlowsheetUtils.getSourcePromptKey(source))
                getWebView()?.reload()
            }

            override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
                // Launch the disconnect workflow
                launchWorkflow(HealthLinksActivity.SourceWorkflow.JOB_SCHEDULER_DISCONNECT)
            }

            override fun onDismiss(dialog: DialogInterface?) {
                // do nothing
            }
        }
            FlowsheetUtils.showRelinkDialog(context, source, alertInterface)
        }

    /**
     * Passes the workflow as the sourceWorkflow parameter of a HEALTH_LINKS deep link; nothing
     * happens when manager is null.
     */
    private fun launchWorkflow(workflow: HealthLinksActivity.SourceWorkflow) {
        val params = HashMap<String, String>()
        params["sourceWorkflow"] = workflow.value
        val deeplinkUrl = DeepLinkManager.createDeepLink(
            "epichttp://",
            DeepLinkFeatureIdentifier.HEALTH_LINKS,
            params
        )
        manager?.onEpicHttpRequest(this, deeplinkUrl, organizationInfo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 9791 is handled here. RESULT_OK switches to Health Connect and starts
        // its onboarding, while any other result falls back to the relink dialog for the unchanged
        // source.
        if (requestCode == 9791) {
            if (resultCode == Activity.RESULT_OK) {
                source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                launchWorkflow(HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING)
            } else {
                showSourceDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no context, neither the receiver, the checker, the launcher nor the source is set
        // up.
        context?.let { ctx ->
            BroadcastManager.registerReceiver(
                ctx,
                devicePlatformUpdateReceiver, intentFilterForAction("UPDATE_DEVICE_PLATFORM")
            )

            jobScheduler = HealthDataChecker(ctx)
            launcher = registerForActivityResult(
                PermissionController.createRequestPermissionResultContract(),
                jobScheduler.resultCallback
            )

            source = HealthConnectUtils.getSource(ctx, jobScheduler)
            isLinked = (ExternalAccountLookup.getAccountInfo(source) != null)
        }
    }

    /**
     * Needs onCreate to have run with a context; returns early once the account is known to be
     * linked.
     */
    fun linkAccounts() {
        if (isLinked) {
            return
        }

        var loadId = jobScheduler.getLinkedId()
        ExternalAccountLinker.loadAccountInfo(loadId, source, linkStatusListener)

        // Hold off the link check until the Health Connect account has loaded
        if (source == FlowsheetReadingExternalSource.GOOGLE_FIT &&
            HealthConnectUtils.isAvailable(context)
        ) {
            // Lowering the flag makes the check from linkStatusListener wait until
            // healthConnectListener reports.
            isReadyToLink = false
            loadId = ""
            ExternalAccountLinker.loadAccountInfo(
                loadId,
                FlowsheetReadingExternalSource.HEALTH_CONNECT,
                healthConnectListener
            )
        }

        // The Bluetooth load passes no listener, so its result never feeds the link check. Its id
        // comes from the stored organization mapping, or is empty when there is none.
        if (BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION.isFeatureEnabled()) {
            val linkedOrganization = LinkedOrganizationStorage.mapForCurrentOrgAndPatient
            loadId = linkedOrganization?.linkId ?: ""
            ExternalAccountLinker.loadAccountInfo(loadId, FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY, null)
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate and runs before super.onDestroy.
        context?.let { ctx ->
            BroadcastManager.unregisterReceiver(ctx, devicePlatformUpdateReceiver)
        }
        super.onDestroy()
    }

    companion object {

        /**
         * Stores the web args and a new TrackMyHealthFragmentManager in the arguments bundle and
         * also sets that manager directly, so deep-link requests from this fragment go to it.
         */
        @JvmStatic
        fun create(
            args: MyChartWebArgs?,
            title: String?,
            buttonStyle: MyChartWebViewFragment.ButtonStyle,
            hasSecondaryToolbar: Boolean,
            allowGoingBack: Boolean
        ): TrackMyHealthWebViewFragment {
            val fragment = TrackMyHealthWebViewFragment()
            val fragmentArguments = Bundle()
            fragmentArguments.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", args)
            val fragmentManager = TrackMyHealthFragmentManager()
            MyChartWebViewFragment.putArguments(
                fragmentArguments, fragmentManager, title, buttonStyle,
                hasSecondaryToolbar, allowGoingBack
            )
            fragment.arguments = fragmentArguments
            fragment.manager = fragmentManager

            return fragment
        }
    }
}
