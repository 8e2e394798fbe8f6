/*
 * Gates app startup each time the screen resumes. If startup is not yet marked complete, an age
 * check can block everything behind a dialog. Next, a document-update intent is requested under a
 * timeout. If one comes back, the intent's deep link is parked in the companion and the update
 * screen is launched for a result; otherwise launchApplication runs directly. launchApplication
 * marks startup complete, then finishes, routes an external deep link, or opens the next screen.
 * processDeepLinkResult maps each execute result to handled or not, and the shared shouldFinish
 * flag decides whether the activity closes or stays open for an alert or pending retrieval.
 */
package epic.mychart.android.library.prelogin

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.utilities.handleDeeplink
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getOnboardingAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.utilities.broadcast.getBroadcastAction
import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services.BluetoothDeviceService
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.fragments.RetainedDialogFragment
import epic.mychart.android.library.deeplink.IncorrectOrgAlertProvider
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.BaseFeatureType
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class SplashActivity : CoreActivity(), RetainedDialogFragment.DismissListener {
    /**
     * Starts true and is read only at the end of launchApplication; paths that must keep this
     * activity alive under an alert or while data is retrieved set it to false.
     */
    private var shouldFinish: Boolean = true

    /**
     * Dismissing any retained dialog shown over the splash ends the activity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        finish()
    }

    companion object {
        private const val STARTUP_WORKFLOW_ONLY_KEY = "SplashActivity#StartupWorkflowOnlyKey"
        /**
         * Lives in the companion, so it outlives this instance; savePendingDeepLink writes it
         * before the update screen opens, and takePendingDeepLink reads it once and clears it.
         */
        private var pendingDeepLink: DeepLink? = null

        /**
         * Links whose feature matches one of these, ignoring case, go to the prelogin handler
         * instead of DeepLinkManager.
         */
        private val allowedFeatures = listOf(
            DeepLinkFeatureIdentifier.ORG_SELECT.featureString,
            DeepLinkFeatureIdentifier.TOKEN_LOGIN.featureString
        )

        @JvmStatic
        fun createIntent(context: Context): Intent {
            // The extra makes launchApplication finish right after marking startup complete, with
            // no deep link handling and no next screen.
            return Intent(context, SplashActivity::class.java).apply {
                putExtra(STARTUP_WORKFLOW_ONLY_KEY, true)
            }
        }

        /**
         * Org ID to attach to a deep link for single-instance servers, or null if none applies.
         */
        private fun getOrgId(context: Context, deepLink: DeepLink): String? {
            // A link that already names an org, or a universal link, gets nothing here; only a
            // single-instance submitted app that is not fully authenticated supplies its branded
            // organization ID.
            return when {
                deepLink.getOrgId() != null -> null
                deepLink.isUniversalLink() -> null
                getApplicationAPI()?.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.SINGLE_INSTANCE) == true &&
                        getApplicationAPI()?.isFullyAuthenticated() != true -> {
                    getApplicationAPI()?.getBrandedOrganizationId(context)
                }

                else -> null
            }
        }

        private fun isAllowedDeepLinkStatic(deepLink: DeepLink): Boolean {
            return allowedFeatures.any { it.equals(deepLink.feature, ignoreCase = true) }
        }
    }

    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleLaunchResult(result)
    }

    private fun handleLaunchResult(result: androidx.activity.result.ActivityResult) {
        // Any result other than RESULT_OK leaves the splash where it is, without launching.
        if (result.resultCode == Activity.RESULT_OK) {
            launchApplication()
        }
    }

    private fun handleExternalDeepLink(deeplink: DeepLink): Boolean {
        val intentAction = getBroadcastAction(intent)
        // Only VIEW intents, or SEND intents carrying an upload-attachment link, count as
        // external; returning false lets launchApplication fall back to executePendingDeepLink and
        // the next screen.
        if (intentAction != Intent.ACTION_VIEW && (intentAction != Intent.ACTION_SEND || deeplink.getFeatureType() != BaseFeatureType.UPLOAD_ATTACHMENT)) {
            return false
        }

        if (isAllowedDeepLinkStatic(deeplink)) {
            return handlePreloginDeepLink(deeplink)
        }

        configureDeepLinkOptions(deeplink)
        // The options must be set before executeLink so that the execution sees the tags and
        // parameters.
        return processDeepLinkResult(deeplink, DeepLinkManager.executeLink(this, deeplink))
    }

    private fun getDeepLinkFromIntent(): DeepLink? {
        return intent?.data?.let { DeepLink(it.toString()) }
    }

    /**
     * Returns true at once, while the coroutine waits for DeepLinkManager.retrievalJob. If that
     * job is missing or is not a Deferred, the cast yields null and the app launches with deep
     * links skipped. shouldFinish is set back to true before each launch so the splash closes
     * afterward.
     */
    private fun resolveDeepLinkAsync(deepLink: DeepLink): Boolean {
        lifecycleScope.launch {
            val scope = DeepLinkManager.retrievalJob as? Deferred<WPAPIDeepLinkExecuteResult>
            if (scope == null) {
                shouldFinish = true
                launchApplication(true)
                return@launch
            }

            val result = scope.await()
            shouldFinish = true
            if (result != null) {
                if (!processDeepLinkResult(deepLink, result)) {
                    launchApplication(true)
                }
            } else {
                launchApplication(true)
            }
        }
        return true
    }

    private fun takePendingDeepLink(): DeepLink? {
        val intentLink = getDeepLinkFromIntent()
        // The intent's own link wins over the parked one, and the parked link is cleared either
        // way, so it is handled at most once.
        return (intentLink ?: pendingDeepLink).also { pendingDeepLink = null }
    }

    private fun handlePreloginDeepLink(deepLink: DeepLink): Boolean {
        // The activity finishes only when the prelogin handler accepts the link; otherwise the
        // caller continues.
        if (handleDeeplink(this, null, deepLink)) {
            finish()
            return true
        }
        return false
    }

    private fun getNextLaunchIntent(): Intent {
        // The `!!` throws if a self-submitted app has no launch intent; all other apps go to
        // LoginActivity.
        return if (MyChartManager.isSelfSubmittedApp() && applicationContext != null) {
            MyChartManager.getLaunchIntent(applicationContext)!!
        } else {
            Intent(this, LoginActivity::class.java)
        }
    }

    private fun showUnsupportedAlert(deeplink: DeepLink): Boolean {
        // The suppression tag was added in configureDeepLinkOptions and is removed here so the
        // unsupported alert can show; shouldFinish is false so the splash stays beneath the dialog
        // until it is dismissed.
        deeplink.tags.remove(DeepLinkOption.SuppressH2GUnsupportedAlert)
        DeepLinkManager.showUnsupportedH2GAlert(this, deeplink, object : AlertDialogHelper.AlertDialogListener {
            override fun onClick(dialog: DialogInterface, which: Int) = Unit
            override fun onDismiss(dialog: DialogInterface) = finish()
        })
        shouldFinish = false
        return true
    }

    private fun configureDeepLinkOptions(deepLink: DeepLink) {
        deepLink.tags.add(DeepLinkOption.SuppressH2GUnsupportedAlert)
        deepLink.tags.add(DeepLinkOption.ExternalDeepLink)
        deepLink.tags.add(DeepLinkOption.AwaitSecurity)
        // SwitchPersonContext is added only when the application API reports nobody is authenticated.
        if (getApplicationAPI()?.isNotAuthenticated() == true) {
            deepLink.tags.add(DeepLinkOption.SwitchPersonContext)
        }

        // A link that names an org gets a mismatch alert provider for that org; otherwise getOrgId
        // may fill in the OrgId parameter.
        deepLink.getOrgId()?.let { orgId ->
            deepLink.tags.add(DeepLinkOption.ShowAlertForMismatchedOrg)
            deepLink.parameters[DeepLinkParam.AlertProvider] = IncorrectOrgAlertProvider(orgId)
        } ?: getOrgId(this, deepLink)?.let { deepLink.parameters[DeepLinkParam.OrgId] = it }
    }

    private fun isStartupWorkflowOnly(): Boolean {
        return intent?.getBooleanExtra(STARTUP_WORKFLOW_ONLY_KEY, false) ?: false
    }

    /**
     * Passing true skips taking and executing deep links, as on paths where the link was already
     * executed. A handled external link returns early, so no next screen is started here.
     */
    private fun launchApplication(skipDeepLinkLaunch: Boolean = false) {
        MyChartManager.markStartupComplete()
        val startupWorkflowOnly = isStartupWorkflowOnly()

        if (startupWorkflowOnly) {
            finish()
            return
        }

        if (!skipDeepLinkLaunch) {
            val deepLink = takePendingDeepLink()
            if (deepLink != null && handleExternalDeepLink(deepLink)) {
                return
            }
            DeepLinkManager.executePendingDeepLink(this)
        }

        // The next screen starts only when the splash is the root of its task; when it sits above
        // existing activities, finishing simply reveals them.
        if (isTaskRoot) {
            startActivity(getNextLaunchIntent())
        }
        if (shouldFinish) {
            finish()
        }
    }

    private fun savePendingDeepLink() {
        // An intent without data returns early, leaving any earlier parked link in place.
        pendingDeepLink = getDeepLinkFromIntent() ?: return
    }

    /**
     * Returns true when the result was dealt with here. ExecuteSuccess launches with deep links
     * skipped. A mismatched org or a pending retrieval keeps the activity open. Any unlisted
     * result returns false, and the caller proceeds as if nothing was handled.
     */
    fun processDeepLinkResult(deeplink: DeepLink, result: WPAPIDeepLinkExecuteResult): Boolean {
        return when (result) {
            WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported -> showUnsupportedAlert(deeplink)
            WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization -> {
                shouldFinish = false
                true
            }
            WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData -> {
                val handled = resolveDeepLinkAsync(deeplink)
                shouldFinish = false
                handled
            }
            WPAPIDeepLinkExecuteResult.ExecuteSuccess -> {
                launchApplication(true)
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A condition that is always false lets the system splash dismiss immediately, leaving the
        // layout below on screen.
        installSplashScreen().setKeepOnScreenCondition { false }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_splash)
        supportActionBar?.hide()

        enableEdgeToEdge()

        HealthDataChecker(this).checkHealthData(this)
        LinkedOrganizationStorage.getMap()?.let {
            val bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
            // The Bluetooth service starts only when linked organizations exist, an adapter is
            // present and enabled, and some Bluetooth permission is granted.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled && PermissionUtil.isAnyGroupPermissionGranted(this, PermissionGroup.BLUETOOTH_ALL)) {
                BluetoothDeviceService.start(this, it.orgId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            if (!MyChartManager.isStartupComplete()) {
                // The age check runs only until startup is marked complete; a Blocked result shows
                // the dialog and stops the whole resume flow.
                val ageResult = AgeVerifier.checkAgeWithTimeout(applicationContext)
                if (ageResult is AgeCheckResult.Blocked) {
                    AgeVerifier.showAgeVerificationDialog(this@SplashActivity, ageResult.status)
                    return@launch
                }
            }

            // A null result covers a timeout, a missing onboarding API and no required update
            // alike; all of them fall through to launchApplication.
            val result = withTimeoutOrNull(DeepLinkTimeouts.timeoutMillis()) {
                getOnboardingAPI()?.getDocumentUpdateIntentIfRequired(this@SplashActivity)
            }

            if (result != null) {
                savePendingDeepLink()
                resultLauncher.launch(result)
            } else {
                launchApplication()
            }
        }
    }
}
