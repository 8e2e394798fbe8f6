package epic.mychart.android.library.trackmyhealth.supportclasses

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.general.DeepLink
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.trackmyhealth.fragments.TrackMyHealthWebViewFragment

// Manager that reloads the Track My Health web view when certain broadcasts are received and launches
// Health Connect onboarding from deep links.
class TrackMyHealthFragmentManager : MyChartWebViewFragmentManager() {
    override fun getBroadcastActionsToReceive(): List<String> {
        return listOf(
            "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED",
            "BACKGROUND_SYNC_SUCCEEDED"
        )
    }

    override fun onBroadcastReceived(fragment: MyChartWebViewFragment, action: String?) {
        // Without a current URI no broadcast reloads the page.
        val path = fragment.currentUri?.path ?: return
        when {
            // Path checks are case-insensitive substring matches, so any URL containing the
            // segment counts.
            action == "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED" -> {
                // Reload the connection details page when the app returns to the foreground.
                if (path.contains("app/track-my-health/connection-details", true)) {
                    fragment.reloadWebView()
                }
            }
            action == "BACKGROUND_SYNC_SUCCEEDED" -> {
                // Reload after a background sync, except on the add-readings page.
                if (!path.contains("app/track-my-health/add-readings", true)) {
                    fragment.reloadWebView()
                }
            }
        }
    }

    override fun onEpicHttpRequest(fragment: MyChartWebViewFragment, deepLink: IDeepLink, info: PEOrganizationInfo?) {
        // With no attached context the request is dropped entirely, including the default handling
        // in super.
        val context = fragment.context ?: return

        // If the deepLink is meant to launch the Health Connect onboarding flow, launch onboarding rather than letting
        // the deep link navigate to url within the current webview.
        if ((deepLink as? DeepLink)?.getFeatureType() == BaseFeatureType.HEALTH_CONNECT_ONBOARDING) {
            // This cast cannot fail, because the safe cast above already matched DeepLink.
            DeepLinkManager.executeDeepLinkInFragment(context, deepLink as DeepLink, 9791, fragment)
        }
        else {
            super.onEpicHttpRequest(fragment, deepLink, info)
        }
    }

    override fun onPageStarted(fragment: MyChartWebViewFragment, url: String) {
        super.onPageStarted(fragment, url)

        // This runs on every page start, after the default handling, and only for
        // TrackMyHealthWebViewFragment instances.
        if (BaseFeatureType.HEALTH_LINKS.isFeatureEnabled()) {
            (fragment as? TrackMyHealthWebViewFragment)?.linkAccounts()
        }
    }

    companion object {
        @JvmStatic
        fun getParameters(context: Context): List<Parameter> {
            // Both values are sent as strings, so the availability flag becomes "true" or "false".
            return mutableListOf(
                Parameter("devicePlatform", HealthConnectUtils.getSource(context).value.toString()),
                Parameter("healthConnectAvailable", HealthConnectUtils.isAvailable(context).toString())
            )
        }
    }
}
