package epic.mychart.android.library.appointments

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.sharedmodel.OrganizationInfo

/**
 * A [MyChartWebViewFragmentManager] that intercepts page loads for echeckin and opens them as an echeckin deep link
 * instead.
 */
class EcheckinLinkInterceptor : MyChartWebViewFragmentManager() {
    override fun shouldOverrideAllowedPageLoad(fragment: MyChartWebViewFragment, requestedUri: Uri?, isBackRequest: Boolean): Boolean {
        // Matches any path containing "echeckin", ignoring case. A null URI or path is never
        // intercepted.
        if (requestedUri?.path?.lowercase()?.contains("echeckin") == true) {
            // A missing csn query parameter is passed on as an empty string.
            val queryParameters = EcheckinWebViewManager
                .buildQueryParams(requestedUri.getQueryParameter("csn") ?: "",
                    true,
                    OrganizationInfo(fragment.organizationInfo), false, false, false)

            DeepLinkManager
                .executeUrl(fragment.requireContext(), DeepLinkManager.createDeepLinkUrl(
                "epichttp://", DeepLinkFeatureIdentifier.ECHECKIN, queryParameters))

            // The deep link takes over from this page, so the load is finished here.
            fragment.onLoadFinishedOk()
            // Returning true stops the web view from loading the requested page.
            return true
        }

        // All other pages keep the default handling.
        return super.shouldOverrideAllowedPageLoad(fragment, requestedUri, isBackRequest)
    }

    companion object
}
