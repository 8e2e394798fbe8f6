/*
 * Adds encounter-specific behavior to a web view showing after-visit summaries. newInstance puts
 * the encounter context into the manager's args bundle, and onCreateView reads it back, so until
 * onCreateView has run the other callbacks see a null context. PDF requests get the encounter
 * identifier appended before being passed to the base handler. When a page finishes loading, the
 * MyChartNow component, if one is registered, is told to invalidate its activity badge for this
 * encounter.
 */
package com.brivitra.patientengagement.visits

import android.os.Bundle
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.EncounterContext

class AvsWebViewFragmentManager : MyChartWebViewFragmentManager() {

    companion object {
        fun newInstance(context: EncounterContext?): AvsWebViewFragmentManager {
            val avsWebViewFragmentManager = AvsWebViewFragmentManager()
            val args = Bundle()
            // The key must match the one read in onCreateView.
            args.putParcelable("KEY_ENCOUNTER_CONTEXT", context)
            avsWebViewFragmentManager.args = args
            return avsWebViewFragmentManager
        }
    }

    private var encounterContext: EncounterContext? = null

    override fun onCreateView(fragment: MyChartWebViewFragment) {
        super.onCreateView(fragment)
        encounterContext = args.getParcelable("KEY_ENCOUNTER_CONTEXT")
    }

    override fun onEpicHttpRequest(fragment: MyChartWebViewFragment,
                                   deepLink: IDeepLink,
                                   info: PEOrganizationInfo?) {
        if (deepLink.url.startsWith("epichttp://avs-pdf", true)) {
            val url = deepLink.url + "&nowEncounterCSN=${encounterContext?.encounter?.identifier}"
            return super.onEpicHttpRequest(fragment, deepLink.withUrl(url), info)
        }
        super.onEpicHttpRequest(fragment, deepLink, info)
    }

    override fun onPageFinished(fragment: MyChartWebViewFragment) {
        super.onPageFinished(fragment)

        // With no encounter context, no badge is invalidated.
        encounterContext?.let {
            ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI::class.java)
                    ?.invalidateActivityBadge(fragment.context, it, "WB_AVS")
        }
    }

}
