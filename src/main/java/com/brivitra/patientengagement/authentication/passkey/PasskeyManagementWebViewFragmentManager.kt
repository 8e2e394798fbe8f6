package com.brivitra.patientengagement.authentication.passkey

import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

/**
 * A fragment manager with optional injected passkey integration methods to be used as
 * the instance of [MyChartWebViewFragmentManager] on web pages loaded by [MyChartWebViewFragment]
 */
class PasskeyManagementWebViewFragmentManager : MyChartWebViewFragmentManager() {
    private var _passkeyWebListener: PasskeyWebListener? = null

    /**
     * True only when an application API exists and reports the user as not authenticated.
     */
    private val canOverridePasskeyApis: Boolean
        get() {
            val appApi = getApplicationAPI()
            // Without an application API the overrides are never injected.
            return !(appApi?.isSelfSubmittedApp ?: true)
        }

    public override fun onCreateView(fragment: MyChartWebViewFragment) {
        super.onCreateView(fragment)
        if (canOverridePasskeyApis) {
            val webView = fragment.webView
            val activity = fragment.activity
            // The listener is created only when both the web view and the activity exist;
            // otherwise the page-finished step does nothing.
            _passkeyWebListener = if (webView == null || activity == null) null else PasskeyWebListener(webView, activity, fragment.lifecycleScope)
        }
    }

    override fun onPageFinished(fragment: MyChartWebViewFragment) {
        super.onPageFinished(fragment)
        // Runs after every finished page load, not just the first.
        _passkeyWebListener?.injectPasskeyApiOverrides()
    }
}
