/*
 * Coordinates logout in stages: logout() records the context, clear flag and callbacks, then
 * starts at once under a listener's custom UI or launches LogoutActivity and waits for its launch
 * broadcast. startLogout runs the SSO logout, whose completion calls beginWebSessionLogout, which
 * notifies the web session, registers a session listener and posts a 10-second timeout on the main
 * thread. The web-session event goes through finishSessionLogout and the timeout through
 * completeLogoutWithResult, and both end in finishLogout, which dismisses the UI and runs then
 * clears the callbacks. The companion holds process-wide state: the force-logout flag, the server
 * logout request and the session reset.
 */
package epic.mychart.android.library.general

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2018
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager
import com.brivitra.patientengagement.authentication.login.utilities.SsoSessionManager
import com.brivitra.patientengagement.core.mychartweb.IWebSessionEventListener
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.getBroadcastAction
import com.brivitra.patientengagement.homepage.audit.HomePageMenuAuditEventUtils
import epic.mychart.android.library.api.classes.WPAPIAuthentication
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLogoutListener
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.logout.LogoutRequest
import epic.mychart.android.library.timer.SessionTimer
import epic.mychart.android.library.utilities.AuditLogger
import epic.mychart.android.library.utilities.CustomAsyncTask
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.XmlWritable
import java.util.ArrayList
import java.util.Date

/**
 * Centralized manager for handling logout requests.
 */
class LogoutManager {

    private var clearSession = false
    private var context: Context? = null
    private var logoutListener: IWPOnLogoutListener? = null
    /**
     * Set only by the timeout path, after which finishSessionLogout ignores a late web-session
     * event, and nothing here sets it back to false.
     */
    private var logoutStarted = false

    /**
     * Callbacks run in the order they were added, once per finishLogout, and the list is then
     * emptied.
     */
    private val logoutCallbacks = ArrayList<Runnable>()

