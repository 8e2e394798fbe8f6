/*
 * Drives the welcome wizard web view: a static factory builds the fragment and its hosting intent,
 * and this manager then reacts to state strings posted by the page and to page loads.
 * onWebViewStateChanged handles a link-created signal and a one-time phonebook request, and
 * otherwise parses the state as JSON into the five instance fields authCode, centralOrgId,
 * customerOrgId, customerHsiId and jumpUrl. Those fields are read only in onDetach, which passes
 * them to handleLogoutRedirect to open an external app or resolve a phonebook entry and start a
 * login. The companion flag forceLogoutOnDetach is set by createIntent, cleared by the
 * link-created state and read at detach, so it is shared by every instance.
 */
package epic.mychart.android.library.welcomewizard

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.google.gson.annotations.SerializedName
import com.google.gson.JsonSyntaxException
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.CustomFeature
import epic.mychart.android.library.utilities.AuditLogger
import epic.mychart.android.library.utilities.CommunityUtil
import epic.mychart.android.library.utilities.IntentFactory
import java.util.Locale

/**
 * Welcome Wizard-specific implementation of [MyChartWebViewFragmentManager].
 */
class WelcomeWizardWebViewFragmentManager : MyChartWebViewFragmentManager() {

    /**
     * Gson target for the JSON state the page posts; because every constructor parameter has a
     * default, Kotlin generates a no-arg constructor, so keys missing from the JSON stay as empty
     * strings, which the later isNotEmpty checks treat as absent.
     */
    private class WelcomeWizardState(
        @SerializedName("authCode") val authCode: String = "",
        @SerializedName("jumpURL") val jumpURL: String = "",
        @SerializedName("centralOrgId") val centralOrgId: String = "",
        @SerializedName("customerOrgId") val customerOrgId: String = "",
        @SerializedName("customerHsiId") val customerHsiId: String = ""
    )

    /**
     * Set on the first handled phonebook request; later requests fall through to the JSON parse
     * below, where the plain string fails to parse and is ignored.
     */
    private var phonebookRequestHandled = false
    /**
     * These five values are replaced together on each successful parse of a state object and are
     * consumed only at detach.
     */
    private var authCode = ""
    private var centralOrgId = ""
    private var customerOrgId = ""
    private var customerHsiId = ""
    private var jumpUrl = ""

