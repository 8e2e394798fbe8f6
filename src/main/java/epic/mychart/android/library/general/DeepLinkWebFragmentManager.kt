/*
 * Wraps a deep link in a web-view fragment manager and writes the link's URL into the manager's
 * argument bundle, so setArgs can rebuild the link from that bundle. Both launch-context checks
 * look up the link's feature with MyChartActivityIdentifier.findByFeature and compare the result
 * against one of two fixed lists.
 */
package epic.mychart.android.library.general

import android.os.Bundle
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

class DeepLinkWebFragmentManager(private var deepLink: DeepLink?): MyChartWebViewFragmentManager(), IRemoteOrganizationSupport {

    companion object {
        private const val deepLinkUrlKey = "KEY_DEEPLINK_URL"
    }

    private val unsupportedActivities = listOf(MyChartActivityIdentifier.ACCOUNT_DEACTIVATION, MyChartActivityIdentifier.DOCUMENT_HUB)
    private val localActivities = listOf(
        MyChartActivityIdentifier.IMPLANTS,
        MyChartActivityIdentifier.PREVENTIVE_CARE,
        MyChartActivityIdentifier.PREVENTIVE_CARE_DETAILS)

    init {
        // An invalid URL clears the link, so the bundle stores a null URL and both launch checks
        // fall back to their defaults.
        if (deepLink?.isValidUrl() == false) deepLink = null
        args.putString(deepLinkUrlKey, deepLink?.url)
    }

    override fun launchesH2GContextLocally(): Boolean {
        var activityIdentifier: MyChartActivityIdentifier? = null
        deepLink?.let { deepLink ->
            activityIdentifier = MyChartActivityIdentifier.findByFeature(deepLink.feature)
            if (activityIdentifier != null) {
                return localActivities.contains(activityIdentifier)
            }
        }

        return super<IRemoteOrganizationSupport>.launchesH2GContextLocally()
    }

    constructor(deepLinkUrl: String) : this(DeepLink(deepLinkUrl))
    constructor() : this("")

    /**
     * Rebuilds the link from the stored URL, and a bundle without that key keeps the current link
     * unchanged.
     */
    override fun setArgs(args: Bundle?) {
        super.setArgs(args)
        args?.getString(deepLinkUrlKey)?.let { deepLinkUrl ->
            deepLink = DeepLink(deepLinkUrl)
        }
    }

    override fun supportsH2GLaunchContext(): Boolean {
        var activityIdentifier: MyChartActivityIdentifier? = null
        deepLink?.let { deepLink ->
            activityIdentifier = MyChartActivityIdentifier.findByFeature(deepLink.feature)
            if (activityIdentifier != null) {
                // Only features mapped to the two unsupported activities return false, and a
                // missing link or unmapped feature gives true.
                return !unsupportedActivities.contains(activityIdentifier)
            }
        }

        return true
    }

}
