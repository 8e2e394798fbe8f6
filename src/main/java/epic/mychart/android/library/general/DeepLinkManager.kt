/*
 * Routes deep-link URLs, activity identifiers, push messages and SDK deep-link objects to feature
 * screens, and every entry point ends in executeDeepLinkInFragment. That method runs a fixed
 * sequence on the main thread: URL and feature checks, a login gate that parks the link in
 * pendingDeepLink, organization and patient validation, optional server data loading, then an
 * access check and launch of the built intent. A link that must wait for security data is parked
 * in retryDeepLink, and a broadcast receiver re-executes it later. A write lock plus a 20-second
 * timer marks one execution as in progress. Universal links are resolved in the background by
 * following HTTP redirects, then sent back through the same pipeline.
 */
package epic.mychart.android.library.general

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.extensions.appendQueryParam
import com.brivitra.patientengagement.core.extensions.removeQueryParam
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.nullIfTrue
import com.brivitra.patientengagement.homepage.HomePageComponentAPI
import com.google.firebase.messaging.RemoteMessage
import epic.mychart.android.library.R
import epic.mychart.android.library.api.classes.WPAPIHomepage
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.listeners.IWPDeepLinkActionListener
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customactivities.DeepLinkLoadingActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.dialogs.DialogUtil
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.springboard.DeepLinkHomeActivity
import epic.mychart.android.library.springboard.FeatureIntentBuilder
import epic.mychart.android.library.springboard.ProxySwitchFromWebViewSupportType
import epic.mychart.android.library.utilities.MyChartRefComponentAPI
import epic.mychart.android.library.utilities.TextUtil
import epic.mychart.android.library.webapp.Parameter
import java.io.Serializable
import java.util.EnumMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no instance state; all behaviour and shared state live in the companion object, so every
 * caller in the process sees the same pending, retry and lock fields.
 */
class DeepLinkManager {

    /**
     * The fields below are plain mutable statics with no synchronization of their own, apart from
     * the receiver accessors, so they rely on the main-thread check in executeDeepLinkInFragment.
     */
    companion object {

        /**
         * Optional host hook, consulted in two places: it can take over a link entirely in
         * executeDeepLink, and it can approve a patient switch in checkPatientSwitch.
         */
        @JvmField
        var actionListener: IWPDeepLinkActionListener? = null
        /**
         * A link deferred until startup or login completes; the host reads it with
         * hasPendingDeepLink and consumePendingDeepLink, or replays it with
         * executePendingDeepLink. Most failure paths reset it to null through
         * clearPendingAndReturn.
         */
        @JvmField
        var pendingDeepLink: DeepLink? = null
        /**
         * A link waiting for security data to load; the broadcast receiver replays it, and
         * clearPendedDeepLink or the timeout discards it.
         */
        @JvmField
        var retryDeepLink: DeepLink? = null

        /**
         * Most recent background work: a CompletableDeferred from a server data loader or an async
         * universal-link resolution. Each new retrieval overwrites it, so only the latest can be
         * awaited here.
         */
        var retrievalJob: Job? = null
        /**
         * Created lazily and registered for the "executePendedDeepLink" action while a link waits
         * for security; reset to null when it is unregistered.
         */
        private var pendedReceiver: BroadcastReceiver? = null

        /**
         * Only the write side is used, as an "execution in progress" flag taken in scheduleTimeout
         * and released in clearPendedDeepLink.
         */
        private val lock = ReentrantReadWriteLock()
        /**
         * Replaced on every scheduleTimeout call, because a cancelled java.util.Timer cannot
         * schedule new tasks.
         */
        private var timer = Timer()
        /**
         * 20 * 1000 = 20,000 ms, the time an in-progress execution may hold the lock before the
         * timer clears it.
         */
        private val timeoutMillis = 20 * 1000

        // Turns paramNameN / paramValN pairs into plain query parameters
        private fun expandParamPairs(query: Uri): Uri {
            // For "?paramName1=a&paramVal1=b&paramName2=c&paramVal2=d" the loop adds a=b and c=d
            // and removes the four pair parameters. Numbering starts at 1 and stops at the first
            // index missing either half, so pairs after a gap stay as they are. Names and values
            // are always read from the original query.
            var queryString = query.toString()
            var paramName = query.getQueryParameter("paramName" + 1)
            var paramVal = query.getQueryParameter("paramVal" + 1)
            var num = 1
            while (paramName != null && paramVal != null) {
                queryString = queryString
                        .appendQueryParam(paramName, paramVal)
                        .removeQueryParam("paramName$num")
                        .removeQueryParam("paramVal$num")
                num++
                paramName = query.getQueryParameter("paramName$num")
                paramVal = query.getQueryParameter("paramVal$num")
            }
            return Uri.parse(queryString)
        }

        private fun mergeQueryParameters(originalUri: Uri, redir: HttpUrl): Uri {
            val redirUri = Uri.parse(
                    redir.toString()
                            .removeQueryParam("postloginmode")
                            .removeQueryParam("postloginurl")
                            .removeQueryParam("demogAuthToken")
                            .removeQueryParam("demogAuthType")
                            .removeQueryParam("redirecturl")
            )
            val builder = originalUri.buildUpon()
            // queryParameterNames is a set and getQueryParameter returns the first value, so a
            // repeated redirect parameter is copied once, with its first value. A name already on
            // the original URL is appended again rather than replaced.
            for (name in redirUri.queryParameterNames) {
                builder.appendQueryParameter(name, redirUri.getQueryParameter(name))
            }
            return builder.build()
        }

        // Follows redirects one at a time until a redirect target carries a post-login url or mode
        private fun resolvePostLoginUrl(httpClient: OkHttpClient, postLoginUrl: String, userAgent: String): HttpUrl? {
            // Automatic redirects are turned off so that each Location hop can be inspected for a
            // post-login target before it is followed.
            val client = httpClient.newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()

            // toHttpUrl throws IllegalArgumentException for a string that is not a valid http or
            // https URL; the caller runs this inside a coroutine, so such a failure surfaces
            // there.
            var redirUrl = postLoginUrl.toHttpUrl()
            val visited = HashSet<String>()

            // HashSet.add returns false for a URL already seen, which ends redirect cycles.
            // Example: a → b → a stops on the second visit to a and returns null.
            while (visited.add(redirUrl.toString())) {
                val request = Request.Builder()
                        .url(redirUrl)
                        .header("User-Agent", userAgent)
                        .build()

                // Any network or I/O failure ends the resolution with null, and the caller then
                // executes the expanded URI unchanged.
                val response = try {
                    client.newCall(request).execute()
                } catch (_: Exception) {
                    return null
                }

                // use closes the response body on every exit, including the early returns inside
                // the block.
                response.use {
                    // A final non-redirect response means no hop carried a post-login target, so
                    // there is nothing to merge.
                    if (!response.isRedirect) {
                        return null
                    }

                    val location = response.header("Location") ?: return null
                    // Relative Location values are resolved against the current hop; a value that
                    // cannot form a URL ends the search.
                    redirUrl = redirUrl.resolve(location) ?: return null

                    // postloginmode is consulted only when postloginurl is absent. A present but
                    // blank postloginurl does not fall back; it fails the check below and the loop
                    // follows the next redirect.
                    val postLoginTarget = redirUrl.queryParameter("postloginurl")
                            ?: redirUrl.queryParameter("postloginmode")
                    if (postLoginTarget != null && !postLoginTarget.isBlank()) {
                        return redirUrl
                    }
                }
            }

            return null
        }

        /**
         * Defers the replay to the main looper, where executeDeepLinkInFragment requires it to
         * run, and lets the receiver's onReceive return before the link is executed.
         */
        private fun postExecutePended(context: Context) {
            Handler(Looper.getMainLooper()).post { executePendedDeepLink(context) }
        }

        /**
         * Returns true when the link has been parked for login and execution must stop with
         * ExecutePendingLogin. Before startup completes, the link is simply stored. Once the user
         * is at least partly authenticated it returns false and execution continues. When the user
         * is not authenticated, the link is always stored and true is returned, even if it has no
         * org id and no login flow is started.
         */
        private fun retryLogin(link: DeepLink): Boolean {

            if (!MyChartManager.isStartupComplete()) {
                pendingDeepLink = link
                return true
            }

            if (WPUser.getAuthenticationStatus() !== WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
                return false
            }

            // The alert provider is dropped from the parked link's params, so a later replay will
            // not show the mismatched-org alert through it.
            link.getDeepLinkParams().remove(DeepLinkParam.AlertProvider)
            pendingDeepLink = link

            val linkContext = link.getDeepLinkParams()[DeepLinkParam.Context]
            // Internal pre-login links are only parked; no login screen is opened for them here.
            if ((linkContext as? DeepLinkContext) == DeepLinkContext.PreLoginInternalDeeplink) {
                return true
            }

            if (!link.getOrgId().isNullOrBlank()) {
                // Self-submitted apps restart at their own launch intent unless LoginHelper
                // reports that a login is already under way, which avoids stacking a second login
                // screen.
                if (MyChartManager.isSelfSubmittedApp()) {
                    if (!LoginHelper.alreadyLoggingIn) {
                        val launchIntent = MyChartManager.getLaunchIntent(MyChartManager.applicationContext)
                        MyChartManager.applicationContext.startActivity(launchIntent)
                    }
                } else {
                    val authApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
                    // Passes the website name when the link has one and uses the two-argument
                    // login workflow otherwise. Nothing happens if the authentication component
                    // API is not registered.
                    link.getWebsiteName()?.let { authApi?.launchLoginWorkflow(MyChartManager.applicationContext, link.getOrgId()!!, it) }
                        ?: authApi?.launchLoginWorkflow(MyChartManager.applicationContext, link.getOrgId()!!)
                }
            }
            return true
        }

        /**
         * Returns null when the link may proceed, or the failure result to report. The org check
         * runs first, so a link for another organization never triggers a patient switch.
         */
        private fun validateDeepLink(context: Context, link: DeepLink): WPAPIDeepLinkExecuteResult? {

            if (handleMismatchedOrg(context, link)) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedMismatchedOrganization
            }

            return checkPatientSwitch(context, link)
        }

