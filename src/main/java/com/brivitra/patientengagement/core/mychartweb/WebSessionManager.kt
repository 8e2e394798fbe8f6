package com.brivitra.patientengagement.core.mychartweb

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.extensions.keepFirstElementOnly
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.OrganizationContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manager for the cookies that a WebView needs in order to use proxy authentication.
 *
 * **Note:** This process is asynchronous, and requires users to be authenticated before it
 * will function properly. Additionally, cookies set through this result may expire if
 * you do not refresh them occasionally.
 */
object WebSessionManager {

    /**
     * Read once when the object is first initialized and never re-evaluated. Every setter guarded
     * by it does nothing when it is false.
     */
    private val featureEnabled = getApplicationAPI()?.isDebugBuild == true
    private var sessionState = WebSessionManagerState()
    private var pingIntervalMillis = 30000L
    private var directUrlCachingDisabled = false

    /**
     * Clears the session context.
     */
    @JvmStatic
    fun clearSessionContext() {
        if (!featureEnabled) return
        sessionState.sessionContext = null
    }

    /**
     * Clears the session URL.
     */
    @JvmStatic
    fun clearSessionUrl() {
        if (!featureEnabled) return
        sessionState.sessionUrl = null
    }

    /**
     * Sets the ping time interval, in seconds, for pinging the server.
     *
     * @param newPingTimeInSeconds the ping time interval, in seconds, clamped to 1..60
     */
    @JvmStatic
    fun setPingIntervalSeconds(newPingTimeInSeconds: Long) {
        if (!featureEnabled) return
        // The value is clamped to the range 1 to 60 seconds. For example, 0 becomes 1000 ms and 90
        // becomes 60000 ms.
        val constrainedInterval = min(max(newPingTimeInSeconds, 1L), 60L)
        pingIntervalMillis = constrainedInterval * 1000
    }

    /**
     * Disables direct URL caching.
     */
    @JvmStatic
    fun disableDirectUrlCaching() {
        if (!featureEnabled) return
        directUrlCachingDisabled = true
    }

    private suspend fun fireBackgroundWebView(
        context: Context,
        userContext: UserContext?,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        resultMode: WebSessionMode,
        directUrl: Boolean = false,
        url: String? = null,
        urlParams: List<Parameter>? = null
    ): Boolean {
        // don't fire if we're not ready
        if (!isReadyForRequest(patientContext, directUrl)) {
            throw UnattemptedRequestException("Not ready for request: (resultMode=${resultMode})")
        }

        // get the web request to load
        val webRequest = getWebRequestToLoad(
            resultMode,
            url,
            directUrl,
            userContext,
            patientContext,
            encounterContext,
            urlParams
        ) ?: throw UnattemptedRequestException("No URL from service: (resultMode=${resultMode})")

        // fire the background web view
        return fireReadyBackgroundWebView(context, resultMode, webRequest)
    }

    private suspend fun fireReadyBackgroundWebView(context: Context, resultMode: WebSessionMode, webRequest: WebSessionUrlRequest): Boolean {
        val deferred = CompletableDeferred<Boolean>()

        // The WebView is created and loaded on the main thread, as WebView requires.
        withContext(Dispatchers.Main) {
            // prepare the web view and load the request
            loadRequest(createWebView(context, resultMode, deferred), webRequest)
        }

        try {
            // wait for the result
            return deferred.await()
        } catch (ex: CancellationException) {
            // stop the pending timeout, because the web view will be cancelled
            (sessionState.webView?.webViewClient as? WebSessionManagerWebViewClient)?.cancelTimeout()
            throw ex
        } finally {
            // cleanup web view if needed
            withContext(NonCancellable + Dispatchers.Main) {
                sessionState.webView?.destroy()
                sessionState.webView = null
            }
        }
    }

    private fun getSessionContext() = sessionState.sessionContext

    /**
     * Returns debug information regarding the current session.
     */
    @JvmStatic
    fun getSessionDebugInfo(): String {
        // Returns an empty string when the feature or MyChart is off. The output ends after the
        // patient line when there is no patient.
        if (!featureEnabled || getApplicationAPI()?.isFullyAuthenticated != true) return ""

        val debugInfo = StringBuilder()

        debugInfo.append("Current Session User: ")
        val user = getSessionContext()?.user?.user
        if (user != null) {
            debugInfo.append("${user.identifier} - ${user.nickname}")
        }

        debugInfo.append("\nCurrent Session Patient: ")
        val patient = getSessionContext()?.patient?.patient
        if (patient != null) {
            debugInfo.append("${patient.identifier} - ${patient.nickname}")
        } else {
            return debugInfo.toString()
        }

        debugInfo.append("\nCurrent Session Encounter: ")
        val encounter = getSessionContext()?.encounter?.encounter
        if (encounter != null) {
            // Falls back to the patient's Interconnect URL when the encounter has none.
            val interUrl = encounter.getWebServiceUrl(UrlType.Interconnect) ?: patient.getWebServiceUrl(UrlType.Interconnect)
            debugInfo.append("${encounter.identifier} - ${interUrl}")
        }

        return debugInfo.toString()
    }

    /**
     * Returns the current patient context.
     */
    @JvmStatic
    fun getCurrentPatientContext() = getSessionContext()?.patient

    /**
     * Returns the current user context.
     */
    @JvmStatic
    fun getCurrentUserContext() = getSessionContext()?.user

