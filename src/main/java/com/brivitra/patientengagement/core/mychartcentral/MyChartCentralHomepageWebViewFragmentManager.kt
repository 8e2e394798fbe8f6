/*
 * Manager for the central homepage web view that keeps launches inside the app, leaves loading UI
 * to the fragment's own overlay, and sends web errors to the fragment's handleLoadFailure. It
 * reacts to four broadcasts: one refreshes the page, one forces a failure, one clears the
 * unlinked-launch flag, and one finishes a pending h2g launch with a forced logout when the app
 * comes to the foreground. Two flags tie deep-link requests to those broadcasts, so an unlinked
 * launch is not repeated until a link is created.
 */
package com.brivitra.patientengagement.core.mychartcentral

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import java.util.Locale

class MyChartCentralHomepageWebViewFragmentManager : MyChartWebViewFragmentManager() {

    private var unlinkedLaunchPending = false
    private var h2gLaunchPending = false

    override fun allowLaunchOutsideApp(): Boolean {
        return false
    }

    override fun shouldOverrideHttpErrorWithStatusCode(): Boolean {
        return true
    }

    /**
     * Left empty so the base loading view is not shown; the fragment's overlay covers loading
     * instead.
     */
    override fun showLoadingView(fragment: MyChartWebViewFragment) {
    }

    override fun hideLoadingView(fragment: MyChartWebViewFragment) {
    }

    override fun getBroadcastActionsToReceive(): List<String> {
            return listOf(
                "com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED",
                "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE",
                "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED",
                "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED"
            )
        }

    override fun onBroadcastReceived(fragment: MyChartWebViewFragment, action: String?) {
        if ("com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED" == action) {
            // The script runs on the UI thread and calls the page's refresh function only if every
            // object on its path exists, so a page without it is left alone; the result is
            // ignored.
            fragment.activity?.runOnUiThread {
                val script = "if(" +
                        "window.EpicPx &&" +
                        " window.EpicPx.MobileIntegration &&" +
                        " window.EpicPx.MobileIntegration.refreshCentralHomepage) {" +
                        " window.EpicPx.MobileIntegration.refreshCentralHomepage()" +
                        " }"

                fragment.evaluateScript(script) { _ -> }
            }
            return
        }
        if ("com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE" == action) {
            // Takes the same path as a real page error, so a failure is reported through the
            // fragment.
            onMyChartError(fragment)
            return
        }
        if ("com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED" == action) {
            unlinkedLaunchPending = false
            return
        }
        // Foregrounding matters only after an h2g launch; the flag is cleared before the logout,
        // so a second foreground does nothing.
        if ("com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED" == action && h2gLaunchPending) {
            h2gLaunchPending = false
            super.onForcedLogout(fragment)
            return
        }
        else {
            return
        }
    }

    override fun onEpicHttpRequest(
        fragment: MyChartWebViewFragment,
        deepLink: IDeepLink,
        forOrganization: PEOrganizationInfo?
    ) {

        // Lowercased with Locale.ROOT so both checks ignore case and device locale; for example,
        // "LaunchForUnlinked=1" still matches.
        val url = deepLink.url.lowercase(Locale.ROOT)

        if(url.contains(MY_INFO_LAUNCH_FOR_INDEPENDENT_CONTEXT)) {

            // If discovered launch intent with independent context, then we have already launched it
            if (unlinkedLaunchPending) {
                return
            }
            //Otherwise, continue and set as pending for next navigation
            unlinkedLaunchPending = true
        } else if (deepLink.url.lowercase(Locale.ROOT)
                .contains(MY_INFO_LAUNCH_FOR_HELP_FROM_SOMEONE_CONTEXT)) {
                    // Set before forwarding the request, and cleared only when the app next comes
                    // to the foreground, which then forces a logout.
                    h2gLaunchPending = true
        }
        super.onEpicHttpRequest(fragment, deepLink, forOrganization)
    }

    override fun supportsH2GLaunchContext(): Boolean {
        return false
    }
    /**
     * Both error hooks ignore fragments of any other type.
     */
    override fun onMyChartError(fragment: MyChartWebViewFragment) {
        if (fragment is MyChartCentralHomepageWebViewFragment) {
            fragment.handleLoadFailure()
        }
    }

    override fun onHttpError(fragment: MyChartWebViewFragment) {
        if (fragment is MyChartCentralHomepageWebViewFragment) {
            fragment.handleLoadFailure()
        }
    }

    override fun shouldSuppressOnboarding(): Boolean {
        return true
    }

    override fun shouldObserveRefreshBroadcast(): Boolean {
        return false
    }
    companion object {
        private const val MY_INFO_LAUNCH_FOR_HELP_FROM_SOMEONE_CONTEXT =
            "epichttp://home?h2g_org_id="
        private const val MY_INFO_LAUNCH_FOR_INDEPENDENT_CONTEXT =
            "launchforunlinked=1"
    }
}
