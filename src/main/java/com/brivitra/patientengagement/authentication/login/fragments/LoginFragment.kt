package com.brivitra.patientengagement.authentication.login.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.activities.SSOLoginActivity
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode
import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.component.util.getOnboardingAPI
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine

/**
 * The login screen: a pager of the user's favorite organizations, one login card
 * ([OrganizationCardFragment]) each, and a last page to add an organization ([AddOrgFragment]).
 * A login workflow ([launchLoginWorkflow]) selects, and if needed adds, its organization's card and
 * starts the login there.
 */
class LoginFragment : Fragment() {

    internal val loginLiveModel: LoginLiveModel by activityViewModels()

    private val loginWorkflowManager = LoginWorkflowManager()
    private val loadingIndicators = mutableSetOf<LoadingIndicatorType>()

    private var pager: ViewPager2? = null
    private var loadingView: View? = null
    private var orgAdapter: OrgViewPagerAdapter? = null
    private var editMode = false

    val favoriteOrgs: List<OrganizationLogin>
        get() = loginLiveModel.favoriteOrgs

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch {
                when (intent.action) {
                    ACTION_RUN_LOGIN_WORKFLOW -> executeLoginWorkflow(takePendingLoginWorkflowData())
                    ACTION_CHANGE_FAVORITE_ORGS -> onFavoriteOrgsChanged()
                    ACTION_RELOAD_ORGANIZATIONS -> loadOrganizations(true)
                    ACTION_LOGIN_EVENT -> { setPendingLoginEvent(null); onLoginEvent(intent) }
                    // The SSO pages signed the user in: the card of their organization logs in with the token.
                    SSOLoginActivity.ACTION_SSO_LOGIN -> childFragmentManager.fragments
                        .filterIsInstance<OrganizationCardFragment>().forEach { it.performSAMLLogin(intent) }
                    ACTION_POST_SIGNUP_AUTH -> intent.getStringExtra(EXTRA_POST_SIGNUP_AUTH_ORG_ID)?.let { orgId ->
                        postSignupLoginOnReceive(loginLiveModel.getOrganization(orgId), orgId, intent)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.wp_login_fragment, container, false)
        pager = view.findViewById(R.id.wp_login_org_pager)
        loadingView = view.findViewById(R.id.wp_login_loading)
        orgAdapter = OrgViewPagerAdapter(this, true)
        pager?.adapter = orgAdapter
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateSelectedCard(position)
        })
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, LoginBackPressedCallback())
        requireActivity().addMenuProvider(LoginMenuProvider(), viewLifecycleOwner)
        return view
    }

    /** The login screen's options menu: Edit shows each card's remove button, Done hides them again. */
    private inner class LoginMenuProvider : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) =
            menuInflater.inflate(R.menu.wp_login_menu_options, menu)

        override fun onPrepareMenu(menu: Menu) {
            menu.findItem(R.id.wp_login_menu_edit)?.setTitle(if (editMode) R.string.wp_generic_done else R.string.wp_login_menu_edit)
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId != R.id.wp_login_menu_edit) return false
            editMode = !editMode
            childFragmentManager.fragments.filterIsInstance<OrganizationCardFragment>().forEach { it.toggleEditMode(editMode) }
            activity?.invalidateOptionsMenu()
            return true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val filter = IntentFilter().apply {
            addAction(ACTION_RUN_LOGIN_WORKFLOW)
            addAction(ACTION_CHANGE_FAVORITE_ORGS)
            addAction(ACTION_RELOAD_ORGANIZATIONS)
            addAction(ACTION_LOGIN_EVENT)
            addAction(ACTION_POST_SIGNUP_AUTH)
            addAction(SSOLoginActivity.ACTION_SSO_LOGIN)
        }
        ContextCompat.registerReceiver(requireContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Until every pre-login onboarding step has been seen (the EULA first), the onboarding tour comes first.
        if (savedInstanceState == null && getMyChartRefAPI()?.hasUserViewedPreLoginOnboarding(view.context) == false) {
            getOnboardingAPI()?.let { startActivity(it.getPreloginOnboardingActivityIntent(view.context)) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            loadOrganizations(false)
            rebuildLoginPager()
            pendingLoginEvent?.let { setPendingLoginEvent(null); onLoginEvent(it) }
            takePendingLoginWorkflowData()?.let { executeLoginWorkflow(it) }
        }
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(receiver)
        pager = null
        loadingView = null
        orgAdapter = null
        super.onDestroyView()
    }

    fun showLoadingIndicator(type: LoadingIndicatorType) {
        loadingIndicators.add(type)
        loadingView?.visibility = View.VISIBLE
    }

    fun hideLoadingIndicator(type: LoadingIndicatorType) {
        loadingIndicators.remove(type)
        if (loadingIndicators.isEmpty()) loadingView?.visibility = View.GONE
    }

    /**
     * Loads the phonebook; [invalidate] reloads it even when it was loaded before.
     */
    suspend fun loadOrganizations(invalidate: Boolean) {
        showLoadingIndicator(LoadingIndicatorType.Phonebook)
        try {
            loginLiveModel.fetchOrganizations(context, invalidate)
            loginLiveModel.rebuildFavoriteOrgs()
            loginLiveModel.fetchConfigurationsForFavoriteOrgs(context)
        } finally {
            hideLoadingIndicator(LoadingIndicatorType.Phonebook)
        }
    }

    fun addOrgToFavorites(orgId: String) {
        context?.let { addOrgToFavorites(it, orgId) }
        loginLiveModel.rebuildFavoriteOrgs()
        // The added organization's login page (its configuration and theme) loads as the other favorites' did.
        loginLiveModel.fetchConfigurationsForFavoriteOrgs(context)
    }

    private fun addOrgToFavorites(context: Context, orgId: String) {
        val favorites = OrganizationLoginHelper.getFavoriteOrgIds(context)
        if (favorites.none { it.equals(orgId, ignoreCase = true) }) {
            OrganizationLoginHelper.setFavoriteOrgIds(context, favorites + orgId)
        }
    }

    /** Shows the current favorite organizations in the pager. */
    fun rebuildLoginPager() {
        orgAdapter?.setOrgs(favoriteOrgs)
        pager?.let { updateSelectedCard(it.currentItem) }
    }

    suspend fun onFavoriteOrgsChanged() {
        loginLiveModel.rebuildFavoriteOrgs()
        rebuildLoginPager()
    }

    /** Tells every card whether it is the selected page. */
    private fun updateSelectedCard(position: Int) {
        childFragmentManager.fragments.filterIsInstance<OrganizationCardFragment>().forEach {
            it.setIsSelectedOrganizationCard(it.orgId == orgAdapter?.getOrgAtPosition(position)?.orgId)
        }
    }

    /**
     * A login has started, failed or succeeded (LoginHelper's login event). A failure is shown with the
     * message of its result code, e.g. a wrong username or password.
     */
    private fun onLoginEvent(intent: Intent) {
        when (LoginHelper.getEventCode(intent)) {
            LoginHelper.LoginEventCode.START_LOGIN -> showLoadingIndicator(LoadingIndicatorType.Login)
            LoginHelper.LoginEventCode.LOGIN_ERROR -> {
                hideLoadingIndicator(LoadingIndicatorType.Login)
                val ctx = context ?: return
                val org = loginLiveModel.getOrganization(LoginHelper.getOrgId(intent)) ?: return
                val resultCode = LoginHelper.getResultCode(intent)
                val message = resultCode.getErrorMessage(ctx, org, intent) ?: return
                val alert = AlertUtil.makeAlert(ctx, null, resultCode.getErrorTitle(ctx, org, intent), message, true)
                alert.setOkButton(ctx, null)
                if (resultCode == LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET) {
                    // Too many wrong passwords at an organization that can reset them: the alert offers its reset pages.
                    alert.setNegativeButton(ctx.getString(R.string.wp_alert_option_reset_password_on_invalid_credentials)) { _, _ ->
                        IAuthenticationComponentHostingApplication.getInstance()?.launchResetPasswordWorkflow(ctx, org.phonebookEntry, org.getLoginTheme(ctx))
                    }
                }
                alert.show(childFragmentManager, null)
            }
            LoginHelper.LoginEventCode.LOGIN_SUCCESS -> {
                // Signed in: the home page takes over, with the deep link the login was started for.
                hideLoadingIndicator(LoadingIndicatorType.Login)
                val activity = activity ?: return
                getApplicationAPI()?.getMainActivityIntent(activity, LoginHelper.getDeepLink(intent))?.let { activity.startActivity(it) }
                activity.finish()
            }
            else -> hideLoadingIndicator(LoadingIndicatorType.Login)
        }
    }

    /** Passes a change of the organization's login methods on to every card. */
    fun onLoginMethodsChanged(forceRecalculate: Boolean) {
        childFragmentManager.fragments.filterIsInstance<OrganizationCardFragment>()
            .forEach { it.onLoginMethodsChanged(forceRecalculate) }
    }

    /**
     * Shows the page at [index] and returns its card once the pager has added it.
     */
    suspend fun scrollToPage(index: Int, smoothScroll: Boolean): Fragment? {
        val adapter = orgAdapter ?: return null
        val org = adapter.getOrgAtPosition(index) ?: return null
        childFragmentManager.fragments.filterIsInstance<OrganizationCardFragment>()
            .firstOrNull { it.orgId == org.orgId }?.let {
                pager?.setCurrentItem(index, smoothScroll)
                return it
            }
        return suspendCoroutine { continuation ->
            adapter.registerFragmentTransactionCallback(
                OrganizationCardTransactionCallback(this, index, continuation, adapter)
            )
            pager?.setCurrentItem(index, smoothScroll)
        }
    }

    /**
     * Logs in after signing up: the card of [org] logs in with the token the sign-up pages handed over.
     */
    suspend fun performPostSignupLogin(intent: Intent, org: OrganizationLogin?) {
        val orgId = org?.orgId ?: return
        val token = intent.getStringExtra(EXTRA_POST_SIGNUP_AUTH_TOKEN) ?: return
        executeLoginWorkflow(LoginWorkflowData(orgId, LoginWorkflowData.Workflow.AuthTokenLogin(null, token, null)))
    }

    /**
     * Runs a login workflow: finds its organization (loading the phonebook if needed), adds it to the
     * favorites, shows its card and starts the login the workflow asks for. Workflows run one at a time.
     */
    suspend fun executeLoginWorkflow(loginWorkflowData: LoginWorkflowData?) {
        val data = loginWorkflowData ?: return
        loginWorkflowManager.launchWorkflow {
            var org = loginLiveModel.getOrganization(data.orgId)
            if (org == null) {
                loadOrganizations(true)
                org = loginLiveModel.getOrganization(data.orgId)
            }
            if (org == null) {
                context?.let {
                    val alert = AlertUtil.makeAlert(it, null, null, getString(R.string.wp_login_organization_not_found), true)
                    alert.setOkButton(it, null)
                    alert.show(childFragmentManager, null)
                }
                return@launchWorkflow false
            }
            addOrgToFavorites(org.orgId)
            rebuildLoginPager()
            val index = favoriteOrgs.indexOfFirst { it.orgId == org.orgId }
            val card = scrollToPage(index, true) as? OrganizationCardFragment ?: return@launchWorkflow false
            when (val workflow = data.workflow) {
                LoginWorkflowData.Workflow.SignUp -> card.launchSignUp()
                is LoginWorkflowData.Workflow.OrgSelect ->
                    card.autoStartLogin(org, data.showLoginToAccessFeatureToast, workflow.tryAllCentralPasskeys)
                is LoginWorkflowData.Workflow.PreLoginExtensibilityLogin ->
                    card.onHandlePreLoginExtensibilityLogin(workflow.loginOption)
                is LoginWorkflowData.Workflow.AuthTokenLogin ->
                    LoginHelper.performTokenLogin(org, workflow.username, workflow.token, false, workflow.codeVerifier)
                is LoginWorkflowData.Workflow.OAuthCodeLogin ->
                    LoginHelper.performOAuthCodeLogin(org, workflow.authCode, workflow.codeVerifier)
                is LoginWorkflowData.Workflow.CentralAccessTokenLogin ->
                    LoginHelper.performCentralAccessTokenLogin(org, workflow.token)
                is LoginWorkflowData.Workflow.CentralCloudIdPLogin ->
                    LoginHelper.performCloudIdPOidcProviderLogin(org, workflow.code, workflow.codeVerifier, workflow.nonceVerifier)
                LoginWorkflowData.Workflow.Standard, LoginWorkflowData.Workflow.OrgSelectInternal -> Unit
                else -> card.autoStartLogin(org, data.showLoginToAccessFeatureToast, false)
            }
            false
        }
    }

    companion object {
        const val ACTION_RUN_LOGIN_WORKFLOW =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_RUN_LOGIN_WORKFLOW"
        const val ACTION_CHANGE_FAVORITE_ORGS =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_CHANGE_FAVORITE_ORGS"
        private const val ACTION_LOGIN_EVENT =
            "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT"
        const val ACTION_RELOAD_ORGANIZATIONS =
            "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_RELOAD_ORGANIZATIONS"
        /** Sent by the sign-up pages when they end with a login token (AccountManagementWebViewActivity). */
        private const val ACTION_POST_SIGNUP_AUTH = "com.brivitra.patientengagement.authentication.broadcast.POST_SIGNUP_AUTH"
        private const val EXTRA_POST_SIGNUP_AUTH_ORG_ID = "IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_ORG_ID"
        private const val EXTRA_POST_SIGNUP_AUTH_TOKEN = "IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN"

        /** The workflow waiting for the login screen, run when it next shows or receives the broadcast. */
        @Volatile
        var pendingLoginWorkflowData: LoginWorkflowData? = null

        /** The last login event (IAuthenticationComponentAPI#ACTION_LOGIN_EVENT) sent. */
        @Volatile
        var pendingLoginEvent: Intent? = null
            private set

        private fun takePendingLoginWorkflowData(): LoginWorkflowData? =
            pendingLoginWorkflowData.also { pendingLoginWorkflowData = null }

        /**
         * Runs [loginWorkflowData] on the login screen: a shown login screen receives it by broadcast,
         * otherwise the login screen is opened and runs it when it shows.
         */
        @JvmStatic
        fun launchLoginWorkflow(context: Context, loginWorkflowData: LoginWorkflowData) {
            pendingLoginWorkflowData = loginWorkflowData
            if (context is LoginActivity) {
                BroadcastManager.sendBroadcastAction(context, ACTION_RUN_LOGIN_WORKFLOW)
                return
            }
            val intent = Intent(context, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
            BroadcastManager.sendBroadcastAction(context, ACTION_RUN_LOGIN_WORKFLOW)
        }

        /** Keeps the login event [intent] for a receiver that registers after it was sent. */
        @JvmStatic
        fun setPendingLoginEvent(intent: Intent?) {
            pendingLoginEvent = intent
        }
    }
}