    private suspend fun getWebRequestToLoad(
        resultMode: WebSessionMode,
        overrideUrl: String?,
        isDirectUrl: Boolean,
        userContext: UserContext?,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        urlParams: List<Parameter>?
    ): WebSessionUrlRequest? {

        // A caller-supplied URL wins over both the direct-URL cache and the web service.
        if (overrideUrl != null) {
            // return this immediately, we already built it
            return WebSessionUrlRequest(overrideUrl)
        }

        if (isDirectUrl) {
            // see if we already have the URL
            val lastValue = resultMode.cachedRedirectURL
            // A blank cached value is treated as absent and triggers a fresh fetch.
            if (!lastValue.isNullOrBlank()) {
                // return the last calculated web request
                return WebSessionUrlRequest(lastValue)
            }
        }

        // build the web service arguments
        val webArgs = MyChartWebArgs(userContext, patientContext, encounterContext, resultMode.mode, urlParams)
        return if (!isDirectUrl) {

            // execute the web service and parse the body
            WebSessionWebServiceAPI.fetchLoginToken(webArgs)?.let { loginTokenResult ->
                // if there's a redirect URL, use it
                loginTokenResult.redirectUrl?.let { redirectUrl ->

                    // for guest/headless auth, go straight for direct mode
                    sessionState.loginRedirect = !isHeadlessAuthSession()

                    // add the authentication site for deep caching
                    WebViewDeepCache.addAuthenticationSite(redirectUrl)

                    // check to see if the response requires a post
                    if (loginTokenResult.isSsoPost) {

                        // build post data
                        val data = loginTokenResult.buildSsoQuery().toByteArray(Charsets.UTF_8)
                        // SSO responses are posted as form data encoded in UTF-8. loadRequest
                        // sends them with postUrl, which takes no extra headers.
                        WebSessionUrlRequest(redirectUrl, data)
                    } else {

                        // no post data required
                        WebSessionUrlRequest(redirectUrl)
                    }
                }
            }
        } else {

            // execute the web service and parse the body
            WebSessionWebServiceAPI.fetchMyChartUrl(webArgs)?.let { mychartUrlResult ->
                // if there's a redirect URL, use it
                mychartUrlResult.redirectUrl?.let { redirectUrl ->

                    // save the last redirect for future reference
                    if (!directUrlCachingDisabled) {
                        // Unless caching is disabled, the next direct request in this mode reuses
                        // this URL until WebSessionMode.clearCachedDirectUrls runs.
                        resultMode.cacheDirectUrl(redirectUrl)
                    }

                    // return the redirect URL
                    WebSessionUrlRequest(redirectUrl)
                }
            }
        }
    }

    /**
     * Returns true if a session is active.
     */
    @JvmStatic
    fun hasActiveSession(): Boolean {
        return getSessionContext() != null
    }