    companion object {
        // When set, detaching the fragment forces a logout instead of refreshing full feature access.
        private var forceLogoutOnDetach = false

        // Builds the welcome wizard fragment and the intent that hosts it
        @JvmStatic
        fun createIntent(context: Context, forceMyCcLoadFailure: Boolean, orgServers: List<Parameter>?): Intent {
            // Uses the first user of the current organization context; the !! assertions throw if
            // the context, its organization or its users list is null, and [0] throws on an empty
            // list.
            val userContext = ContextProvider.getInstance().getUserContext(
                ContextProvider.getInstance().organizationContext!!.organization!!,
                ContextProvider.getInstance().organizationContext!!.users!![0])
            // The current server and user passed here may be null, as the safe call on the user
            // shows.
            val patientContext = ContextProvider.getInstance().getPatientContext(
                WebServer.currentServer,
                WPUser.getCurrentUser(),
                WPUser.getCurrentUser()?.patient)
            // userContext!! throws if no user context was returned above.
            val webArgs = MyChartWebArgs(userContext!!, patientContext, "welcomewizard", orgServers, PEOrganizationInfo())
            val fragment = MyChartWebViewFragment.newWebInstanceWithRefresh(webArgs, WelcomeWizardWebViewFragmentManager(),
                "", MyChartWebViewFragment.ButtonStyle.CLOSE, true)
            // Assigned on every call, so the most recent caller's choice applies to whichever
            // instance detaches next, until the link-created state clears it.
            forceLogoutOnDetach = forceMyCcLoadFailure
            if (forceMyCcLoadFailure) {
                // The broadcast is sent only when forcing the failure; nothing here sends an
                // opposite broadcast.
                BroadcastManager.sendBroadcastAction(context,
                    "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE")
            }
            return ComponentActivity.createIntent(context, fragment)

        }

        /**
         * Starts the standard login workflow for the given organization id.
         */
        private fun launchLogin(context: Context, orgId: String) {
            val loginData = LoginWorkflowData(orgId, LoginWorkflowData.Workflow.Standard)
            LoginFragment.launchLoginWorkflow(context, loginData)
        }

        /**
         * The script checks each object on the path first, so it does nothing when the page lacks
         * the handler; the result is discarded.
         */
        private fun sendBrandedAppResponse(fragment: MyChartWebViewFragment) {
            fragment.evaluateScript("if (window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onIsBrandedAppResponse) { window.EpicPx.MobileIntegration.onIsBrandedAppResponse(true) }") { result ->
                ignoreBrandedResponse(result)
            }
        }

        private fun ignoreBrandedResponse(@Suppress("UNUSED_PARAMETER") result: Any?) {
            // The script result is not needed.
        }

        /**
         * Same guarded pattern as the branded-app response, calling the phonebook response handler
         * with true.
         */
        private fun sendPhonebookResponse(fragment: MyChartWebViewFragment) {
            fragment.evaluateScript("if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onIsCustomerPhonebookResponse) { window.EpicPx.MobileIntegration.onIsCustomerPhonebookResponse(true) }") { result ->
                ignorePhonebookResponse(result)
            }
        }

        private fun ignorePhonebookResponse(@Suppress("UNUSED_PARAMETER") result: Any?) {
            // The script result is not needed.
        }

        /**
         * Resolve phonebook entry and then either launch token login directly or login flow.
         */
        private fun resolveAndLaunchPhonebookEntry(customerHsiId: String?, customerOrgId: String?, authCode: String, appAPI: IApplicationComponentAPI, context: Context, allOrgs: List<IPEPhonebookEntry>?) {
            // The HSI id is tried first and the organization id only if the HSI id is blank or
            // unmatched: with HSI "H" and org "O", an entry whose hsi is "H" wins over one whose
            // organizationId is "O". A null list yields null.
            val phonebookEntry = allOrgs?.let { availableOrgs ->
                (if (!customerHsiId.isNullOrBlank()) availableOrgs.firstOrNull { it.hsi == customerHsiId } else null)
                    ?: if (!customerOrgId.isNullOrBlank()) availableOrgs.firstOrNull { it.organizationId == customerOrgId } else null
            }
            // Stops silently when no entry matched or the matched entry has a blank id.
            val loginOrgId = phonebookEntry?.id?.takeIf { it.isNotBlank() } ?: return
            // With an auth code, the app is prepared for token login and a jump token built from
            // the code and the entry id is stored; no screen is launched directly here.
            if (authCode.isNotBlank()) {
                // Launch token login directly.
                appAPI.prepareForTokenLogin(context)
                MyChartOrgToOrgJumpManager.setJumpToken("epichttp://tokenlogin?oauthtoken=$authCode&orgid=$loginOrgId")
            } else {
                // Without a code, a session is started and the standard login opens from its
                // callback.
                appAPI.startSession(context) {
                    launchLogin(context, loginOrgId)
                }
            }
        }
    }

    override fun onCreateView(fragment: MyChartWebViewFragment) {
        val webSettings = fragment.webView?.settings
        // Update user agent within onCreateView
        webSettings?.userAgentString = UserAgentProvider.getInstance().userAgent
        // The user agent is set before the base class builds the view.
        super.onCreateView(fragment)
    }

    /**
     * Handle redirect after the fragment detaches
     */
    private fun handleLogoutRedirect(fragment: MyChartWebViewFragment, context: Context?, authCode: String, customerOrgId: String, customerHsiId: String, jumpUrl: String) {
        // Returns silently when either component API is unavailable.
        val refAPI = getMyChartRefAPI() ?: return
        val appAPI = getApplicationAPI() ?: return

        if (context == null) {
            return
        }
        // Because && binds tighter than ||, a jump URL alone triggers this only in a branded app;
        // once inside, a branded app always takes the external-app path, whichever id was set.
        if (customerOrgId.isNotEmpty() || customerHsiId.isNotEmpty() || appAPI.isBrandedApp && jumpUrl.isNotEmpty()) {
            if (appAPI.isBrandedApp) {
                val jumpUri = Uri.parse(jumpUrl)
                fragment.launchExternalApp(jumpUri, true)
                // After handing off to the external app, a logout is scheduled for when the app
                // resumes.
                MyChartManager.logoutOnResume()
                return
            }

            // Org terms load asynchronously, so the phonebook lookup and login happen in the
            // callback, after detach has returned.
            refAPI.loadOrgTerms(context) { allOrgs ->
                resolveAndLaunchPhonebookEntry(customerHsiId, customerOrgId, authCode, appAPI, context, allOrgs)
            }
        }
    }