        /**
         * Releases the in-progress lock and cancels its timeout, forgets any security-wait link,
         * and unregisters the replay receiver. Both executeDeepLinkInFragment and the timeout call
         * this, so repeated calls must be harmless.
         */
        private fun clearPendedDeepLink(context: Context) {
            // The unlock is guarded because unlocking a ReentrantReadWriteLock write lock from a
            // thread that does not hold it throws IllegalMonitorStateException. The lock is only
            // taken on the main thread, so a clear from any other thread leaves the lock and the
            // timer alone.
            if (lock.writeLock().isHeldByCurrentThread) {
                lock.writeLock().unlock()
                // Cancelling stops the scheduled timeout task, so it cannot fire later and clear
                // state again.
                timer.cancel()
            }
            retryDeepLink = null
            if (pendedReceiver != null) {
                unregisterPendedReceiver(context)
            }
        }

        /**
         * Returns true when a link marked AwaitSecurity has been parked until security data
         * arrives and a loading screen has been started. It returns false, so the caller reports
         * ExecuteFailedSecurityOutOfDate, when the option is absent, the context is null, or the
         * activity is finishing or destroyed.
         */
        private fun deferUntilSecurityLoaded(context: Context?, link: IDeepLink): Boolean {

            if (!link.getDeepLinkOptions().contains(DeepLinkOption.AwaitSecurity)) {
                return false
            }

            if (context != null) {
                if (context is Activity && (context.isDestroyed || context.isFinishing)) {
                    return false
                }

                // The option is removed before parking, so the replay after the broadcast cannot
                // defer a second time and instead reports the security result it then gets.
                link.getDeepLinkOptions().remove(DeepLinkOption.AwaitSecurity)
                retryDeepLink = link as DeepLink

                // A receiver that is already registered is reused, so a second deferral does not
                // register it twice.
                if (pendedReceiver == null) {
                    BroadcastManager.registerReceiverForAction(context,
                            getExecutePendedDeepLinkBroadcastReceiver(),
                            "executePendedDeepLink")
                }

                // The loading screen gets the selected person's account id, falls back to the
                // current user's, and gets an empty string when neither exists.
                val selectedAccountId = WPUser.getSelectedPerson()?.accountId
                val person = if (selectedAccountId != null) {
                    selectedAccountId
                } else {
                    val currentUser = WPUser.getCurrentUser()
                    if (currentUser != null) currentUser.accountId else ""
                }
                val loadingIntent = DeepLinkLoadingActivity.makeIntent(context, person, 15000)
                context.startActivity(loadingIntent)

                return true
            }

            return false
        }

