package epic.mychart.android.library.virtualassistant

import android.content.Context
import android.content.res.Resources
import android.view.inputmethod.InputMethodManager
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.utilities.MyChartRefComponentAPI

/**
 * AI Agent-specific implementation of [MyChartWebViewFragmentManager].
 *
 * Overrides only behaviors the AI Agent WebMO differs from the base:
 * - Screen title (hardcoded "ai-agent" string)
 * - Proactive keyboard opening on the message composer
 * - Shared WebMO context switching during mobile proxy account changes
 */
class AiAgentWebViewFragmentManager : MyChartWebViewFragmentManager() {

    /** True until the first composer focus request; the keyboard is only opened once. */
    private var composerFocusPending = true

    /**
     * Sets the screen title; on small screens also collapses the app bar.
     */
    override fun onCreateView(fragment: MyChartWebViewFragment) {
        val host = getComponentHost(fragment)
        host?.setTitleMode("ai-agent")

        if (isSmallScreen(fragment.resources)) {
            getComponentHost(fragment)?.setAppBarExpanded(false)
        }
    }

    /** True if the font-scaled screen height in dp is below 750. */
    fun isSmallScreen(resources: Resources): Boolean {
        val displayMetrics = resources.displayMetrics
        // Height is divided by density times font scale, so larger text counts as a smaller
        // screen. Example: 2400 px at density 2.625 is about 914 dp at font scale 1.0, but about
        // 703 dp at 1.3, which is below 750.
        val heightDp = displayMetrics.heightPixels / (displayMetrics.density * resources.configuration.fontScale)
        return heightDp < 750
    }

    /**
     * Opens the keyboard proactively.
     * Fires once, on a state change equal to messageComposerFocusRequested.
     */
    override fun onWebViewStateChanged(fragment: MyChartWebViewFragment, webState: String?) {
        super.onWebViewStateChanged(fragment, webState)
        if (webState == "messageComposerFocusRequested" && composerFocusPending) {
            // The flag is cleared before the posted work runs, so repeated focus states never
            // queue a second request. If the view is null, nothing is posted and the keyboard is
            // not opened later.
            composerFocusPending = false
            val callback = MyChartWebViewFragment.OnAsyncActionCompleteListener<String> { result ->
                showKeyboard(fragment, result)
            }
            // The focus and script call run from the view's message queue rather than inside this
            // callback.
            fragment.view?.post { focusMessageComposer(fragment, callback) }
        }
    }

    companion object {
        /**
         * Unless a screen reader is active, focuses the web view and asks the page to focus its message composer.
         */
        private fun focusMessageComposer(
            fragment: MyChartWebViewFragment,
            onAsyncComplete: MyChartWebViewFragment.OnAsyncActionCompleteListener<String>
        ) {
            // With a screen reader active, neither focus nor the keyboard is forced, because the
            // completion callback is never passed on.
            if (!AccessibilityUtil.isAccessibilityEnabled(fragment.context)) {
                fragment.webView?.requestFocus()
                fragment.evaluateScript("window.EpicPx.MobileIntegration.focusMessageComposer()",
                    onAsyncComplete)
            }
        }

        private fun showKeyboard(fragment: MyChartWebViewFragment, @Suppress("UNUSED_PARAMETER") result: Any?) {
            fragment.context
                ?.getSystemService(Context.INPUT_METHOD_SERVICE)
                ?.let { it as InputMethodManager }
                ?.showSoftInput(fragment.webView, InputMethodManager.SHOW_IMPLICIT)
        }

        /**
         * Marks the web view as logged in if the session is valid and needs a refresh; otherwise reports an error.
         */
        private fun handleSessionValidated(
            fragment: MyChartWebViewFragment,
            previousContext: PatientContext?,
            newOrganizationInfo: PEOrganizationInfo,
            switcher: AiAgentWebViewFragmentManager,
            isContextValid: Boolean
        ) {
            val activity = fragment.activity
            val webArgs = fragment.webArgs
            // A finishing activity or missing web args ends here without reporting an error.
            if (activity == null || activity.isFinishing || webArgs == null) {
                return
            }

            val currentUserContext = webArgs.userContext
            val currentEncounterContext = webArgs.encounterContext
            val hasChanged = WebSessionManager.shouldRefreshSession(
                currentUserContext, previousContext, currentEncounterContext, newOrganizationInfo.isExternal
            )
            // An invalid context, or one that needs no refresh, is reported as an error.
            if (isContextValid && hasChanged) {
                fragment.hideLoadingIndicator()
                fragment.completeProxySwitch(true)
            } else {
                switcher.onMyChartError(fragment)
            }
        }
    }

    /**
     * Suppresses onboarding for the AI Agent web view.
     */
    override fun shouldSuppressOnboarding(): Boolean {
        return true
    }

    override fun switchMobileProxyContext(
        fragment: MyChartWebViewFragment,
        encryptedAccountId: String,
        @Suppress("UNUSED_PARAMETER") fallbackDeeplink: String
    ) {
        val organizationInfo = fragment.organizationInfo ?: return
        val context = fragment.context
        val accountSwitchSucceeded = MyChartRefComponentAPI.switchAccountIfMatches(context, null, encryptedAccountId)
        val previousPatientContext = WebSessionManager.getCurrentPatientContext()
        // A failed switch tells the page it is logged out and registers no session listener.
        if (!accountSwitchSucceeded) {
            fragment.completeProxySwitch(false)
            return
        }
        // The instance is passed in because the companion handler has no access to it.
        WebSessionManager.registerSessionListener(true) { isValid: Boolean ->
            handleSessionValidated(fragment, previousPatientContext, organizationInfo, this@AiAgentWebViewFragmentManager, isValid)
        }
    }
}
