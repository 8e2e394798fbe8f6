/*
 * Registers, sends and unregisters broadcasts that stay inside this app. Receivers are registered
 * as not exported, and sent intents are limited to the app's own package. When the application
 * component reports a debug build, each receiver is wrapped in a logging receiver. The wrapper is
 * stored in receiverMap, keyed by the original receiver. Callers keep and pass only the original
 * receiver, and unregisterReceiver uses the map to find and unregister its wrapper.
 */
package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.utilities.tooltips.logging.RealtimeEventLog

/**
 * A manager class to handle [BroadcastReceiver]s.
 */
object BroadcastManager {
    // Maps registered receivers to the debug receivers wrapping them
    private val receiverMap: MutableMap<BroadcastReceiver, BroadcastReceiver> by lazy { createReceiverMap() }

    /**
     * see [registerReceiverForAction]
     */
    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter): Intent? =
        ContextCompat.registerReceiver(
            context,
            if (isDebugEnabled()) getOrCreateDebugReceiver(receiver) else receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

    /**
     * Called once, through the lazy delegate, on the first access to receiverMap.
     */
    private fun createReceiverMap() = mutableMapOf<BroadcastReceiver, BroadcastReceiver>()

    /**
     * Reached only from debug wrappers. It writes the same text to Logcat and to RealtimeEventLog.
     */
    private fun logReceived(broadcastReceiver: BroadcastReceiver, intent: Intent) {
        val action = getBroadcastAction(intent)
        val message = """
                RECEIVED broadcast
                    RECEIVER: $broadcastReceiver
                    INTENT: $intent
                    ACTION: $action
            """.trimIndent()
        Log.i("MyChartBroadcastManager", message)
        RealtimeEventLog.log(RealtimeEventLog.Level.INFO, message)
    }

    /**
     * Called by sendBroadcast only in debug builds, after the broadcast has already been sent.
     */
    private fun logSent(intent: Intent) {
        val action = getBroadcastAction(intent)
        val message = """
                SENT broadcast
                    INTENT: $intent
                    ACTION: $action
            """.trimIndent()
        Log.i("MyChartBroadcastManager", message)
        RealtimeEventLog.log(RealtimeEventLog.Level.INFO, message)
    }

    /**
     * Registers [receiver] for broadcasts with the given [action].
     */
    @JvmStatic
    fun registerReceiverForAction(
        context: Context,
        receiver: BroadcastReceiver,
        action: String) :Intent? {

        // Builds a filter for the single action and goes through registerReceiver, so debug
        // wrapping also applies here.
        return registerReceiver(
            context,
            receiver,
            intentFilterForAction(action)
        )
    }

    /**
     * Debug logging follows isDebugBuild() of the application component. It is false when
     * that component is not registered.
     */
    private fun isDebugEnabled(): Boolean =
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.isDebugBuild() == true

    /**
     * Synchronized on the BroadcastManager object; every use of receiverMap in this file goes
     * through this getter.
     */
    @Synchronized
    @JvmName("getSynchronizedReceiverMap")
    private fun getReceiverMap(): MutableMap<BroadcastReceiver, BroadcastReceiver> {
        return receiverMap
    }

    // A debug receiver logs each received broadcast before passing it on to the wrapped receiver
    private fun getOrCreateDebugReceiver(broadcastReceiver: BroadcastReceiver): BroadcastReceiver =
        getReceiverMap()[broadcastReceiver] ?: object : BroadcastReceiver() {
            // Passes the same context and intent on to the wrapped receiver after logging.
            // Registering one receiver twice reuses the wrapper already in the map.
            override fun onReceive(context: Context?, intent: Intent) {
                logReceived(broadcastReceiver, intent)
                broadcastReceiver.onReceive(context, intent)
            }
        }.also { wrapper ->
            getReceiverMap()[broadcastReceiver] = wrapper
        }

    /**
     * For example, if R was registered in debug, the map holds R→W. Unwrapping R then removes that
     * entry and returns W, so W is what gets unregistered. Without an entry, the argument is
     * returned unchanged, including null.
     */
    private fun unwrapReceiver(broadcastReceiver: BroadcastReceiver?): BroadcastReceiver? {
        return getReceiverMap()[broadcastReceiver]?.also {
            getReceiverMap().remove(broadcastReceiver)
        } ?: broadcastReceiver
    }

    @JvmStatic
    fun sendBroadcast(context: Context, intent: Intent) {
        // Makes the intent explicit to this app's package, matching the not-exported registration.
        intent.setPackage(context.applicationContext.packageName)
        context.sendBroadcast(intent)
        if (isDebugEnabled()) {
            logSent(intent)
        }
    }

    @JvmStatic
    fun sendBroadcastAction(context: Context, action: String) {
        // The intent carries only the action, with no extras or data.
        sendBroadcast(context, Intent(action))
    }

    @JvmStatic
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver?) {
        // A null receiver unwraps to null, so nothing is unregistered and nothing is logged.
        unwrapReceiver(receiver)?.runCatching {
            context.unregisterReceiver(this)
        }?.onFailure { throwable ->
            if (throwable !is IllegalArgumentException) {
                throw throwable
            }
            // An error here likely indicates that a receiver was not unregistered.
            // Log the stack trace, and exception information to assist in debugging and continue.
            val stackTrace = Log.getStackTraceString(throwable)
            val message = "Caught exception while unregistering $receiver:\n$stackTrace"
            Log.e("MyChartBroadcastManager", message)

            // After logging, debug builds still rethrow so the failure is visible; other builds
            // continue.
            if (isDebugEnabled()) throw throwable
        }
    }
}