        /**
         * Synchronized on the companion so that concurrent callers share one receiver instance.
         */
        @Synchronized
        private fun getExecutePendedDeepLinkBroadcastReceiver(): BroadcastReceiver {
            if (pendedReceiver == null) {
                pendedReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent?) {
                        postExecutePended(context)
                    }
                }
            }
            return pendedReceiver!!
        }

        /**
         * Synchronized with the getter, so a receiver cannot be created and unregistered at the
         * same moment; calling it when nothing is registered does nothing.
         */
        @Synchronized
        private fun unregisterPendedReceiver(context: Context) {
            if (pendedReceiver != null) {
                BroadcastManager.unregisterReceiver(context, pendedReceiver)
                pendedReceiver = null
            }
        }

        /**
         * Returns null when the link's patient is already selected, the feature skips proxy
         * switching, the link names no patient, or no one is selected yet. Otherwise it switches
         * only when allowed, or returns a failure result.
         */
        private fun checkPatientSwitch(context: Context, link: DeepLink): WPAPIDeepLinkExecuteResult? {

            val proxySwitchType = link.getFeatureType().getProxySwitchFromWebViewSupportType()
            if (proxySwitchType === ProxySwitchFromWebViewSupportType.SKIP_PROXY_SWITCH) {
                return null
            }

            if (TextUtil.isNullOrEmpty(link.getWprId()) && StringUtils.isNullOrEmpty(link.getEncryptedAccountId())) {
                return null
            }

            // The wpr id wins over the encrypted account id when both are present; an unknown id
            // fails as ExecuteFailedPatientNotFound before any comparison.
            val person: IPEPerson = WPUser.findPersonById(link.getWprId() ?: link.getEncryptedAccountId())
                    ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound

            val currentPerson = WPUser.getSelectedPerson() ?: return null

            // Two comparisons decide whether this is the same person. Encrypted identifiers are
            // compared first, when both sides have one; plain identifiers are compared after that,
            // so either match counts as already selected.
            if (!StringUtils.isNullOrEmpty(person.getEncryptedIdentifier())
                    && !StringUtils.isNullOrEmpty(currentPerson.encryptedAccountId)
                    && person.getEncryptedIdentifier() == currentPerson.getEncryptedIdentifier()) {
                return null
            }

            if (person.getIdentifier() == currentPerson.getIdentifier()) {
                return null
            }

            // A switch happens only if the action listener approves it or the caller passed
            // SwitchPersonContext. Without either, the link fails as
            // ExecuteFailedPatientNotCurrent.
            if (actionListener?.shouldExecuteDeepLink(link, person as IWPPerson) == true ||
                    link.getDeepLinkOptions().contains(DeepLinkOption.SwitchPersonContext)) {
                // Links raised from a web view cannot switch patients for features whose support
                // type is UNSUPPORTED, even when a switch is allowed.
                if (link.getDeepLinkOptions().contains(DeepLinkOption.FromWebView)
                        && proxySwitchType === ProxySwitchFromWebViewSupportType.UNSUPPORTED) {
                    return WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupportedProxySwitch
                }
                // switchAccountIfMatches returns false when no account matches the ids, which is
                // reported the same way as an unknown patient.
                if (!MyChartRefComponentAPI.switchAccountIfMatches(context, link.getWprId(), link.getEncryptedAccountId())) {
                    return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound
                }
                return null
            }

            return WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotCurrent
        }

        /**
         * Returns true when the link names an organization other than the current server's. An
         * empty org id counts as a match, so the check passes.
         */
        private fun handleMismatchedOrg(context: Context, link: DeepLink): Boolean {

            if (TextUtil.isNullOrEmpty(link.getOrgId()) || WebServer.matchesCurrentOrganization(link.getOrgId())) {
                return false
            }

            // The alert appears only when the caller asked for it with the option and also
            // supplied an IDeepLinkAlertProvider param; otherwise only a log line is written.
            if (link.getDeepLinkOptions().contains(DeepLinkOption.ShowAlertForMismatchedOrg)) {
                val alertProvider = link.getDeepLinkParams()[DeepLinkParam.AlertProvider]
                if (alertProvider is IDeepLinkAlertProvider) {
                    alertProvider.showAlert(context, link)
                } else {
                    Log.i("MyChart", "Warning: you have specified an alert provider " +
                            "mismatched orgs in the deep link manager, but you have not elected to " +
                            "show that alert using the .showAlertForMismatchedOrg option")
                }
            }

            // The push loader's callback is cleared so that a mismatched link gives no details
            // result to its listener.
            when (val dataLoader = link.getDeepLinkParams()[DeepLinkParam.DataLoader]) {
                is PushNotificationDeepLinkLoader -> dataLoader.setCallback(null)
            }

            return true
        }

        /**
         * Returns true when a server loader has been started and the link will finish
         * asynchronously. Both the RetrieveExtraDataFromServer option and an IDeepLinkLoader param
         * are required, and so is a non-null context.
         */
        private fun retrieveExtraData(context: Context?, link: DeepLink): Boolean {

            if (!link.getDeepLinkOptions().contains(DeepLinkOption.RetrieveExtraDataFromServer)
                    || link.getDeepLinkParams()[DeepLinkParam.DataLoader] !is IDeepLinkLoader) {
                return false
            }

            val loader = link.getDeepLinkParams()[DeepLinkParam.DataLoader] as IDeepLinkLoader?
            if (loader != null && context != null) {

                // The deferred becomes retrievalJob, so a caller can await the final result of the
                // re-execution that handleLoaderResult starts.
                val job = CompletableDeferred<WPAPIDeepLinkExecuteResult>()
                retrievalJob = job
                loader.loadDeepLink(link) { success ->
                    handleLoaderResult(loader, link, context, job, success)
                }
                return true
            }

            return false
        }

        /**
         * Runs when the loader reports back. On success it re-executes the resolved link, or the
         * original when the loader resolves nothing. On failure it drops the parked link and
         * completes the job with ExecuteFailedUnknown.
         */
        private fun handleLoaderResult(
            loader: IDeepLinkLoader,
            link: DeepLink,
            context: Context,
            job: CompletableDeferred<WPAPIDeepLinkExecuteResult>,
            success: Boolean
        ) {
            if (success) {
                val newLink = loader.resolveDeepLink(link) ?: link
                // Removing the option keeps the re-execution from reaching retrieveExtraData and
                // starting the loader again.
                newLink.getDeepLinkOptions().remove(DeepLinkOption.RetrieveExtraDataFromServer)
                job.complete(executeLink(context, newLink))
            } else {
                pendingDeepLink = null
                job.complete(WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown)
            }
        }

        /**
         * Handles universal links without blocking the caller. It returns
         * ExecutePendingRetrievingData at once and stores the async Deferred in retrievalJob; the
         * Deferred later holds the result of the re-execution.
         */
        private fun retrieveDataAsync(context: Context, link: DeepLink): WPAPIDeepLinkExecuteResult {
            // The process lifecycle scope runs on the main dispatcher and outlives individual
            // activities, so the re-execution at the end passes the main-thread check.
            val scope = ProcessLifecycleOwner.get().lifecycleScope

            link.tags.add(DeepLinkOption.ExternalDeepLink)
            val job = scope.async {
                val expandedUri = expandParamPairs(Uri.parse(link.url))
                // The blocking redirect walk runs on the IO dispatcher, and control comes back to
                // the main thread for the merge and execution.
                val resolvedUrl = withContext(Dispatchers.IO) {
                    // The platform "http.agent" property supplies the user agent, or an empty
                    // string when it is unset.
                    resolvePostLoginUrl(OkHttpClient(), expandedUri.toString(), System.getProperty("http.agent") ?: "")
                }
                // When no post-login redirect is found, the expanded URI is executed unchanged;
                // otherwise the redirect's remaining parameters are merged in.
                val targetUri = if (resolvedUrl != null) {
                    mergeQueryParameters(expandedUri, resolvedUrl)
                } else {
                    expandedUri
                }
                executeUrlWithParamsAndOptions(
                        context, targetUri.toString(), link.getDeepLinkParams(), link.getDeepLinkOptions()
                )
            }
            retrievalJob = job
            return WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData
        }

        /**
         * Called on the main looper after the security-loaded broadcast. It replays the parked
         * link unless the context is a DeepLinkHomeActivity, in which case the link is dropped.
         */
        private fun executePendedDeepLink(context: Context) {

            // Read before clearing, because clearPendedDeepLink sets retryDeepLink to null and
            // unregisters the receiver.
            val link = retryDeepLink

            clearPendedDeepLink(context)
            retryDeepLink = null

            if (link != null && context !is DeepLinkHomeActivity) {
                executeDeepLinkObject(context, link)
            }
        }

        /**
         * Takes the in-progress lock and starts the 20-second timeout; returns false when an
         * execution already holds it.
         */
        private fun scheduleTimeout(context: Context): Boolean {

            // isWriteLocked is true whichever thread holds the lock, so even the main thread,
            // which owns it, cannot start a second execution until the first is cleared.
            if (lock.isWriteLocked) {
                return false
            }

            lock.writeLock().lock()
            val handler = Handler(Looper.getMainLooper())
            val timerTask = object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the Timer's own thread, so the clear is posted to the main
                    // thread, where the write lock was taken and can be released.
                    handler.post { clearPendedDeepLink(context) }
                }
            }
            timer = Timer()
            timer.schedule(timerTask, timeoutMillis.toLong())
            return true
        }

        /**
         * Turns the access check into an execute result, and can park the link for security data
         * as a side effect. Logout links fail before any access check.
         */
        private fun mapAccessToResult(
            context: Context,
            type: BaseFeatureType?,
            link: DeepLink,
            person: IPEPerson?
        ): WPAPIDeepLinkExecuteResult {

            if (type === BaseFeatureType.LOGOUT) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedLogout
            }

            val access = checkFeatureAccess(type, link, person)

            return when (access) {
                AccessResult.ACCESS_ALLOWED -> WPAPIDeepLinkExecuteResult.ExecuteSuccess
                AccessResult.UNKNOWN_ERROR -> WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
                AccessResult.NOT_AUTHENTICATED -> WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound
                // Every reason that the feature cannot run on this server, app or device is
                // reported as the same ExecuteFailedUnsupported result.
                AccessResult.MISSING_APP_PERMISSION, AccessResult.MISSING_CLIENT_COMPONENT, AccessResult.FEATURE_SETTING_DISABLED, AccessResult.FEATURE_DEPRECATED, AccessResult.DEVICE_VERSION_NOT_SUPPORTED, AccessResult.MISSING_SERVER_UPDATE -> WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported
                AccessResult.SECURITY_NOT_LOADED -> {
                    return if (deferUntilSecurityLoaded(context, link)) {
                        WPAPIDeepLinkExecuteResult.ExecutePendingUpdatedSecurity
                    } else {
                        WPAPIDeepLinkExecuteResult.ExecuteFailedSecurityOutOfDate
                    }
                }
                // Menus not yet loaded do not block the launch; the link proceeds as if allowed.
                AccessResult.MENUS_NOT_LOADED -> {
                    return WPAPIDeepLinkExecuteResult.ExecuteSuccess
                }
                AccessResult.MISSING_SECURITY -> {
                    // Missing security for a person whose account id type is REL_ID is reported as
                    // out-of-date security rather than no security.
                    return if (person != null && person.getAccountIdType() == IAuthenticationComponentAPI.IDType.REL_ID) {
                        WPAPIDeepLinkExecuteResult.ExecuteFailedSecurityOutOfDate
                    } else {
                        WPAPIDeepLinkExecuteResult.ExecuteFailedNoSecurity
                    }
                }
            }
        }

        /**
         * Adds feature-specific extras to the built intent, and always attaches the link's query
         * parameters. The intent may be replaced along the way, so callers must use the returned
         * value.
         */
        private fun applyIntentExtras(
            link: DeepLink,
            intent: Intent,
            type: BaseFeatureType,
            params: ArrayList<Parameter>?
        ): Intent {

            var featureIntent = intent

            // The URL is lowercased with Locale.US so that the feature-string match does not
            // depend on the device locale.
            if (link.url.lowercase(Locale.US)
                            .contains(DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString)) {

                featureIntent.putExtra("linkOrg", true)
                featureIntent.putExtra(
                        "communityUpdateContextURL",
                        IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.value
                )
            }

            if (type === BaseFeatureType.GENERIC_MO_JUMP) {
                // Generic MO jumps pass the full link URL as a fragment argument;
                // putFragmentArgument returns the intent to use from here on.
                featureIntent = ComponentActivity.putFragmentArgument(featureIntent, "KEY_GENERIC_LINK", link.url)
            }

            if (type === BaseFeatureType.DRIVING_DIRECTIONS) {
                // This flag is read back in launchDeepLinkActivity. Driving directions is the only
                // feature set here that accepts links carrying an h2g_org_id.
                featureIntent.putExtra("hasH2GSupported", true)
            }

            featureIntent.putParcelableArrayListExtra("queryparameters", params)

            return featureIntent
        }

        /**
         * Final gate before launch. It maps the access result, then requires a built intent and an
         * Activity context, and rejects links that carry an h2g_org_id for a feature without H2G
         * support. Only after these checks does the feature type launch the intent.
         */
        private fun launchDeepLinkActivity(
            context: Context,
            link: DeepLink,
            intent: Intent?,
            requestCode: Int?,
            fragment: Fragment?
        ): WPAPIDeepLinkExecuteResult {

            val type = link.getFeatureType()
            // Access is checked for the currently selected person, so this runs after
            // checkPatientSwitch has had its chance to switch.
            val result = mapAccessToResult(context, type, link, WPUser.getSelectedPerson())
            if (result !== WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                return result
            }
            if (intent == null) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedUnknown
            }
            if (context !is Activity) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedNotInActivityContext
            }

            // Example: a link with h2g_org_id=5 passes for driving directions. For any other
            // feature it shows the unsupported alert and fails; a link whose h2g_org_id is empty
            // passes.
            val hasH2GParams = link.getQueryParameters().any {
                it.name.equals("h2g_org_id", ignoreCase = true) && !StringUtils.isNullOrEmpty(it.getValue())
            }

            val hasH2GSupported = intent.getBooleanExtra("hasH2GSupported", false)

            if (hasH2GParams && !hasH2GSupported) {
                showUnsupportedH2GAlert(context, link, null)
                return WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported
            }

            return type.launch(context, link, intent, requestCode, fragment)
        }

        /**
         * Shared exit for failures that should also drop any parked link, so a failed link is not
         * replayed after login.
         */
        private fun clearPendingAndReturn(result: WPAPIDeepLinkExecuteResult): WPAPIDeepLinkExecuteResult {
            pendingDeepLink = null
            return result
        }

        /**
         * Decides in a fixed order. An unknown type or a person that is not an IWPPerson gives
         * UNKNOWN_ERROR. An unsupported feature or server gives MISSING_SERVER_UPDATE. Disabled
         * security gives SECURITY_NOT_LOADED or MISSING_SECURITY. A disabled feature gives
         * UNKNOWN_ERROR, and everything else is ACCESS_ALLOWED.
         */
        fun checkFeatureAccess(
            type: BaseFeatureType?,
            deepLink: IWPDeepLink,
            person: IPEPerson?
        ): AccessResult {

            if (type == null || person !is IWPPerson) {
                return AccessResult.UNKNOWN_ERROR
            }

            if (type === BaseFeatureType.UNSUPPORTED ||
                    !type.isServerSupported
            ) {
                return AccessResult.MISSING_SERVER_UPDATE
            }

            if (!type.isSecurityEnabled(person)) {
                // Security that is still loading or only partly loaded is reported as not loaded,
                // which lets mapAccessToResult wait for it; any other load status means the person
                // lacks the security.
                return when (WPUser.getFeatureStatusForAccount(person.getAccountId())) {
                    IAuthenticationComponentAPI.FeatureLoadStatus.LOADING, IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED ->
                        AccessResult.SECURITY_NOT_LOADED
                    else -> AccessResult.MISSING_SECURITY
                }
            }

            return if (!type.isFeatureEnabled(person, deepLink)) {
                AccessResult.UNKNOWN_ERROR
            } else AccessResult.ACCESS_ALLOWED
        }

        /**
         * Public check used before offering a link. It needs a non-empty URL, an IWPPerson and
         * full authentication; links still in login are reported as NOT_AUTHENTICATED.
         */
        fun checkDeepLinkAccess(deepLink: IWPDeepLink, person: IPEPerson): AccessResult {
            if (StringUtils.isNullOrEmpty(deepLink.url) || person !is IWPPerson) {
                return AccessResult.UNKNOWN_ERROR
            }

            if (WPUser.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                return AccessResult.NOT_AUTHENTICATED
            }

            val type = DeepLinkRouter.featureForDeepLink(deepLink)

            return when {
                // With an API activity, the exclusion list in isUnlistedMoJumpFeature decides.
                // Without one, any generic MO jump goes to the homepage menu check, and every
                // other type goes to checkFeatureAccess.
                deepLink.getApiActivity()?.let { isUnlistedMoJumpFeature(type, it) }
                        ?: (type == BaseFeatureType.GENERIC_MO_JUMP) -> checkHomepageAccess(deepLink, person)
                else -> checkFeatureAccess(type, deepLink, person)
            }
        }

        // Generic MO jump links, except for the features below, are checked against the homepage menus
        private fun isUnlistedMoJumpFeature(type: BaseFeatureType?, activityIdentifier: WPAPIActivityIdentifier): Boolean {
            return type == BaseFeatureType.GENERIC_MO_JUMP
                && activityIdentifier.feature !in listOf(
                    WPAPIActivityIdentifier.VideoVisitParticipants().feature,
                    WPAPIActivityIdentifier.ReportViewer("").feature,
                    WPAPIActivityIdentifier.LearnMore().feature,
                    WPAPIActivityIdentifier.BedsideSelfServiceTabletCode().feature,
                    WPAPIActivityIdentifier.Goals().feature,
                    WPAPIActivityIdentifier.OrganDonor().feature,
                    WPAPIActivityIdentifier.PharmacySearch().feature,
                    WPAPIActivityIdentifier.RefillPreferences().feature,
                    WPAPIActivityIdentifier.PatientFacingInterops().feature
                )
        }

        /**
         * Allows a generic link only if the homepage itself is accessible and one of the person's
         * homepage menu items launches a matching URL.
         */
        private fun checkHomepageAccess(link: IWPDeepLink, person: IWPPerson): AccessResult {
            val mLink = DeepLink.createFromWPLink(link)
            // The homepage result is mapped to AccessResult by constant name, so valueOf throws
            // IllegalArgumentException for a name that AccessResult lacks.
            val result = AccessResult.valueOf(WPAPIHomepage.accessResultForHomepage().name)
            if (result != AccessResult.ACCESS_ALLOWED) return result

            // A null or empty menu set gives MENUS_NOT_LOADED, which mapAccessToResult treats as
            // success. A person with no menus, or an empty list, gives UNKNOWN_ERROR.
            val menuGroups = HomePageComponentAPI.getStaticMenus() ?: return AccessResult.MENUS_NOT_LOADED
            if (menuGroups.isEmpty()) return AccessResult.MENUS_NOT_LOADED
            val menus = menuGroups[person.getAccountId()] ?: return AccessResult.UNKNOWN_ERROR
            if (!menus.any()) return AccessResult.UNKNOWN_ERROR
            for (menu in menus) {
                for (item in menu.menuItems) {
                    val url = item.launchUri
                    // The first matching menu item allows access; the loop returns as soon as it
                    // finds one.
                    if (mLink.matchesUrl(url, true)) {
                        return AccessResult.ACCESS_ALLOWED
                    }
                }
            }

            return AccessResult.UNKNOWN_ERROR
        }

        @JvmStatic
        fun checkUrlAccess(deepLinkUrl: String, person: IPEPerson): AccessResult {
            return checkDeepLinkAccess(DeepLink(deepLinkUrl), person)
        }

        @JvmStatic
        fun createDeepLink(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<*, *>?
        ): DeepLink {
            return buildDeepLink(scheme, feature, params, true)
        }

        /**
         * Builds scheme plus feature string and adds each map entry as a parameter, optionally
         * escaped. Keys and values must be Strings; any other type fails the cast with
         * ClassCastException.
         */
        fun buildDeepLink(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<*, *>?,
            escape: Boolean
        ): DeepLink {

            val link = DeepLink(scheme + feature.featureString)

            // A null params map yields the bare scheme-plus-feature link.
            params?.let {
                for (param in params.entries) {
                    link.withParam(param.key as String, param.value as String, escape)
                }
            }

            return link
        }

        @JvmStatic
        fun showUnsupportedH2GAlert(context: Context, deepLink: DeepLink, listener: AlertDialogHelper.AlertDialogListener?) {

            if (nullIfTrue(!deepLink.getDeepLinkOptions().contains(DeepLinkOption.SuppressH2GUnsupportedAlert)) != null) {
                return
            }

            var orgName: String? = null
            // Names are compared without case; if remoteOrgName appears more than once, the last
            // value wins.
            for (param in deepLink.getQueryParameters()) {
                if ("remoteOrgName".equals(param.name, ignoreCase = true)) {
                    orgName = param.getValue()
                }
            }

            // Without an org name, the shorter message names only the brand; otherwise both the
            // brand and the remote organization are shown.
            val alertMessage = if (StringUtils.isNullOrEmpty(orgName)) {
                context.getString(R.string.wp_community_deeplink_error_message_no_org_name, WebServer.currentServer?.myChartBrandName)
            } else {
                context.getString(R.string.wp_community_deeplink_error_message, WebServer.currentServer?.myChartBrandName, orgName)
            }

            DialogUtil.showAlert(
                    context,
                    null,
                    alertMessage,
                    null,
                    listener
            )
        }

        @JvmStatic
        fun isDeepLinkUrl(link: String?): Boolean {
            return DeepLink(link).isValidUrl()
        }

        @JvmStatic
        fun createDeepLinkUrl(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<*, *>?
        ): String {
            return buildDeepLinkUrl(scheme, feature, params, true)
        }

        fun buildDeepLinkUrl(
            scheme: String,
            feature: DeepLinkFeatureIdentifier,
            params: HashMap<*, *>?,
            escape: Boolean
        ): String {

            // With no params, the string is returned directly, without building a DeepLink.
            if (params == null) {
                return scheme + feature.featureString
            }

            val link = DeepLink(scheme + feature.featureString)
            for (param in params.entries) {
                link.withParam(param.key as String, param.value as String, escape)
            }
            return link.url
        }

        @JvmStatic
        fun getUrlParams(deepLinkUrl: String): Map<*, *> {
            return DeepLink(deepLinkUrl).buildParams()
        }

        @JvmStatic
        fun createIntentForFeature(
            context: Context?,
            type: BaseFeatureType?,
            deepLink: DeepLink
        ): Intent? {

            // Returns null for an unknown type or when the builder produces no intent; otherwise
            // the intent with feature extras and query parameters.
            return if (type == null) {
                null
            } else FeatureIntentBuilder.buildIntent(context, type, deepLink)
                        .let { intent ->
                            return@let if (intent != null) {
                                applyIntentExtras(deepLink, intent, type, deepLink.toParameterList())
                            } else intent
                        }
        }

        @JvmStatic
        fun createIntentForUrl(link: String?, context: Context?): Intent? {
            // A null link or context gives null rather than a routed intent.
            return if (link != null && context != null) {
                val deepLink = DeepLink(link)
                DeepLinkRouter.buildIntent(deepLink, context)
            } else null
        }

        @JvmStatic
        fun createIntentForUrlWithOptions(
            link: String?,
            context: Context?,
            params: Map<DeepLinkParam, Serializable>?,
            options: Set<DeepLinkOption>?
        ): Intent? {
            return if (link != null && context != null) {
                val deepLink = DeepLink.create(link, params, options)
                DeepLinkRouter.buildIntent(deepLink, context)
            } else null
        }

        @JvmStatic
        fun hasPendingDeepLink(): Boolean {
            // A parked link counts only if its URL is valid; null counts as false.
            return pendingDeepLink?.isValidUrl() ?: false
        }

        @JvmStatic
        fun getPendingDeepLinkParams(): Map<*, *> {
            // Both a missing link and an empty URL give a new empty map rather than null.
            if (pendingDeepLink == null) {
                return HashMap<Any, Any>()
            }

            if (TextUtil.isNullOrEmpty(pendingDeepLink?.url)) {
                return HashMap<Any, Any>()
            }

            return getUrlParams(pendingDeepLink!!.url)
        }

        /**
         * Hands the parked link to the caller once, wrapped in a new DeepLink built from it, and
         * clears the field so that it is not replayed again.
         */
        @JvmStatic
        fun consumePendingDeepLink(): IDeepLink? {
            val deepLink = pendingDeepLink ?: return null

            val link = DeepLink(deepLink)

            pendingDeepLink = null
            return link
        }

        /**
         * Re-enters through the URL, params and options, so a re-executed link passes every check
         * in executeDeepLinkInFragment again.
         */
        fun executeLink(context: Context, iDeepLink: IDeepLink): WPAPIDeepLinkExecuteResult {
            return executeUrlWithParamsAndOptions(context, iDeepLink.url, iDeepLink.getDeepLinkParams(), iDeepLink.getDeepLinkOptions())
        }

        /**
         * Does not clear the field itself; the pipeline either re-parks the link or clears it,
         * depending on the outcome.
         */
        fun executePendingDeepLink(context: Context): WPAPIDeepLinkExecuteResult? {

            val deepLink = pendingDeepLink ?: return null

            return executeLink(context, deepLink)
        }

        @JvmStatic
        fun executeRemoteMessage(
            context: Context,
            remoteMessage: RemoteMessage
        ): WPAPIDeepLinkExecuteResult {

            // A message that cannot be parsed into a link fails here without reaching the
            // pipeline.
            val deepLink = PushNotificationDeepLinkLoader.parseRemoteMessage(remoteMessage)
                    ?: return WPAPIDeepLinkExecuteResult.ExecuteFailedInvalidPushNotificationFormat

            val url = deepLink.url

            // A blank URL is passed as null, so the link is treated as having no URL.
            return executeUrlWithParamsAndOptions(
                    context, url.ifBlank { null }, deepLink.getDeepLinkParams(), deepLink.getDeepLinkOptions()
            )
        }

        @JvmStatic
        fun executeActivityIdentifier(
            context: Context,
            activity: WPAPIActivityIdentifier
        ): WPAPIDeepLinkExecuteResult {
            return executeActivityWithOptions(context, activity)
        }

        /**
         * Defaults are an empty EnumMap and an empty HashSet, so callers that omit them still pass
         * non-null collections.
         */
        fun executeActivityWithOptions(
            context: Context,
            activity: WPAPIActivityIdentifier,
            params: Map<DeepLinkParam, Serializable>? = EnumMap<DeepLinkParam, Serializable>(
                    DeepLinkParam::class.java
            ),
            options: Set<DeepLinkOption>? = HashSet<DeepLinkOption>()
        ): WPAPIDeepLinkExecuteResult {
            return executeUrlWithParamsAndOptions(context, activity.deepLinkUrl(), params, options)
        }

        @JvmStatic
        fun executeWpDeepLink(
            context: Context,
            iWPDeepLink: IWPDeepLink
        ): WPAPIDeepLinkExecuteResult {
            // An IDeepLink is used as is: AwaitSecurity is added to its own option set and nothing
            // is copied.
            if (iWPDeepLink is IDeepLink) {
                val newLink = iWPDeepLink
                newLink.getDeepLinkOptions().add(DeepLinkOption.AwaitSecurity)
                return executeLink(context, newLink)
            }

            val options: MutableSet<DeepLinkOption> = HashSet()
            for (option in iWPDeepLink.getOptions()) {
                // SDK options map to internal options by constant name, so valueOf throws for a
                // name that DeepLinkOption lacks.
                options.add(DeepLinkOption.valueOf(option.name))
            }
            // SDK links are marked as coming from a feature module and are allowed to wait for
            // security data to load.
            options.add(DeepLinkOption.FromFeatureAndCodeModule)
            options.add(DeepLinkOption.AwaitSecurity)

            return executeUrlWithOptions(context, iWPDeepLink.url, options)
        }

        /**
         * Attaches the host's details callback to the parked link's push loader, if it has one,
         * and then executes that parked link; with no valid parked link it fails as
         * ExecuteFailedBadUrl.
         */
        @JvmStatic
        fun executeWithLoaderResult(
            context: Context,
            loaderResult: PushNotificationDeepLinkLoader.DetailsCallback?
        ): WPAPIDeepLinkExecuteResult {
            if (!hasPendingDeepLink()) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl
            }

            val result =
                pendingDeepLink?.getDeepLinkParams()?.get(DeepLinkParam.DataLoader) as? PushNotificationDeepLinkLoader
            result?.setCallback(loaderResult)

            return executeDeepLinkObject(context, pendingDeepLink)
        }

        @JvmStatic
        fun executeDeepLinkObject(
            context: Context,
            link: DeepLink?
        ): WPAPIDeepLinkExecuteResult {
            return executeDeepLinkInFragment(context, link, null)
        }

        /**
         * Central pipeline; the order of the checks matters. Universal links skip validation and
         * resolve in the background. Bad, logout, external and unsupported links fail and drop any
         * parked link. The login, patient, data and authentication gates may park the link. Only
         * then is the lock taken and the feature launched.
         */
        @JvmStatic
        fun executeDeepLinkInFragment(
            context: Context,
            deepLink: DeepLink?,
            requestCode: Int? = null,
            fragment: Fragment? = null
        ): WPAPIDeepLinkExecuteResult {

            // The main-thread requirement keeps the shared fields consistent and makes the write
            // lock's owner always the main thread, so clearPendedDeepLink can release it.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedNotOnUIThread)
            }

            // Checked before isValidUrl, so universal links are never rejected as bad URLs here;
            // they come back through this method after resolution.
            if (deepLink != null && deepLink.isUniversalLink()) {
                return retrieveDataAsync(context, deepLink)
            }

            if (deepLink == null || !deepLink.isValidUrl()) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedBadUrl)
            }

            if (deepLink.getFeatureType() === BaseFeatureType.LOGOUT) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedLogout)
            }

            if (deepLink.isExternalDeepLink()) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedExternalLinkUnsupported)
            }

            if (deepLink.getFeatureType() === BaseFeatureType.UNSUPPORTED) {
                return clearPendingAndReturn(WPAPIDeepLinkExecuteResult.ExecuteFailedUnsupported)
            }

            // Runs before org and patient validation, so those checks only see a user who is at
            // least partly authenticated.
            if (retryLogin(deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            }

            val validationResult = validateDeepLink(context, deepLink)
            if (validationResult != null) {
                // With limited authentication, an unknown patient is parked and reported as
                // pending login instead of failing; every other validation failure drops the
                // parked link.
                if (validationResult === WPAPIDeepLinkExecuteResult.ExecuteFailedPatientNotFound &&
                        WPUser.getAuthenticationStatus() === WPAPIAuthenticationStatus.LIMITED_AUTHENTICATION) {
                    pendingDeepLink = deepLink
                    return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
                }
                return clearPendingAndReturn(validationResult)
            }

            if (retrieveExtraData(context, deepLink)) {
                return WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData
            }

            // Links that got through with limited authentication are parked until authentication
            // is full.
            if (WPUser.getAuthenticationStatus() !== WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
                pendingDeepLink = deepLink
                return WPAPIDeepLinkExecuteResult.ExecutePendingLogin
            }
            // Cleared before launch, so a link that has reached execution is not replayed after
            // login.
            pendingDeepLink = null

            // Refused while another execution holds the lock, meaning the lock has not been
            // cleared and its 20-second timeout has not passed.
            if (!scheduleTimeout(context)) {
                return WPAPIDeepLinkExecuteResult.ExecuteFailedOtherDeepLinkInProgress
            }

            val result = executeDeepLink(deepLink, context, requestCode, fragment)
            // A security wait keeps the lock, timer, retry link and receiver in place for the
            // broadcast or the timeout to resolve; every other result releases them at once.
            if (result !== WPAPIDeepLinkExecuteResult.ExecutePendingUpdatedSecurity) {
                clearPendedDeepLink(context)
            }
            return result
        }

        /**
         * The action listener gets first refusal; if it reports the link as handled, nothing is
         * launched and the result is success.
         */
        private fun executeDeepLink(
            deepLink: DeepLink,
            context: Context,
            requestCode: Int?,
            fragment: Fragment?
        ): WPAPIDeepLinkExecuteResult {

            val handled = actionListener?.onDeepLinkInvoked(
                deepLink,
                deepLink.getPerson()) == true
            if (handled) {
                return WPAPIDeepLinkExecuteResult.ExecuteSuccess
            }
            // The feature is resolved again through the router rather than read from
            // getFeatureType, and a null type gives a null intent. launchDeepLinkActivity then
            // reports ExecuteFailedUnknown for it.
            val type = DeepLinkRouter.resolveFeature(deepLink)
            val intent = createIntentForFeature(context, type, deepLink)
            return launchDeepLinkActivity(context, deepLink, intent, requestCode, fragment)
        }

        @JvmStatic
        fun executeUrl(context: Context, link: String?): WPAPIDeepLinkExecuteResult {
            // Empty EnumMap and HashSet are passed instead of null, so the link starts with no
            // params and no options.
            return executeUrlWithParamsAndOptions(context, link, EnumMap<DeepLinkParam, Serializable>(DeepLinkParam::class.java), HashSet<DeepLinkOption>())
        }

        @JvmStatic
        fun executeUrlWithParams(
            context: Context,
            link: String?,
            params: Map<DeepLinkParam, Serializable>?
        ): WPAPIDeepLinkExecuteResult {
            return executeUrlWithParamsAndOptions(context, link, params, HashSet<DeepLinkOption>())
        }

        @JvmStatic
        fun executeUrlWithParamsAndOptions(
            context: Context,
            link: String?,
            params: Map<DeepLinkParam, Any>?,
            options: Set<DeepLinkOption>?
        ): WPAPIDeepLinkExecuteResult {
            // Creation from a null or malformed string is handed on as is; the null and validity
            // checks in executeDeepLinkInFragment decide the failure result.
            val dl = DeepLink.create(link, params, options)
            return executeDeepLinkObject(context, dl)
        }

        fun executeUrlInFragment(
            context: Context,
            link: String?,
            params: Map<DeepLinkParam, Any>?,
            options: Set<DeepLinkOption>?,
            requestCode: Int?,
            fragment: Fragment?
        ): WPAPIDeepLinkExecuteResult {
            // Same as executeUrlWithParamsAndOptions, but passes the request code and fragment
            // through to the feature's launch.
            val dl = DeepLink.create(link, params, options)
            return executeDeepLinkInFragment(context, dl, requestCode, fragment)
        }

        @JvmStatic
        fun executeUrlWithOptions(
            context: Context,
            link: String?,
            options: Set<DeepLinkOption>?
        ): WPAPIDeepLinkExecuteResult {
            // Options only, with an empty parameter map; executeWpDeepLink sends converted SDK
            // links this way.
            return executeUrlWithParamsAndOptions(context, link, EnumMap<DeepLinkParam, Serializable>(DeepLinkParam::class.java), options)
        }
    }

}