    /**
     * Returns true if the direct URL feature is available.
     */
    @JvmStatic
    fun isDirectUrlAvailable(organizationContext: OrganizationContext?): Boolean {
        return organizationContext?.organization?.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL) == true
    }

    private fun isSessionChangeNeeded(newUserContext: UserContext?, newPatientContext: PatientContext?): Boolean {
        val currentSessionContext = getSessionContext()
        // A null user matches only a session without a user. A different user always counts as a
        // change, whatever the patient.
        val isSameUser = if (newUserContext != null) {
            newUserContext.isSameUser(currentSessionContext?.user)
        } else {
            currentSessionContext?.user == null
        }

        val isSamePatient = if (isSameUser) {
            if (newPatientContext != null) {
                newPatientContext.isSamePatient(currentSessionContext?.patient)
            } else {
                currentSessionContext?.patient == null
            }
        } else {
            false
        }

        return !(isSameUser && isSamePatient)
    }

    private fun isEncounterChangeNeeded(newUserContext: UserContext?, newPatientContext: PatientContext?, newEncounterContext: EncounterContext?): Boolean {
        return if (isSessionChangeNeeded(newUserContext, newPatientContext)) {
            true
        } else {
            val currentEncounterContext = getSessionContext()?.encounter
            val isSameEncounter = if (newEncounterContext != null) {
                newEncounterContext.isSameEncounter(currentEncounterContext)
            } else {
                currentEncounterContext == null
            }

            !isSameEncounter
        }
    }

    private fun isReadyForRequest(patientContext: PatientContext?, isDirectUrl: Boolean): Boolean {
        if (getApplicationAPI()?.isFullyAuthenticated != true) {
            return false
        }

        if (sessionState.suspended) {
            return false
        }

        if (!isDirectUrl) {
            // The patient feature check applies only to login-token requests. A null patient or
            // status is not in the list and passes.
            val blockedStatuses = listOf(IAuthenticationComponentAPI.FeatureLoadStatus.FAILED, IAuthenticationComponentAPI.FeatureLoadStatus.LOADING)
            return patientContext?.patient?.featureLoadStatus !in blockedStatuses
        }

        return true
    }

    internal fun loadRequest(view: WebView, webRequest: WebSessionUrlRequest) {
        if (webRequest.postData != null) {
            view.postUrl(webRequest.url, webRequest.postData)
        } else {
            view.loadUrl(webRequest.url, webRequest.headers)
        }
    }

    /**
     * Suspends the session.
     */
    @JvmStatic
    @Synchronized
    fun suspendSession() {
        sessionState.suspended = true
    }

    /**
     * Notifies that a session has started.
     *
     * @param context             the context
     * @param userContext         the user context
     * @param patientContext      the patient context
     * @param encounterContext    the encounter context
     */
    @JvmStatic
    fun notifySessionStart(context: Context, userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?) {
        val event = WebSessionEvent.initSession(userContext, patientContext, encounterContext)
        dispatchSessionEvent(context, event)
    }

    /**
     * Starts a session for a context, if possible.
     *
     * @param context           the context
     * @param userContext       the user context
     * @param patientContext    the patient context
     * @param encounterContext  the encounter context
     */
    @JvmStatic
    @JvmOverloads fun startSession(context: Context, userContext: UserContext?, patientContext: PatientContext? = null, encounterContext: EncounterContext? = null) {
        // enable events
        sessionState.eventsEnabled = false

        if (userContext != null) {
            // notify session switch
            notifySessionSwitch(context, userContext, patientContext, encounterContext)
        }
    }

    private suspend fun setupSessionIfNeeded(
        context: Context,
        newUserContext: UserContext,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        // don't set up the session if it's already present
        if (!isEncounterChangeNeeded(newUserContext, newPatientContext, newEncounterContext)) {
            return true
        }

        return setupSessionForPatient(context, newUserContext, newPatientContext, newEncounterContext)
    }

    /**
     * Notifies that a web site has been opened.
     *
     * @param context     the context
     * @param websiteUrl  the website URL
     */
    @JvmStatic
    fun notifyWebsiteOpened(context: Context, websiteUrl: String) {
        val event = WebSessionEvent.preloadInitialSiteData(websiteUrl)
        dispatchSessionEvent(context, event)
    }

    private suspend fun preloadInitialSiteDataForUrl(context: Context, websiteUrl: String?): Boolean {
        // if there's no website URL, we don't want to do anything
        if (websiteUrl.isNullOrBlank()) {
            return false
        }

        // build the URL
        val mobileUrl = WebSessionWebServiceAPI.addMobileParams("${websiteUrl}home/preloginmobilepassthrough")

        // if that's invalid, we also don't want to do anything
        if (mobileUrl.isNullOrBlank()) {
            return false
        }

        // fire the background web view
        return try {
            fireReadyBackgroundWebView(
                context,
                WebSessionMode.PRELOGIN_MOBILE_PASSTHROUGH,
                WebSessionUrlRequest(mobileUrl)
            )
        } catch (e: Exception) {
            // this event is just informational, so return false if it failed
            false
        }
    }

    @JvmStatic
    @Synchronized private fun dispatchSessionEvent(context: Context, event: WebSessionEvent) {
        // While eventsEnabled is true, only prelogin events are accepted.
        if (sessionState.eventsEnabled && !event.isPrelogin) return

        // Without the direct-URL feature, only logout cleanup and prelogin events get through.
        // event.userContext serves as the organization context for that check.
        if (!isDirectUrlAvailable(event.userContext) && event.eventType != WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION && !event.isPrelogin) {
            return
        }

        // send the event to the state queue
        sessionState.eventQueue.addEvent(context, event)
    }

    /**
     * @suppress Should only be used internally.
     */
    @JvmStatic
    fun resetSessionState() {
        // Replaces the whole state, including the event queue and its registered listeners.
        sessionState = WebSessionManagerState()
    }

    private suspend fun handleSessionEvent(context: Context, event: WebSessionEvent): Boolean {
        return when (event.eventType) {
            WebSessionEvent.SessionEventType.PRELOAD_INITIAL_SITE_DATA -> preloadInitialSiteDataForUrl(context, event.websiteUrl)
            WebSessionEvent.SessionEventType.CLEAR_SESSION_CONTEXT -> clearCurrentSessionState(context)
            else -> event.userContext?.let { userContext ->
                when (event.eventType) {
                    WebSessionEvent.SessionEventType.INIT_SESSION -> setupSessionForPatient(context, userContext, event.patientContext, event.encounterContext)
                    WebSessionEvent.SessionEventType.SWITCH_CONTEXT -> setupSessionIfNeeded(context, userContext, event.patientContext, event.encounterContext)
                    WebSessionEvent.SessionEventType.CLEANUP_SESSION, WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION -> {
                        cleanUpCurrentWebSession(context, userContext, event.patientContext, event.encounterContext, false)
                    }
                    WebSessionEvent.SessionEventType.KEEP_ALIVE -> keepAlivePing(context, userContext, event.patientContext, event.encounterContext)
                    WebSessionEvent.SessionEventType.SET_UP_LOGOUT -> setUpLogout(userContext, event.patientContext, event.encounterContext)
                    WebSessionEvent.SessionEventType.SYNCHRONIZE_SESSION_CONTEXT -> updateCurrentSessionInternal(context, userContext, event.patientContext, event.encounterContext)
                    WebSessionEvent.SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT -> updateCurrentSessionEncounterInternal(context, userContext, event.patientContext, event.encounterContext)
                    else -> false
                }
            } ?: false
        }
    }

    private suspend fun setUpLogout(userContext: UserContext?, patientContext: PatientContext?, encounterContext: EncounterContext?): Boolean {
        // don't try this if we can't
        val isReady = getApplicationAPI()?.isFullyAuthenticated == true
        if (!isReady || sessionState.suspended || sessionState.sessionUrl != null) return false

        // build parameters
        val webArgs = MyChartWebArgs(userContext, patientContext, encounterContext, WebSessionMode.LOGOUT.mode, null)

        // execute the web service and parse the body
        val redirectUrl = WebSessionWebServiceAPI.fetchMyChartUrl(webArgs)?.redirectUrl ?: return false
        // Stored as the override URL for the next logout, so cleanUpCurrentWebSession loads it
        // without another service call.
        sessionState.sessionUrl = redirectUrl

        return true
    }

    /**
     * @suppress Should only be used internally.
     */
    @JvmStatic
    fun getSessionState() = sessionState

    /**
     * Notifies that session has switched.
     *
     * @param context             the context
     * @param userContext         the user context
     * @param patientContext      the patient context
     * @param encounterContext    the encounter context
     */
    @JvmStatic
    fun notifySessionSwitch(context: Context, userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext? = null) {
        val event = WebSessionEvent.switchContext(userContext, patientContext, encounterContext)
        dispatchSessionEvent(context, event)
    }

    /**
     * Returns true if MyChart Web is enabled.
     */
    @JvmStatic
    fun isFeatureEnabled() = featureEnabled

    private suspend fun setupSessionForPatient(
        context: Context,
        newUserContext: UserContext,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        try {
            // fire the background web view
            val directUrl = !sessionState.loginRedirect

            // clean if needed
            if (!directUrl) clearCurrentSessionState(context)

            val resultMode = if (directUrl) WebSessionMode.PROXY_SWITCH else WebSessionMode.INIT_MODE

            // Network, HTTP and not-ready failures become false here. Any other exception,
            // including a timeout, goes to the outer catch.
            val webViewResult = try {
                fireBackgroundWebView(context, newUserContext, newPatientContext, newEncounterContext, resultMode, directUrl)
            } catch (ex: InconclusiveRequestException) {
                false
            } catch (ex: UnattemptedRequestException) {
                false
            }

            return if (webViewResult) {
                // resolution complete
                updateCurrentSessionInternal(context, newUserContext, newPatientContext, newEncounterContext)
            } else {
                // resolution failed
                if (newPatientContext?.patient?.accountIdType == IAuthenticationComponentAPI.IDType.REL_ID) {

                    // try and get the auth feature info
                    getAuthenticationAPI()?.getFullFeatureAccessInformation(context) { }
                }

                // fail the result
                clearCurrentSessionState(context)

                false
            }
        } catch (ex: Exception) {
            // The coroutine may already be cancelled here. NonCancellable lets the clearing
            // suspend anyway, and the function then returns false.
            withContext(NonCancellable) {
                // clear the session state after a failure
                clearCurrentSessionState(context)
            }
        }

        return false
    }

    /**
     * Notifies that the current web session should be cleaned up.
     *
     * @param context   the context
     */
    @JvmStatic
    fun notifyActiveSession(context: Context) {
        // With a session this queues a cleanup. Without one it queues only a context clear.
        getSessionContext()?.run {
            dispatchSessionEvent(context, WebSessionEvent.cleanupSession(user, patient, encounter))
        } ?: dispatchSessionEvent(context, WebSessionEvent.clearSessionContext())
    }

    private fun scheduleSessionTimeout(context: Context) {
        // stop the timeout handler
        cancelSessionTimeout()

        // get application context if an activity was given
        val appContext = (context as? Activity)?.applicationContext ?: context

        // create the reference
        sessionState.contextRef = WeakReference(appContext)

        // start the timeout handler
        sessionState.handler.postDelayed(sessionState.timeoutRunnable, pingIntervalMillis)
    }

    private fun cancelSessionTimeout() {
        sessionState.handler.removeCallbacks(sessionState.timeoutRunnable)
    }

    /**
     * @suppress Should only be used internally.
     */
    @JvmStatic
    fun isHeadlessAuthSession() = getAuthenticationAPI()?.isCurrentSessionHeadlessAuth() == true

    /**
     * Notifies that the keep alive ping should execute.
     *
     * @param context   the context
     */
    @JvmStatic
    fun notifyKeepAlive(context: Context, userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?) {
        dispatchSessionEvent(context, WebSessionEvent.keepAlive(userContext, patientContext, encounterContext))
    }

    /**
     * Updates the current session's encounter.
     *
     * @param context   the context
     * @param patientContext    the patient context
     */
    @JvmStatic
    fun updateCurrentSessionEncounter(context: Context, userContext: UserContext?, patientContext: PatientContext?, encounterContext: EncounterContext?) {
        // notify state
        if (userContext == null) { launchCoroutine { clearCurrentSessionState(context) }; return }

        dispatchSessionEvent(context, WebSessionEvent.synchronizeEncounterContext(userContext, patientContext, encounterContext))
    }

    /**
     * Stores the given contexts as the current session's, as a page loaded in them has shown.
     */
    @JvmStatic
    fun updateSessionContext(context: Context, userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?) {
        dispatchSessionEvent(context, WebSessionEvent.synchronizeSessionContext(userContext, patientContext, encounterContext))
    }

    private suspend fun updateCurrentSessionEncounterInternal(
        context: Context,
        newUserContext: UserContext,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?
    ): Boolean {
        val currentSessionContext = getSessionContext()

        // if the user or the patient doesn't match, clean up
        if (!newUserContext.isSameUser(currentSessionContext?.user) || newPatientContext?.isSamePatient(currentSessionContext?.patient) != true) {
            clearCurrentSessionState(context)
            return false
        }

        return updateCurrentSessionInternal(context, newUserContext, newPatientContext, newEncounterContext, false)
    }

    private suspend fun updateCurrentSessionInternal(
        context: Context,
        newUserContext: UserContext,
        newPatientContext: PatientContext?,
        newEncounterContext: EncounterContext?,
        allowImmediateEncounter: Boolean = true
    ): Boolean {

        // When no encounter is given explicitly, the patient or user context itself is used if it
        // is also an EncounterContext.
        val immediateEncounterContext = when {
            newEncounterContext != null -> newEncounterContext
            newPatientContext is EncounterContext -> newPatientContext
            newUserContext is EncounterContext -> newUserContext
            else -> null
        }

        // For encounter synchronization only the explicit encounter counts, so a null encounter
        // clears the one held by the session.
        val encounterContext = if (allowImmediateEncounter) immediateEncounterContext else newEncounterContext

        // determine if there is a change or not between the old and new sessions
        val hasChange = if (allowImmediateEncounter && encounterContext == null)
            // With no encounter at all, only user and patient are compared, so an existing
            // encounter alone does not force a new session.
            isSessionChangeNeeded(newUserContext, newPatientContext)
        else
            isEncounterChangeNeeded(newUserContext, newPatientContext, encounterContext)

        // don't reestablish the same session
        if (!hasChange) {
            return true
        }

        // clear the cache
        WebSessionMode.clearCachedDirectUrls()

        // create the new session
        sessionState.sessionContext = SessionContext(newUserContext, newPatientContext, encounterContext)
        // sessionUrl must be null before setUpLogout, which returns early when a logout URL is
        // already stored.
        sessionState.sessionUrl = null

        // set up logout
        setUpLogout(newUserContext, newPatientContext, encounterContext)

        // schedule the handler to ping the server to keep the server session alive
        scheduleSessionTimeout(context)

        return true
    }

    /**
     * Registers a listener to the event queue to listen for session events. It's recommended
     * to keep the strong reference flag limited to activities that will restart in response to a
     * queue complete event, in order to avoid memory leaks.
     *
     * @param keepStrongReference true if the listener should keep a strong reference
     * @param listener            the listener
     */
    @JvmStatic
    @JvmOverloads fun registerSessionListener(keepStrongReference: Boolean = false, listener: IWebSessionEventListener) {
        return sessionState.eventQueue.addQueueCompleteListener(listener, keepStrongReference)
    }

    /**
     * @suppress Should only be used internally.
     */
    @JvmStatic
    fun handleNavigationUrl(url: Uri?) {
        if (url != null && isHeadlessAuthSession()) {
            when (MyChartWebViewClient.classify(url.toString(), null)) {
                // Only in headless sessions: a login redirect seen in a background load makes the
                // next setup go through login again.
                MyChartWebViewClient.Destination.LoginRedirect, MyChartWebViewClient.Destination.LoginRedirectAbandonCurrent -> sessionState.loginRedirect = true
                else -> {
                    // leave it alone
                }
            }
        }
    }

    /**
     * Returns true if the current session can be refreshed for the given contexts.
     *
     * @param isExternal true if the request is external, which never refreshes the session
     */
    @JvmStatic
    fun shouldRefreshSession(userContext: UserContext, patientContext: PatientContext?, encounterContext: EncounterContext?, isExternal: Boolean): Boolean {
        // determine if there is a change or not between the old and new sessions
        val hasChange = if (encounterContext == null && (patientContext as? EncounterContext) == null && (userContext as? EncounterContext) == null)
            // Uses the same encounter fallback as updateCurrentSessionInternal, so both agree on
            // what counts as a change.
            isSessionChangeNeeded(userContext, patientContext)
        else
            isEncounterChangeNeeded(userContext, patientContext, encounterContext ?: (patientContext as? EncounterContext) ?: (userContext as? EncounterContext))

        return !isExternal && isDirectUrlAvailable(userContext) && hasActiveSession() && !hasChange
    }

    private suspend fun cleanUpCurrentWebSession(
        context: Context,
        userContext: UserContext?,
        patientContext: PatientContext?,
        encounterContext: EncounterContext?,
        skipCommunityLogout: Boolean
    ): Boolean {
        // don't try this if we can't
        if (isHeadlessAuthSession()) {
            return clearCurrentSessionState(context)
        }

        var success = false
        try {
            // cancel timeout
            cancelSessionTimeout()

            // pass the skip flag to the logout request if requested
            val urlParams = if (skipCommunityLogout) listOf(Parameter("skipCommunityLogout", "1")) else emptyList()

            // fire the background web view
            success = fireBackgroundWebView(context, userContext, patientContext, encounterContext, WebSessionMode.LOGOUT, true, sessionState.sessionUrl, urlParams)
        } catch (ex: Exception) {
            // no need to log here, we're already cleaning the session
            success = false
        } finally {
            // now do the clearing because we've done our best to log out, so we don't want to mess it up
            clearCurrentSessionState(context)
        }

        return success
    }

    /**
     * Notifies that the current session should be logged out.
     *
     * @param context         the context
     * @param isLogoutOfApp   true if the user is logging out of the app
     */
    @JvmStatic
    fun notifyLogout(context: Context, isLogoutOfApp: Boolean) {
        // get the current context
        val currentSessionContext = getSessionContext()

        // no session? reset the event flag if logging out of the app
        if (currentSessionContext == null) {
            if (isLogoutOfApp) {
                sessionState.eventsEnabled = false
            }
            return
        }

        // generate the logout event
        val event = if (isLogoutOfApp)
            WebSessionEvent.logoutCleanupSession(currentSessionContext.user, currentSessionContext.patient, currentSessionContext.encounter)
        else
            WebSessionEvent.cleanupSession(currentSessionContext.user, currentSessionContext.patient, currentSessionContext.encounter)

        dispatchSessionEvent(context, event)
    }

    private suspend fun clearCookiesForDomain(url: String?) {
        val domain = WebUtil.getDomain(url)
        if (domain != null) {
            // try and clear the device cookies for the domain
            getMyChartRefAPI()?.clearCookies(domain, true)
        } else {
            // fallback to blanket cookie removal to be fairly safe
            suspendCoroutine {
                val cm = CookieManager.getInstance()
                cm.removeAllCookies(cookieRemovalCallback(it))
            }
        }
    }

    internal suspend fun clearCurrentSessionState(context: Context): Boolean {
        // clear context
        sessionState.sessionContext = null

        // always login redirect after a session ends
        sessionState.loginRedirect = true

        // clear all cookies
        clearCookiesForDomain(sessionState.sessionUrl)
        sessionState.sessionUrl = null

        // cancel any pending ping
        cancelSessionTimeout()

        // clear url cache
        WebSessionMode.clearCachedDirectUrls()

        return true
    }

    /**
     * Waits until the session event queue signals that it is complete.
     */
    suspend fun awaitWebSessionReady(): Boolean =
        // convert from callback to coroutine
        suspendCoroutine {
            // wait for any event that signals the queue is complete
            registerSessionListener(true, SessionReadyListener(it))
        }

    internal fun createWebView(context: Context, resultMode: WebSessionMode, deferred: CompletableDeferred<Boolean>): WebView {
        // The application context keeps the WebView from holding an Activity.
        return WebView(context.applicationContext).also { webView ->
            // save the web view for cancellation
            sessionState.webView = webView

            // enable JS, controls and mixed content
            with (webView.settings) {
                javaScriptEnabled = true
                builtInZoomControls = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                // enable caching
                cacheMode = WebSettings.LOAD_DEFAULT
            }

            // set the client
            webView.webChromeClient = WebChromeClient()

            // set the client
            webView.webViewClient = WebSessionManagerWebViewClient(resultMode, deferred)
        }
    }

    private suspend fun keepAlivePing(context: Context, userContext: UserContext?, patientContext: PatientContext?, encounterContext: EncounterContext?): Boolean {
        // do nothing if there's no session
        if (!hasActiveSession()) return false

        // don't ping when we don't want to
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Device light idle mode can only be queried from API 33. In either idle mode the network
        // is skipped and the ping is rescheduled.
        if (powerManager.isDeviceIdleMode || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && powerManager.isDeviceLightIdleMode)) {
            // schedule for later
            scheduleSessionTimeout(context)
            return true
        }

        try {
            // on a .NET-only server, only the first ping runs
            val dotNetOnly = getApplicationAPI()?.isDotNetOnlyServer == true
            val pingResult = fireBackgroundWebView(context, userContext, patientContext, encounterContext, WebSessionMode.KEEP_ALIVE, true)

            // enforce that both pings run, even if the first fails somehow
            val aspResult = dotNetOnly || fireBackgroundWebView(context, userContext, patientContext, encounterContext, WebSessionMode.KEEP_ALIVE_ASP, true)

            // reschedule the ping if both succeed
            return if (pingResult && aspResult) {
                scheduleSessionTimeout(context)
                true
            } else {
                // if we're not cancelled, clear the session
                if (currentCoroutineContext().isActive) clearCurrentSessionState(context)
                false
            }
        } catch (ex: Exception) {
            // schedule timeout if we're not cancelled
            if (currentCoroutineContext().isActive) scheduleSessionTimeout(context)
        }

        return false
    }

    private class InconclusiveRequestException(message: String) : Exception(message)

    private class TimeoutException : Exception("Web session timed out")

    private class UnattemptedRequestException(message: String) : Exception(message)

    /**
     * Represents a set of context information about a web session.
     *
     * @property user The user context
     * @property patient The current patient in context
     * @property encounter The current encounter in context
     */
    class SessionContext(val user: UserContext, val patient: PatientContext?, val encounter: EncounterContext?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SessionContext) return false

            // Compares with equals, not the isSameUser, isSamePatient or isSameEncounter checks
            // used to detect session changes.
            if (user != other.user) return false
            if (patient != other.patient) return false
            if (encounter != other.encounter) return false

            return true
        }

        override fun hashCode(): Int {
            var result = user.hashCode()
            result = 31 * result + (patient?.hashCode() ?: 0)
            result = 31 * result + (encounter?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String = "SessionContext(user=${user}, patient=${patient}, encounter=${encounter})"
    }

    /**
     * @suppress Should only be used internally.
     */
    class WebSessionEventQueue {
        private val pendingEvents = LinkedList<WebSessionEvent>()
        private val completeListeners = mutableListOf<WeakReference<IWebSessionEventListener>>()
        private val strongListeners = mutableListOf<IWebSessionEventListener>()
        private var job: Job? = null
        private val mutex = Mutex()

        /**
         * The current Job is used as the mutex owner, so holdsLock can tell whether this
         * particular coroutine holds the lock.
         */
        private suspend fun lockOwner() = currentCoroutineContext().job

        /**
         * Every method that touches pendingEvents, the listener lists or job must run inside
         * synchronizedCoroutineContext or another withLock(lockOwner()). Otherwise the call logs
         * and does nothing.
         */
        private suspend fun assertLockHeld(): Boolean {
            if (!mutex.holdsLock(lockOwner())) {
                // a state mutator was called without holding the lock
                Log.e("MyChart WebSessionManager", "Illegal state mutation while unlocked")
                return false
            }
            return true
        }

        private fun synchronizedCoroutineContext(block: suspend CoroutineScope.() -> Unit) {

            launchCoroutine {
                mutex.withLock(lockOwner()) {
                    block()
                }
            }
        }

        fun addEvent(context: Context, event: WebSessionEvent) {
            synchronizedCoroutineContext { addEventAsync(context, event) }
        }

        private suspend fun addEventAsync(context: Context, event: WebSessionEvent) {
            if (!assertLockHeld()) { return }

            pendingEvents.addLast(event)

            // if we got a switch context or logout event,
            // keep the first one in the queue, then cancel the pending queue and run from there
            if (event.eventType == WebSessionEvent.SessionEventType.SWITCH_CONTEXT || event.eventType == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION) {
                pendingEvents.keepFirstElementOnly()

                if (cancelIfRunning()) {
                    startFirstPending(context)
                    return
                }
            }

            // if we're already running, just return
            if (job != null) return

            // kick off the queue
            startFirstPending(context)
        }

        private suspend fun startFirstPending(context: Context) {
            val event = pendingEvents.removeFirstOrNull() ?: return

            beginRunningQueueEvents(context, event)
        }

        fun addQueueCompleteListener(listener: IWebSessionEventListener, keepStrongReference: Boolean) {
            synchronizedCoroutineContext { addQueueCompleteListenerAsync(listener, keepStrongReference) }
        }

        private suspend fun addQueueCompleteListenerAsync(listener: IWebSessionEventListener, keepStrongReference: Boolean) {
            if (!assertLockHeld()) { return }

            // if the queue isn't running, notify the listener right away
            val sessionState = getSessionState()
            // The queue counts as busy while eventsEnabled is set or the job is active. In that
            // case the listener is stored until notifyQueueComplete.
            val queueRunningGracefully = sessionState.eventsEnabled || job?.isActive == true

            if (!queueRunningGracefully) {
                withContext(Dispatchers.Main) {
                    // notify now
                    val result = job == null && getSessionContext() != null
                    listener.onQueueComplete(result)
                }
                return
            }

            if (keepStrongReference) {
                strongListeners.add(listener)
            } else {
                completeListeners.add(WeakReference(listener))
            }
        }

        private suspend fun beginRunningQueueEvents(context: Context, currentEvent: WebSessionEvent) {
            if (!assertLockHeld()) { return }

            // perform the event taken from the queue
            job = launchCoroutine {
                val result = startNextEvent(context, this, currentEvent)

                // if there are nothing more pending, this is the last piece in the queue, so clean up
                mutex.withLock(lockOwner()) {
                    if (pendingEvents.isEmpty()) {
                        notifyQueueComplete(result)
                    }
                }
            }
        }

        /**
         * Cancels the running queue job and waits for it to finish, returning false when no active
         * job exists. The mutex is taken only if this coroutine does not already own it, because a
         * kotlinx Mutex is not reentrant: locking again with the same owner throws
         * IllegalStateException. addEventAsync calls this while already holding the lock.
         */
        suspend fun cancelIfRunning(): Boolean {
            val owner = lockOwner()

            // only take the lock if this coroutine doesn't already hold it
            var lock: Mutex? = if (mutex.holdsLock(owner)) null else mutex
            try {
                lock?.lock(owner)

                val currentJob = job
                if (currentJob == null || !currentJob.isActive) return false

                job?.cancel()
                // Release the lock before joining. The cancelled job takes this same mutex in
                // startNextEvent and after it finishes, so joining while still holding a lock
                // taken here would leave both sides waiting.
                lock?.unlock()
                // Null the local so the finally block does not unlock a second time.
                lock = null

                // wait for the cancelled job to finish
                job?.join()
                job = null
                return true
            } finally {
                lock?.unlock()
            }
        }

        private suspend fun startNextEvent(context: Context, scope: CoroutineScope, currentEvent: WebSessionEvent): Boolean {
            val result = handleSessionEvent(context, currentEvent)

            // Once the queue job is cancelled, the result is discarded and no further events are
            // dequeued.
            if (!scope.isActive) return false // canceled, bail

            // unilaterally complete listeners after the queue completes
            val nextEvent = mutex.withLock(lockOwner()) {
                pendingEvents.removeFirstOrNull()
            }

            // if there are no more events, return immediately
            if (nextEvent == null) return result
            // A false result ends the chain. The event just dequeued is not run.
            if (!result) return false
            return startNextEvent(context, scope, nextEvent)
        }

        /**
         * Listeners are one-shot: clearQueue drops them right after they are notified, so each
         * registration fires at most once.
         */
        private suspend fun notifyQueueComplete(result: Boolean) {
            if (!assertLockHeld()) { return }

            completeListeners.forEach { it.get()?.run { onQueueComplete(result) } }
            strongListeners.forEach { it.onQueueComplete(result) }

            clearQueue()
        }

        private suspend fun clearQueue() {
            if (!assertLockHeld()) { return }

            pendingEvents.clear()
            strongListeners.clear()
            completeListeners.clear()
            job?.cancel()
            job = null
        }
    }

    /**
     * @suppress Should only be used internally.
     */
    class WebSessionManagerState {
        val handler = Handler(Looper.getMainLooper())
        var contextRef: WeakReference<Context>? = null
        var suspended = false
        var sessionContext: SessionContext? = null
        var webView: WebView? = null
        val eventQueue = WebSessionEventQueue()
        var sessionUrl: String? = null
        var eventsEnabled = true
        var loginRedirect = true

        val timeoutRunnable = Runnable {
            // If the stored context has been collected, the tick does nothing.
            val context = contextRef?.get() ?: return@Runnable
            val session = sessionContext ?: return@Runnable
            if (session.user.user?.isTimeout == false && hasActiveSession()) {
                // Goes straight to the queue, skipping the filters in dispatchSessionEvent. It
                // fires only while the user has not timed out and a session exists.
                return@Runnable eventQueue.addEvent(context, WebSessionEvent.keepAlive(session.user, session.patient, session.encounter))
            }
        }
    }

    /**
     * @suppress Should only be used internally.
     */
    class WebSessionUrlRequest(val url: String, val postData: ByteArray? = null, val headers: Map<String, String> = HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields())

    /**
     * @suppress Should only be used internally.
     */
    @Suppress("DEPRECATION")
    private class WebSessionManagerWebViewClient(private val mode: WebSessionMode, private val callback: CompletableDeferred<Boolean>) : WebViewClient() {
        private val handler = Handler(Looper.getMainLooper())
        /**
         * The timeout is restarted on every page start, page finish and network request, so it
         * limits idle time between WebView steps rather than the total load time. Prelogin pages
         * get 5000 ms, everything else 3000 ms.
         */
        private val timeoutMillis = if (mode == WebSessionMode.PRELOGIN_MOBILE_PASSTHROUGH) 5000L else 3000L
        private var lastUrl: String? = null

        private fun startTimeout() {
            handler.removeCallbacks(timeoutRunnable)
            handler.postDelayed(timeoutRunnable, timeoutMillis)
        }

        /**
         * TimeoutException is not one of the exceptions setupSessionForPatient maps to false. It
         * reaches the outer catch there, which clears the session state.
         */
        private fun onTimeout() { callback.completeExceptionally(TimeoutException()) }

        private val timeoutRunnable = Runnable { onTimeout() }

        /**
         * CompletableDeferred keeps only its first completion, so whichever of success, failure or
         * timeout comes first decides the result.
         */
        private fun complete(success: Boolean) { handler.removeCallbacks(timeoutRunnable); callback.complete(success) }

        private fun fail(e: Exception) { handler.removeCallbacks(timeoutRunnable); callback.completeExceptionally(e) }

        init {
            startTimeout()
        }

        fun cancelTimeout() {
            handler.removeCallbacks(timeoutRunnable)
        }

        private fun Uri.hasPathSegment(value: String): Boolean { return lastPathSegment.equals(value, true) }

        private fun String?.isSuccessContent(): Boolean {
            // evaluateJavascript hands back a JSON-encoded string, so a body consisting of just 0
            // arrives with quotes. Any other body, including null, counts as success.
            return this?.trim() != "\"0\""
        }

        private fun checkBody(result: String?) { complete(result.isSuccessContent()) }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            startTimeout()
            lastUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            val uri = Uri.parse(url)
            if (uri == null) {
                complete(false)
                view?.destroy()
            }

            startTimeout()
            // Pages whose last segment is in ignorePathSegments are intermediate steps. The client
            // keeps waiting, with the timeout just restarted.
            if (mode.ignorePathSegments.any { uri.hasPathSegment(it) }) return

            // Success needs a last path segment listed for this mode and no mode=error query
            // parameter. The segment match ignores case.
            val validSeg = !uri.getQueryParameter("mode").equals("error", true) && mode.lastPathSegments.any { uri.hasPathSegment(it) }

            // Headless keep-alive pings also inspect the page body, because reaching the expected
            // page alone is not treated as proof of success.
            if (validSeg && mode.isKeepAlive() && isHeadlessAuthSession() && view != null) {
                view.evaluateJavascript("document.body.innerHTML") { checkBody(it) }
            } else {
                complete(validSeg)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)

            // Errors count only for the main URL from the last onPageStarted. Failures of
            // subresources are ignored.
            if ((request?.url).toString() == lastUrl) {
                fail(InconclusiveRequestException("WebView net error: ${error?.description}"))
            }
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)

            if ((request?.url).toString() == lastUrl) {
                // check for HTTP error status codes
                val code = errorResponse?.statusCode ?: return
                // Status codes below 400, such as redirects, do not fail the request.
                if (code >= 400) {
                    fail(InconclusiveRequestException("WebView HTTP ${code}"))
                }
            }
        }

        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            // handle favicon separately
            if ((request?.url).toString().endsWith("/favicon.ico", true)) {
                return WebResourceResponse("image/png", null, ByteArrayInputStream(ByteArray(0)))
            }

            // Responses served from the deep cache skip the timeout restart and navigation
            // tracking. This is disabled offline so stale pages cannot stand in for a live session
            // check.
            val response = WebViewDeepCache.interceptRequest(request, loadAndCacheLater = false)
            if (response != null) return response

            startTimeout()
            handleNavigationUrl(request?.url)
            return super.shouldInterceptRequest(view, request)
        }
    }

    private fun cookieRemovalCallback(continuation: Continuation<Unit>) = ValueCallback<Boolean> {
        continuation.resume(Unit)
    }

    /**
     * Resuming a continuation twice throws. This relies on listeners being notified once and then
     * cleared. A strong reference is used so the listener cannot be collected before the queue
     * completes, which would leave the caller suspended.
     */
    private fun readyListener(continuation: Continuation<Unit>) = IWebSessionEventListener { continuation.resume(Unit) }
}
