/*
 * Runs the pre-login onboarding flow as a horizontal pager whose pages are chosen once, from
 * stored prompt flags and the app type. onCreate starts composition, and composition fills the
 * lateinit page list, pager state, context and coroutine scope that every button callback reads
 * later, so no callback can work before the first composition. Each step view builds an
 * OnboardingDetails and wires its buttons to permission requests, system settings or org
 * selection. The result handlers then call advanceOrFinish, which either scrolls one page forward
 * or finishes the activity.
 */
package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.IntentCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyControlType
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.onboarding.service.ExpirationChecker
import com.brivitra.patientengagement.onboarding.service.OnboardingStatusChecker
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeNavHost
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingUtil
import com.brivitra.patientengagement.onboarding.views.OnboardingWorkflowStepView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PreLoginOnboardingActivity : CoreActivity() {
    /**
     * Assigned on every composition of PreLoginPager; advanceOrFinish and onResume read it, and it
     * throws if read before the pager is composed.
     */
    private lateinit var pagerState: PagerState

    /**
     * Resolved once, when the activity object is constructed; when it is null, each "has viewed"
     * check in buildOnboardingSteps fails, so those steps are shown.
     */
    private val myChartRefApi: IMyChartRefComponentAPI? =
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

    /**
     * Filled inside setContent from rememberSaveable; pager indices map directly into this list.
     */
    private lateinit var pages: ArrayList<IOnboardingComponentAPI.OnboardingStep>

    /**
     * The same steps without WELCOME, given to every step view as onboardingSteps for its progress
     * indicator.
     */
    private lateinit var preLoginProgressDots: List<IOnboardingComponentAPI.OnboardingStep>

    /**
     * Captured from LocalContext during composition; advanceOrFinish finishes the activity through
     * it.
     */
    private lateinit var pagerContext: Context

    private lateinit var coroutineScope: CoroutineScope

    /**
     * Both launchers are registered as property initializers, which satisfies the platform rule
     * that registerForActivityResult runs before the activity is started.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onNotificationPermissionResult(permissions)
    }

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onLocationPermissionResult(permissions)
    }

    /**
     * The grant map is ignored: the prompt is recorded as shown and the flow moves on whether the
     * user allowed or denied.
     */
    private fun onNotificationPermissionResult(permissions: Map<String, Boolean>) {
        OnboardingLoadingUtil.onPermissionRequestFinished(this)
        getApplicationAPI()?.setNotificationsPromptShown()
        advanceOrFinish()
    }

    /**
     * The runtime notification permission exists only from API 33 (TIRAMISU), so older devices
     * skip straight to the next step with no dialog.
     */
    private fun requestNotificationPermissionIfNeeded(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission(context)
        } else {
            advanceOrFinish()
        }
    }

    private fun requestNotificationPermission(context: Context) {
        // Starts the loading state before the system dialog appears;
        // onNotificationPermissionResult ends it when the result comes back.
        OnboardingLoadingUtil.onPermissionRequestStarted(context)
        PermissionUtil.requestGroupPermissions(this, PermissionGroup.NOTIFICATION, notificationPermissionLauncher)
    }

    /**
     * As with notifications, the outcome of the location request doesn't matter; only the "prompt
     * shown" flag is written before advancing.
     */
    private fun onLocationPermissionResult(permissions: Map<String, Boolean>) {
        OnboardingLoadingUtil.onPermissionRequestFinished(this)
        if (myChartRefApi != null) myChartRefApi!!.setLocationPromptShown()
        advanceOrFinish()
    }

    private fun requestLocationPermission(context: Context) {
        OnboardingLoadingUtil.onPermissionRequestStarted(context)
        PermissionUtil.requestGroupPermissions(this, PermissionGroup.LOCATION, locationPermissionLauncher)
    }

    /**
     * Chooses between scrolling forward and finishing, based on the pager position and whether the
     * auth component wants the org selection step skipped.
     */
    private fun advanceOrFinish() {
        val authApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(
            ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java
        )
        // Example: with 3 pages on page 1, hasNext is true (2 < 3) but 1 + 2 < 3 is false, so the
        // next page is the last one and the auth check decides; on page 0 the first clause alone
        // lets the pager advance.
        val hasNext = pagerState.currentPage + 1 < pagerState.pageCount
        // When the next page is the last one and the org selection step should be skipped, finish instead
        val canShowOrgSelectionNext =
            hasNext && (pagerState.currentPage + 2 < pagerState.pageCount || (authApi == null || !authApi.shouldSkipOnboardingOrgSelectionStep(
                this
            )))
        if (canShowOrgSelectionNext) {
            // The scroll runs asynchronously in the composition scope, so currentPage changes only
            // after the animation, not when this call returns.
            coroutineScope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
            // Clears any loading state from a permission request, the same way the permission
            // result handlers do.
            OnboardingLoadingUtil.onPermissionRequestFinished(this)
        }
        else {
            // When the composition context is not an Activity, nothing happens and the pager stays
            // on its current page.
            val context = pagerContext
            if (context is Activity) {
                context.finish()
            }
        }
    }

    /**
     * Advances first, which on the final page finishes this activity; finish only schedules
     * teardown, so the org selection activity started next still launches. If the MyChartRef API
     * or its intent is null, only the advance happens.
     */
    private fun openOrgSelection(context: Context) {
        advanceOrFinish()
        val myChartRefApi = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
        )
        myChartRefApi?.getOrgSelectionIntent(context)?.let { startActivity(it) }
    }

    private fun openUnusedAppSettings(context: Context) {
        // A negative request code means no result is delivered, so a return from settings is
        // detected in onResume instead.
        startActivityForResult(
            IntentCompat.createManageUnusedAppRestrictionsIntent(context, packageName), -1
        )
    }

    /**
     * Records the hibernation prompt as shown even though the user declined to open settings.
     */
    private fun skipAppHibernation() {
        getApplicationAPI()?.setAppHibernationPromptShown()
        advanceOrFinish()
    }

    private fun onAppHibernationSettingsClick(context: Context) {
        // The flag is written before leaving for settings, so the step is not offered again even
        // if the user backs out without changing anything.
        getApplicationAPI()?.setAppHibernationPromptShown()
        openUnusedAppSettings(context)
    }

    /**
     * Closes any open MyChartRef dialogs before moving off the welcome page.
     */
    private fun onWelcomeDone() {
        getMyChartRefAPI()?.dismissDialogs()
        advanceOrFinish()
    }

    private fun onLocationEnableClick(context: Context) {
        requestLocationPermission(context)
    }

    /**
     * Builds the step list in a fixed order (WELCOME, NOTIFICATIONS, APP_HIBERNATION, LOCATION,
     * ORG_SELECTION) and leaves out each step whose condition already holds. Example: with
     * notifications enabled, only location viewed and a non-single-instance app, the result is
     * [NOTIFICATIONS, APP_HIBERNATION, ORG_SELECTION].
     */
    private fun buildOnboardingSteps(): ArrayList<IOnboardingComponentAPI.OnboardingStep> {
        val applicationComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application, IApplicationComponentAPI::class.java
        )
        var welcome = true
        var notifications = true
        var appHibernation = true
        var location = true
        var orgSelection = true

        val steps = ArrayList<IOnboardingComponentAPI.OnboardingStep>()

        // WELCOME is left out when notifications are already enabled, even if the notifications
        // onboarding itself was never viewed.
        if (myChartRefApi != null && myChartRefApi.isNotificationsEnabled(this)) {
            welcome = false
        }
        if (welcome) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.WELCOME)
        }

        if (myChartRefApi != null && myChartRefApi.hasUserViewedNotificationsOnboarding()) {
            notifications = false
        }
        if (notifications) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.NOTIFICATIONS)
        }

        if (myChartRefApi != null && myChartRefApi.hasUserViewedAppHibernationOnboarding()) {
            appHibernation = false
        }
        if (appHibernation) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.APP_HIBERNATION)
        }

        if (myChartRefApi != null && myChartRefApi.hasUserViewedLocationOnboarding()) {
            location = false
        }
        if (location) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.LOCATION)
        }

        // Org selection is left out when the Application API is missing or the app is a
        // single-instance submitted build, so such flows end on their last permission step.
        if (applicationComponentAPI == null || applicationComponentAPI.isEpicSubmittedApp(
                IApplicationComponentAPI.EpicSubmittedServerType.SINGLE_INSTANCE
            )
        ) {
            orgSelection = false
        }
        if (orgSelection) {
            steps.add(IOnboardingComponentAPI.OnboardingStep.ORG_SELECTION)
        }

        return steps
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rememberSaveable keeps the first computed list across recomposition and recreation,
            // so recording a prompt as shown mid-flow doesn't drop pages and shift the pager
            // indices.
            pages = rememberSaveable { buildOnboardingSteps() }
            // Example: pages [WELCOME, NOTIFICATIONS, LOCATION] give dots [NOTIFICATIONS,
            // LOCATION].
            preLoginProgressDots = pages.filter { it != IOnboardingComponentAPI.OnboardingStep.WELCOME }
            Surface(modifier = Modifier.fillMaxSize()) {
                PreLoginPager()
            }
        }
    }

    /**
     * Handles the return from the unused-app-restrictions settings screen opened on the
     * hibernation step.
     */
    override fun onResume() {
        try {
            val currentStep = pages[pagerState.currentPage]
            if (currentStep == IOnboardingComponentAPI.OnboardingStep.APP_HIBERNATION) {
                val myChartRefAPI = getMyChartRefAPI()
                // Advances only once the restrictions are actually disabled; otherwise the user
                // stays on the hibernation page and can retry or skip.
                if (myChartRefAPI != null && myChartRefAPI.areUnusedAppRestrictionsDisabled(this)) {
                    // The advance is posted to the main looper with a 250 ms delay rather than run
                    // inline in onResume.
                    Handler(Looper.getMainLooper()).postDelayed({ this.advanceOrFinish() }, 250L)
                }
            }
        }
        catch (e: Exception) {
            // The pager may not be composed yet
        }
        // super.onResume runs after the check, including when the check threw and was caught.
        super.onResume()
    }

    @Composable
    fun PreLoginPager() {
        // The page count is read through a lambda over pages, so it follows that list's size.
        pagerState = rememberPagerState { pages.size }
        pagerContext = LocalContext.current
        coroutineScope = rememberCoroutineScope()
        // Each pager index is mapped to its step through pages, so pages and the pager count must
        // stay in step.
        HorizontalPager(state = pagerState) { page ->
            GetPageForPager(pages[page])
        }
    }

    @Composable
    fun GetPageForPager(step: IOnboardingComponentAPI.OnboardingStep?) {
        when (step) {
            IOnboardingComponentAPI.OnboardingStep.NOTIFICATIONS -> NotificationsView()
            IOnboardingComponentAPI.OnboardingStep.LOCATION -> LocationView()
            IOnboardingComponentAPI.OnboardingStep.APP_HIBERNATION -> AppHibernationView()
            IOnboardingComponentAPI.OnboardingStep.WELCOME -> {
                // The EULA consent document is included only when ExpirationChecker reports no
                // active session; the privacy policy document is always included.
                val eulaExpiration = if (!ExpirationChecker.hasActiveSession()) {
                    OnboardingWelcomeViewModel.ConsentDocument(
                        EulaRepository.buildEulaUri(),
                        remember { ExpirationChecker::recordRefreshTime }
                    )
                } else {
                    null
                }
                val privacyPolicy = OnboardingWelcomeViewModel.ConsentDocument(
                    PrivacyPolicyRepository.getPrivacyPolicyUri(),
                    remember { OnboardingStatusChecker::recordPrompt }
                )
                // Both consent documents go into a single Welcome workflow, and completing the nav
                // host hands control to onWelcomeDone.
                val workflow = OnboardingWelcomeViewModel.Workflow.Welcome(eulaExpiration, privacyPolicy)
                OnboardingWelcomeNavHost(
                    workflow = workflow,
                    onWorkflowComplete = { onWelcomeDone() }
                )
            }

            IOnboardingComponentAPI.OnboardingStep.ORG_SELECTION -> OrgSelectionView()
            else -> Spacer(modifier = Modifier.fillMaxSize())
        }
    }

    @Composable
    fun NotificationsView() {
        val context = LocalContext.current
        val details = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.NOTIFICATIONS,
            onboardingSteps = preLoginProgressDots,
            headerTitle = context.getString(R.string.wp_onboarding_notifications),
            headerImage = R.drawable.phone_with_bell,
            bodyCaption = context.getString(R.string.wp_onboarding_notifications_title),
            bodyContent = context.getString(R.string.wp_onboarding_notifications_content),
            positiveButtonText = context.getString(R.string.wp_core_generic_continue),
            showProgressIndicator = true,
            positiveButtonAction = { requestNotificationPermissionIfNeeded(context) }
        )
        OnboardingWorkflowStepView(
            details = details
        )
    }

    @Composable
    fun OrgSelectionView() {
        val context = LocalContext.current
        val details = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.ORG_SELECTION,
            onboardingSteps = preLoginProgressDots,
            headerTitle = getString(R.string.wp_onboarding_org_select_title),
            headerImage = R.drawable.wp_globe_hospitalbuilding,
            bodyCaption = getString(R.string.wp_onboarding_org_select_body_caption),
            bodyContent = getString(R.string.wp_onboarding_org_select_body_line_1) +
                    "\n\n" +
                    getString(R.string.wp_onboarding_org_select_body_line_2),
            positiveButtonText = getString(R.string.wp_onboarding_org_select_positive_button_text),
            negativeButtonText = getString(R.string.wp_org_selection_scan_qr_code),
            showProgressIndicator = true,
            positiveButtonAction = { openOrgSelection(context) },
            negativeButtonAction = {
                ComponentAPIProvider.getComponentAPI(
                    ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
                )?.showScanQrCodePrompt(context)
            },
            negativeButtonPriority = TernaryPriority.Secondary
        )
        OnboardingWorkflowStepView(
            details = details
        )
    }

    @Composable
    fun AppHibernationView() {
        val context = LocalContext.current
        val applicationComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application, IApplicationComponentAPI::class.java
        )
        val details = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.APP_HIBERNATION,
            onboardingSteps = preLoginProgressDots,
            headerTitle = context.getString(R.string.wp_onboarding_app_hibernation),
            headerImage = R.drawable.phone_bell_with_slash,
            bodyCaption = context.getString(
                R.string.wp_onboarding_app_hibernation_title,
                applicationComponentAPI?.getAppName(context)
            ),
            bodyContent = context.getString(
                R.string.wp_onboarding_app_hibernation_content, applicationComponentAPI?.getAppName(context)
            ) +
                    "\n\n" +
                    context.getString(R.string.wp_onboarding_app_hibernation_settings_intro) +
                    "\n" +
                    "\u2022 " +
                    context.getString(R.string.wp_onboarding_app_hibernation_setting_option_1) +
                    "\n" +
                    "\u2022 " +
                    context.getString(R.string.wp_onboarding_app_hibernation_setting_option_2) +
                    "\n" +
                    "\u2022 " +
                    context.getString(R.string.wp_onboarding_app_hibernation_setting_option_3) +
                    "\n" +
                    "\u2022 " +
                    context.getString(R.string.wp_onboarding_app_hibernation_setting_option_4),
            positiveButtonText = context.getString(R.string.wp_generic_go_to_settings),
            positiveButtonIcon = R.drawable.box_with_outward_arrow,
            positiveButtonControlTypeOverride = LegacyControlType.LINK,
            negativeButtonText = getString(R.string.wp_onboarding_skip_button),
            showProgressIndicator = true,
            isPositiveButtonIconAfterText = true,
            positiveButtonAction = { onAppHibernationSettingsClick(context) },
            negativeButtonAction = { skipAppHibernation() }
        )
        OnboardingWorkflowStepView(
            details = details
        )
    }

    @Composable
    fun LocationView() {
        val context = LocalContext.current
        val applicationComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application, IApplicationComponentAPI::class.java
        )
        val details = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.LOCATION,
            onboardingSteps = preLoginProgressDots,
            headerTitle = context.getString(R.string.wp_onboarding_location),
            headerImage = R.drawable.globe_with_pin,
            bodyCaption = context.getString(R.string.wp_onboarding_location_title),
            bodyContent = context.getString(
                R.string.wp_onboarding_location_content, applicationComponentAPI?.getAppName(context)
            ),
            positiveButtonText = context.getString(R.string.wp_core_generic_continue),
            showProgressIndicator = true,
            positiveButtonAction = { onLocationEnableClick(context) }
        )
        OnboardingWorkflowStepView(
            details = details
        )
    }
}
