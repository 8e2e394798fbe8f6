/*
 * Sets up app-wide startup hooks: onCreate initializes MyChartManager, installs the deep-link
 * listener, observes the process lifecycle and registers two activity lifecycle callbacks. The
 * foreground observer runs each time the process moves to the foreground: it clears a stored
 * background-sync failure flag and broadcasts an app-foregrounded intent. The startup callback
 * checks only the first activity created and then removes itself.
 */
package epic.mychart.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.brivitra.patientengagement.core.lifecycle.EmptyActivityLifecycleCallbacks
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.listeners.IWPDeepLinkActionListener
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.prelogin.SplashActivity
import epic.mychart.android.library.pushnotifications.NotificationActivity

/**
 * The Application class for MyChart.
 */
class MyChartApplication : Application() {

    private val foregroundObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            // Reset the background sync failure state.
            val map = LinkedOrganizationStorage.getMap()
            // A missing map or a clear flag skips the write, so storage is persisted only when the
            // flag actually changes.
            if (map != null && map.hasFailedBackgroundSyncOnce) {
                map.hasFailedBackgroundSyncOnce = false
                LinkedOrganizationStorage.storeMap()
            }
            // The intent is built from a plain action string, so receivers must filter on exactly
            // this action.
            BroadcastManager.sendBroadcast(
                applicationContext,
                Intent("com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED")
            )
        }
    }

    private val lifecycleCallbacks = MyChartApplicationLifecycleCallbacks()

    /**
     * The app's deep-link listener: a link about another person of the signed-in account (a push about a proxy
     * subject) switches to that person and opens; the app handles no link itself.
     */
    private val deepLinkActionListener = object : IWPDeepLinkActionListener {
        // Every link is allowed for every person, with no check of the link or person.
        override fun shouldExecuteDeepLink(deepLink: IWPDeepLink, person: IWPPerson): Boolean = true

        override fun onDeepLinkInvoked(deepLink: IWPDeepLink, person: IWPPerson?): Boolean = false
    }

    /**
     * Marks startup complete once an activity other than the splash or notification activity is created,
     * then unregisters itself.
     */
    private val startupCallbacks = object : EmptyActivityLifecycleCallbacks() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (!MyChartManager.isStartupComplete() && activity !is SplashActivity && activity !is NotificationActivity) {
                MyChartManager.markStartupComplete()
            }
            // Unregistering here, outside the if, means only the first created activity is
            // checked; if that is SplashActivity or NotificationActivity, this callback never
            // marks startup complete.
            unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Any Throwable from initialization is printed and swallowed, so the listener and
        // lifecycle registrations below still run.
        try {
            MyChartManager.initialize(this)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        DeepLinkManager.actionListener = deepLinkActionListener
        // ProcessLifecycleOwner calls onStart when the app's first activity starts, not once per
        // activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
        registerActivityLifecycleCallbacks(lifecycleCallbacks)
        registerActivityLifecycleCallbacks(startupCallbacks)
    }
}