    /**
     * Used only on the default UI path: it starts the logout when LogoutActivity reports its
     * launch, then unregisters itself so a later broadcast cannot start a second one.
     */
    private val logoutActivityLaunchedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
           val intentFilter = getBroadcastAction(intent)
            if (intentFilter == "epic.mychart.android.library.broadcast.LogoutActivity#ACTION_LOGOUT_ACTIVITY_LAUNCHED") {
                startLogout()
                BroadcastManager.unregisterReceiver(context, this)
            }
        }
    }

    companion object {

        /**
         * Timeouts are posted with logoutToken, so cancelPendingLogout removes only these
         * runnables from the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private val logoutToken = Any()
        /**
         * While true, completeLogoutWithResult treats the result as a failure, and startLogout
         * clears it before the web logout begins.
         */
        private var forceLogout: Boolean = false

        fun setForceLogout(forceLogout: Boolean) {
            this.forceLogout = forceLogout
        }

        /**
         * Logs out of MyChart if usable authentication objects are available.
         */
        fun logoutIfAvailable() {
            WPUser.getCurrentUser()?.let { user ->
                if (user.isFullyAuthenticated() && SessionTimer.isSessionActive()) {
                    // The server logout is sent only for a fully authenticated user with an active
                    // session and the LOGOUT feature available; without it the session ends here.
                    if (WPUser.isFeatureAvailable(EpicServicesAvailable2018.LOGOUT)) {
                        sendLogoutRequest()
                    } else {
                        resetSession()
                    }
                }
            }
        }

        private fun sendLogoutRequest() {
            // The web session is suspended and the menu audit logs are flushed before the server
            // request is built.
            WebSessionManager.suspendSession()
            HomePageMenuAuditEventUtils.flushMenuAuditLogs()

            val task = CustomAsyncTask(LogoutTaskCallback())
            task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service)

            val time = DateUtil.formatDateWithType(null, Date(), DateUtil.DateFormatType.SERVER)
            val req = LogoutRequest(time)

            // The ticket check is skipped for the logout request, and resetSession sets it back to
            // false when the request completes or fails.
            CustomAsyncTask.skipTicketCheck = true
            // Any exception thrown while posting is caught and discarded.
            runCatching {
                task.postBackground("Logout", req.toXml())
            }
        }

        /**
         * Clears the context provider, the ticket-check skip, the current user and the session
         * timer, in that order.
         */
        private fun resetSession() {
            ContextProvider.getInstance().clear()
            CustomAsyncTask.skipTicketCheck = false
            WPUser.setCurrent(null)
            SessionTimer.reset()
        }

        private fun postLogoutTimeout(runnable: Runnable) {
            // Cancelling first keeps at most one logout timeout pending, and it fires after 10000
            // ms, which is 10 seconds.
            cancelPendingLogout()
            mainHandler.postDelayed(runnable, logoutToken, 10000)
        }

        private fun cancelPendingLogout() {
            mainHandler.removeCallbacksAndMessages(logoutToken)
        }

        /**
         * Success and error both end in resetSession, and the response text is not inspected.
         */
        private class LogoutTaskCallback : XmlWritable<Any?> {

            override fun onWebServiceComplete(response: Any?) {
                val result = response as String?
                onLogoutResult(result)
            }

            override fun onWebServiceError(error: MyChartError) {
                resetSession()
            }

            fun onLogoutResult(result: String?) {
                resetSession()
            }
        }
    }

    /**
     * The fields are overwritten on every call, and a non-null callback is queued for
     * finishLogout.
     */
    fun logout(context: Context, clearSession: Boolean, callback: Runnable?) {
        this.context = context
        this.clearSession = clearSession
        logoutListener = WPAPIAuthentication.getOnLogoutListener()
        if (callback != null) {
            logoutCallbacks.add(callback)
        }

        val listener = logoutListener
        if (listener?.shouldUseCustomUI() == true) {
            // A custom UI needs an Activity, and any other context makes require throw
            // IllegalArgumentException.
            require(context is Activity) {
                "Custom logout UI requires an Activity context, but received ${context.javaClass.simpleName}"
            }

            listener.onLogoutStarted(context)
            startLogout()
        } else {
            val filter = "epic.mychart.android.library.broadcast.LogoutActivity#ACTION_LOGOUT_ACTIVITY_LAUNCHED"
            BroadcastManager.registerReceiverForAction(
                context,
                logoutActivityLaunchedReceiver,
                filter
            )

            // On this path, startLogout runs only after the launch broadcast reaches the receiver
            // registered just above.
            context.startActivity(LogoutActivity.createIntent(context))

        }
    }

    fun addLogoutCallback(callback: Runnable) {
        logoutCallbacks.add(callback)
    }

    /**
     * Clears the audit logout state for the saved context, then drops the reference.
     */
    fun releaseContext() {
        AuditLogger.clearLogoutState(context, clearSession)
        context = null
    }

    /**
     * Dismisses whichever UI is in use: the custom listener, or LogoutActivity through a broadcast
     * carrying the success flag.
     */
    private fun finishLogout(success: Boolean) {
        AuditLogger.setLogoutPending(false)
        val listener = logoutListener
        if (listener?.shouldUseCustomUI() == true) {
            listener.canDismissUI()
        } else {
            context?.let {
                val dismiss = LogoutActivity.createFinishLogoutIntent(success)
                BroadcastManager.sendBroadcast(it, dismiss)
            }
        }

        if (!success) {
            // A failed logout also clears the audit logout state, using the stored clearSession
            // flag.
            context?.let { AuditLogger.clearLogoutState(it, clearSession) }
        }
        cancelPendingLogout()
        logoutCallbacks.forEach { it.run() }
        logoutCallbacks.clear()
    }

    private fun startLogout() {
        // With no current user there is nothing to log out, so the logout finishes as a failure at
        // once.
        if (WPUser.getCurrentUser() == null) {
            finishLogout(false)
            return
        }

        // The external decision is made before the force flag is reset and before the SSO logout
        // runs.
        val externalLogout = shouldLogoutExternally()
        setForceLogout(false)
        SamlSessionManager.logOutOfSso(context, clearSession) {
            beginWebSessionLogout(externalLogout)
        }
    }

    private fun completeLogoutWithResult(success: Boolean) {
        logoutStarted = true
        // If forceLogout is true, success becomes false, so a true success with forceLogout set
        // ends as a failure.
        val logoutSuccess = success && !forceLogout
        finishLogout(logoutSuccess)
        AuditLogger.onLogoutTimeout(context, false)
        if (!logoutSuccess) {
            context = null
        }
    }

    private fun beginWebSessionLogout(externalLogout: Boolean) {
        AuditLogger.setWebLogoutStarted(true)

        postLogoutTimeout {
            // If the timeout fires, the result equals externalLogout, so an external logout counts
            // as successful and an internal one as failed.
            completeLogoutWithResult(externalLogout)
        }

        context?.let { WebSessionManager.notifyLogout(it, true) }
        WebSessionManager.registerSessionListener(
            true,
            createWebSessionListener(externalLogout)
        )
    }

    private fun createWebSessionListener(externalLogout: Boolean) =
        IWebSessionEventListener { finishSessionLogout(externalLogout) }

    /**
     * Returns true only when jump logout is external, its URL is non-blank, the SSO session is not
     * ephemeral and clearSession is false.
     */
    private fun shouldLogoutExternally(): Boolean {
        if (!SamlSessionManager.isJumpLogoutExternal()) {
            return false
        }

        val jumpLogoutUrl = SamlSessionManager.getJumpLogoutUrl()
        val hasJumpLogoutUrl = !jumpLogoutUrl.isNullOrBlank()
        if (!hasJumpLogoutUrl) {
            return false
        }

        if (SsoSessionManager.isSessionEphemeral) {
            return false
        }

        return !clearSession
    }

    private fun finishSessionLogout(externalLogout: Boolean) {
        // Skipped once the timeout path has completed, so finishLogout runs only once per logout.
        if (!logoutStarted) {
            if (!externalLogout) {
                // An internal logout also ends the server session here, through logoutIfAvailable.
                logoutIfAvailable()
            }
            finishLogout(externalLogout)
            AuditLogger.onWebLogoutComplete(context, true, false)
            if (!externalLogout) {
                // The context is kept after an external logout and cleared after an internal one.
                context = null
            }
        }
    }

}