    override fun onDetach(fragment: MyChartWebViewFragment) {
        // centralOrgId outranks customerOrgId and also drops the HSI id: central "C", customer
        // "B", HSI "H" passes "C" and an empty HSI id, while an empty central id passes "B" and
        // "H".
        val customerId = centralOrgId.ifEmpty { customerOrgId }
        val customerHsiId = if (centralOrgId.isEmpty()) { this.customerHsiId } else { "" }
        // The redirect is started before the base detach and before any forced logout below.
        handleLogoutRedirect(fragment, fragment.context, authCode, customerId, customerHsiId, jumpUrl)
        super.onDetach(fragment)

        // A forced logout replaces the full-feature-access refresh; the refresh is skipped if
        // either API or the app context is missing, and its callback ignores the result.
        if (forceLogoutOnDetach) {
            super.onForcedLogout(fragment)
        } else {
            val authAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
            val appAPI = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            val appContext = appAPI?.appContext
            appContext?.let { authAPI?.getFullFeatureAccessInformation(it) { } }
        }
    }

    override fun onWebViewStateChanged(fragment: MyChartWebViewFragment, webState: String?) {
        super.onWebViewStateChanged(fragment, webState)

        // An H2G link was created: clear the forced logout and notify the home page.
        if (webState != null && webState.lowercase(Locale.ROOT) == "myccH2GLinkCreated".lowercase(Locale.ROOT)) {
            forceLogoutOnDetach = false
            // requireContext throws if the fragment is no longer attached.
            val context = fragment.requireContext()
            BroadcastManager.sendBroadcastAction(context,
                "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED")
            return
        }

        // Only respond to isCustomerPhonebookRequest if the server does not support MYCHART_CENTRAL.
        val currentServer = WebServer.currentServer
        // Both state comparisons lowercase each side with Locale.ROOT, making the match
        // case-insensitive.
        if (currentServer == null || !currentServer.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
            if (webState?.lowercase(Locale.ROOT) == "isCustomerPhonebookRequest".lowercase(Locale.ROOT)) {
                if (!phonebookRequestHandled) {
                    phonebookRequestHandled = true // Only handle the phonebook request once.
                    if (MyChartManager.isBrandedApp()) {
                        // The script runs on the UI thread; with no activity nothing is sent, yet
                        // the flag above stays set.
                        fragment.activity?.runOnUiThread { sendBrandedAppResponse(fragment) }
                    } else {
                        fragment.activity?.runOnUiThread { sendPhonebookResponse(fragment) }
                    }
                    return
                }
            }
        }

        try {
            // Every state not handled above reaches here; a null state or null parse result
            // returns, and malformed JSON is caught below.
            val parsed = GsonUtil.getGson().fromJson(webState, WelcomeWizardState::class.java) ?: return
            authCode = parsed.authCode
            centralOrgId = parsed.centralOrgId
            customerOrgId = parsed.customerOrgId
            customerHsiId = parsed.customerHsiId
            jumpUrl = parsed.jumpURL
            // The load is marked finished only when an org id, HSI id or jump URL arrived; an auth
            // code alone does not count.
            if (centralOrgId.isNotEmpty() || customerOrgId.isNotEmpty() || customerHsiId.isNotEmpty() || jumpUrl.isNotEmpty())  {
                fragment.onLoadFinishedOk()
            }
        } catch (ex: JsonSyntaxException) {
            return
        }
    }

    override fun shouldAllowNavigation(uri: Uri?): Boolean {
        // A null uri turns into the string "null" here before validation.
        return CommunityUtil.isValidCommunityUrl(uri.toString())
    }

