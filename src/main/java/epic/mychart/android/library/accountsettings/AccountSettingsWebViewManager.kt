package epic.mychart.android.library.accountsettings

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

import java.util.Locale

open class AccountSettingsWebViewManager : MyChartWebViewFragmentManager() {
    /**
     * The URL is lowercased with Locale.ROOT, so the match does not depend on the device locale.
     */
    override fun deepLinkRequestsClose(deepLink: IDeepLink): Boolean {
        //If the deep link is triggering a jump to MyChart Central, we'll want to close out of this WebView
        if (deepLink.url.lowercase(Locale.ROOT).contains(DeepLinkFeatureIdentifier.JUMP_TO_MYCHART_CENTRAL.featureString)) {
            return true
        }

        return super.deepLinkRequestsClose(deepLink)
    }

    /**
     * Runs before super.onDetach. With no context, neither the refresh broadcast nor cookie
     * clearing happens.
     */
    override fun onDetach(fragment: MyChartWebViewFragment) {
        fragment.context?.let { context ->
            //This broadcast will trigger a refresh of account settings
            BroadcastManager.sendBroadcastAction(
                context,
                "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_REFRESH_ACCOUNT_SETTINGS"
            )

            // Cookies are cleared on every detach that has a context.
            WebViewUtil.clearCookies(context)
        }
        super.onDetach(fragment)
    }
}
