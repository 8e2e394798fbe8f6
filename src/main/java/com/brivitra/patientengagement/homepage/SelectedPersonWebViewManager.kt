/*
 * Hosts a web view for the home page on behalf of one selected person and passes its events on to
 * a HomePageWebListener. Each overridden callback runs the superclass behaviour first and then
 * tells the listener. Outgoing requests are tagged with the person's identifier before the
 * superclass handles them. The fragment gets a wrapped component host, so the page it sits in
 * keeps control of its toolbar and app bar.
 */
package com.brivitra.patientengagement.homepage

import android.net.Uri
import android.util.Pair
import android.view.View
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

class SelectedPersonWebViewManager(
    private val listener: HomePageWebListener,
    private val selectedPerson: IPEPerson
): MyChartWebViewFragmentManager() {

    /**
     * The [IComponentHost] provided by the superclass [MyChartWebViewFragmentManager] is always
     * wrapped here, so that toolbar and loading updates from this web view are blocked.
     */
    override fun getComponentHost(fragment: MyChartWebViewFragment?): IComponentHost? {
        // If the superclass gives no host, null is returned and nothing is wrapped. Otherwise a
        // new wrapper is created on every call, so the wrappers hold no state between calls.
        return ComponentHostWrapper(super.getComponentHost(fragment) ?: return null)
    }

    override fun onScroll() {
        super.onScroll()
        // This runs after the superclass handles the scroll, so scrolling the web content moves
        // focus away from the home page search field.
        listener.clearSearchFocus()
    }

    override fun onEpicHttpRequest(fragment: MyChartWebViewFragment, deepLink: IDeepLink, sourceOrgInfo: PEOrganizationInfo?) {
        val parsedUri = Uri.parse(deepLink.url)
        val eaccountIdParam = parsedUri.getQueryParameter("eaccountid")
        // When StringUtils.isNullOrEmpty holds for the eaccountid query parameter, the request is tagged with
        // the selected person's identifier.
        if (StringUtils.isNullOrEmpty(eaccountIdParam)) {
            // The identifier is added only when eaccountid is missing or empty. For example, a URL
            // with ?eaccountid=5 is sent on unchanged.
            deepLink.parameters[DeepLinkParam.WprId] = selectedPerson.identifier
        }
        super.onEpicHttpRequest(fragment, deepLink, sourceOrgInfo)
        // The redirect is reported only after the superclass call returns. If that call throws,
        // the listener is never told.
        listener.onRedirectRequested()
    }

    override fun onEpicPxMobileIntegrationReady() {
        super.onEpicPxMobileIntegrationReady()
        // Search results are refreshed once the superclass reports that the integration is ready.
        listener.refreshSearchResults()
    }

    override fun onMyChartError(fragment: MyChartWebViewFragment) {
        super.onMyChartError(fragment)
        // This has the same listener effect as the HTTP error path, so the listener cannot tell
        // the two error kinds apart.
        listener.onErrorOccurred()
    }

    override fun onHttpError(fragment: MyChartWebViewFragment) {
        super.onHttpError(fragment)
        listener.onErrorOccurred()
    }

    /**
     * Disable layout transitions.
     * @return true - we disable them.
     */
    override fun shouldDisableLayoutTransitions(): Boolean {
        return true
    }

    /**
     * This fragment doesn't observe the refresh broadcast events
     */
    override fun shouldObserveRefreshBroadcast(): Boolean {
        return false
    }

    override fun shouldSuppressOnboarding(): Boolean {
        // Always true, so this embedded web view never shows onboarding.
        return true
    }

    /**
     * Wraps the host and blocks its toolbar and loading updates; all other calls are passed through.
     */
    private class ComponentHostWrapper(private val host: IComponentHost): IComponentHost {
        /**
         * This read is delegated, so the wrapper reports the same location monitoring setting as
         * the real host.
         */
        override val isLocationMonitoringEnabled: Boolean
            get() = host.isLocationMonitoringEnabled

        override fun setToolbarVisible(showing: Boolean) {
            // Block these updates
        }

        /**
         * Navigation is passed straight to the real host. Only toolbar visibility and app bar
         * expansion are dropped.
         */
        override fun navigateTo(toPage: Fragment, navType: NavigationType?) {
            host.navigateTo(toPage, navType)
        }

        override fun setAppBarExpanded(expanded: Boolean) {
            // Block these
        }

        override fun handleServiceError(error: WebServiceFailedException?): Boolean {
            return host.handleServiceError(error)
        }

        override fun canGoBack(): Boolean {
            return host.canGoBack()
        }

        override fun setTitleMode(title: String?) {
            host.setTitleMode(title)
        }

        override fun showTitle(title: String?) {
            host.showTitle(title)
        }

        override fun setNavigationEnabled(enabled: Boolean) {
            host.setNavigationEnabled(enabled)
        }

        override fun navigateWithSharedElements(
            toPage: Fragment,
            navType: NavigationType?,
            sharedElements: Array<Pair<View, String>>?
        ) {
            host.navigateWithSharedElements(toPage, navType, sharedElements)
        }

        override fun closeComponent(fragmentId: Int) {
            host.closeComponent(fragmentId)
        }

        override fun handleSessionError(error: WebServiceFailedException?): Boolean {
            return host.handleSessionError(error)
        }

        override fun refreshHostContent() {
            host.refreshHostContent()
        }
    }
}