    override fun shouldOverrideAllowedPageLoad(fragment: MyChartWebViewFragment, uri: Uri?, isStart: Boolean): Boolean {
        // Every page load is checked, the organization's own pages (the third argument) and others alike
        if (uri != null) {
            val uriString = uri.toString()
            // The privacy policy and SMS terms links are opened outside the web view
            if (!StringUtils.isNullOrEmpty(uriString) && (uriString == "https://www.vendor.example/privacypolicies/?privacy-policy=vendor-privacy-policy" || uriString == "https://www.vendor.example/legal/sms-terms-and-conditions")) {
                // The link is opened through a view intent instead of loading in the web view.
                val viewIntent = IntentFactory.createViewIntent(uri, null)
                AuditLogger.launchIntent(fragment.activity, viewIntent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN)
                return false
            }

            // Check if it's a WW redirect first then if it's the end state
            if (isWelcomeWizardRedirect(uri)) {
                // A wizard redirect ends the flow: the load is marked finished and true is
                // returned without consulting the base class.
                fragment.onLoadFinishedOk()
                return true
            } else if (uri.lastPathSegment?.equals("bye.asp", ignoreCase = true) == true) {
                // A bye.asp page ends the flow only when neither post mode parameter is present;
                // otherwise it falls through to the base check.
                val postLogoutMode = uri.getQueryParameter("postlogoutmode")
                val postLoginMode = uri.getQueryParameter("postloginmode")
                if (postLogoutMode.isNullOrEmpty() && postLoginMode.isNullOrEmpty()) {
                    fragment.onLoadFinishedOk()
                    return true
                }
            }
        }

        // Update user agent before the page load
        fragment.webView?.settings?.userAgentString = UserAgentProvider.getInstance().userAgent
        // The user agent is refreshed just before every load that reaches the base class.
        return super.shouldOverrideAllowedPageLoad(fragment, uri, isStart)
    }

    override fun shouldSuppressOnboarding(): Boolean {
        return true
    }

    /**
     * Checks run in order and the first failure returns false: hierarchical, non-empty last
     * segment, a "home" segment with no "bypass" or "handleredirect" segment, no mode prefixed by
     * mychartcentral, no post mode parameters, and a workflow step other than COMPLETE_AND_CLOSE.
     * For example, a path ending in home/start passes the segment checks, while home/bypass fails
     * them.
     */
    private fun isWelcomeWizardRedirect(uri: Uri): Boolean {
        // Check if it is hierarchical
        if (!uri.isHierarchical) {
            return false
        }

        // A missing last path segment is not a wizard redirect.
        if (StringUtils.isNullOrEmpty(uri.lastPathSegment)) {
            return false
        }

        // Check if it contains the path segment "home"
        val containsHome = uri.pathSegments.any { segment -> segment.equals("home", ignoreCase = true) }
        // Check if it does not contain the path segment "bypass"
        val containsBypass = uri.pathSegments.any { segment -> segment.equals("bypass", ignoreCase = true) }
        // Check if it does not contain the path segment "handleredirect"
        val containsHandleRedirect = uri.pathSegments.any { segment -> segment.equals("handleredirect", ignoreCase = true) }
        if (!containsHome || containsBypass || containsHandleRedirect) {
            return false
        }

        // The mychartcentral mode is not a wizard redirect
        val mode = uri.getQueryParameter("mode")
        // Prefix matching ignores case, so any mode value beginning with that word is excluded.
        if (mode != null && mode.startsWith("mychartcentral", ignoreCase = true)) { return false }
        // Check that the postloginmode and postlogoutmode query parameters are absent
        val postLogoutMode = uri.getQueryParameter("postlogoutmode")
        val postLoginMode = uri.getQueryParameter("postloginmode")
        // An empty parameter value counts as absent, as in the bye.asp check.
        if (!StringUtils.isNullOrEmpty(postLogoutMode) || !StringUtils.isNullOrEmpty(postLoginMode)) {
            return false
        }

        // Do not return true if the redirect is targeting the end of the workflow.
        return MyChartWebViewFragmentManager.MyChartWebWorkflowStep.fromUrl(uri) != MyChartWebViewFragmentManager.MyChartWebWorkflowStep.COMPLETE_AND_CLOSE
    }
}
