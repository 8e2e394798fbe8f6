/*
 * Runs a two-page Compose onboarding flow that asks the user to turn on detailed push
 * notifications. onCreate reads the user context and the preview flag from the intent, fixes the
 * page list, and hands rendering to a HorizontalPager that maps each onboarding step to an intro
 * or a details view built with OnboardingWorkflowStepView. Composition stores the pager state and
 * coroutine scope in fields, so the button callbacks that move between pages depend on renderPager
 * having run first. The details page's positive button asks the MyChartRef component API to enable
 * detailed push, reports the outcome by toast, and closes the activity; both cancel buttons and
 * any step past either end of the pager also close it. On each resume the activity closes itself
 * if the app's notifications are turned off.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat

import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.compat.getSerializableCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.onboarding.util.OnboardingTracking
import com.brivitra.patientengagement.onboarding.views.OnboardingWorkflowStepView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DetailedPushNotificationsOnboardingActivity : CoreActivity() {

    /**
     * Null when the intent carries no "userContext" extra; every read in this class goes through
     * safe calls, and enableDetailedPush reports failure in that case.
     */
    private var userContext: UserContext? = null

    /**
     * Assigned inside setContent before renderPager runs; holds the step order that the pager
     * indexes into and that each step view receives as onboardingSteps. Reading it before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var pages: ArrayList<IOnboardingComponentAPI.OnboardingStep>

    /**
     * These three are reassigned on every composition of renderPager; goToNextPage and
     * goToPreviousPage read pagerState and coroutineScope, so those buttons only work once the
     * pager has been composed.
     */
    private lateinit var context: Context
    private lateinit var pagerState: PagerState
    private lateinit var coroutineScope: CoroutineScope

    // Read from the "preview" extra; used for the detail rows when there is no person list
    private var skipFirstStep: Boolean = true

    /**
     * The page count is given as a lambda, so the pager reads pages.size when it needs it; with
     * the two steps from buildOnboardingSteps the pager has pages 0 and 1, and each page index is
     * looked up in pages to choose its view.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun renderPager() {
        pagerState = rememberPagerState(
            initialPage = 0,
            pageCount = { getPageCount() }
        )
        context = LocalContext.current
        coroutineScope = rememberCoroutineScope()
        HorizontalPager(state = pagerState) { page ->
            renderPage(pages[page])
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        userContext = intent.extras?.getBundleValueCompat("userContext", UserContext::class.java)
        // A missing extra resolves to false through the elvis, so the initializer's true is
        // overwritten on every onCreate; createIntent also puts false.
        skipFirstStep = intent.extras?.getSerializableCompat("preview", Boolean::class.javaObjectType) ?: false

        setContent {
            // rememberSaveable builds the list only on first composition and restores it from
            // saved instance state after recreation, so the step order survives configuration
            // changes.
            pages = rememberSaveable { buildOnboardingSteps() }
            Surface(modifier = Modifier.fillMaxSize()) {
                renderPager()
            }
        }
    }

    private fun getPageCount(): Int {
        return pages.size
    }

    /**
     * Fixed order: intro is page 0 and details is page 1; goToNextPage and goToPreviousPage rely
     * on this order to finish the activity when stepping past either end.
     */
    private fun buildOnboardingSteps() : ArrayList<IOnboardingComponentAPI.OnboardingStep> {
        return arrayListOf(IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_INTRODUCTION, IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE)
    }

    /**
     * A null step, or any step other than the two built in buildOnboardingSteps, renders an empty
     * full-size spacer instead of failing.
     */
    @Composable
    fun renderPage(step: IOnboardingComponentAPI.OnboardingStep?) {
        // Determine which page to render onto the pager
        if (step == null) {
            Spacer(modifier = Modifier.fillMaxSize())
        } else {
            when (step) {
                IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_INTRODUCTION -> renderIntroView()
                IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE -> renderDetailsView()
                else -> {
                    Spacer(modifier = Modifier.fillMaxSize())
                }
            }
        }
    }

    /**
     * Positive action enables detailed push, which also closes the activity; back returns to the
     * intro page; cancel closes without enabling anything.
     */
    @Composable
    fun renderDetailsView() {
        val context = LocalContext.current

        OnboardingWorkflowStepView(
            details = IOnboardingComponentAPI.OnboardingDetails(
                currentStep = IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE,
                onboardingSteps = pages,
                headerTitle = context.getString(R.string.wp_onboarding_detailed_push_header),
                showProgressIndicator = true,
                bodyContentView = { renderDetailsBody() },
                positiveButtonText = context.getString(R.string.wp_onboarding_detailed_push_details_positive_button_text),
                positiveButtonAction = { enableDetailedPush() },
                backButtonAction = { goToPreviousPage() },
                cancelButtonAction = { finishActivity() }
            )
        )
    }

    /**
     * The body string is formatted with the organization's brand name, read through safe calls on
     * userContext. Back and cancel both finish the activity because this is the first page.
     */
    @Composable
    fun renderIntroView() {
        val context = LocalContext.current

        val onboardingHeader = context.getString(R.string.wp_onboarding_detailed_push_header)
        val title = context.getString(R.string.wp_onboarding_detailed_push_intro_title)
        val body = context.getString(R.string.wp_onboarding_detailed_push_intro_body_line_1, userContext?.getOrganization()?.getMyChartBrandName())
        val positiveButtonLabel = context.getString(R.string.wp_onboarding_detailed_push_intro_positive_button_text)

        OnboardingWorkflowStepView(
            details = IOnboardingComponentAPI.OnboardingDetails(
                IOnboardingComponentAPI.OnboardingStep.DETAILED_PUSH_NOTIFICATION_INTRODUCTION,
                pages,
                bodyCaption = title,
                bodyContent = body,
                headerTitle = onboardingHeader,
                showProgressIndicator = true,
                positiveButtonText = positiveButtonLabel,
                positiveButtonAction = { goToNextPage() },
                backButtonAction = { finishActivity() },
                cancelButtonAction = { finishActivity() }

            )
        )
    }


    /**
     * Builds a scrollable column: a heading, up to three feature rows chosen by security points,
     * then a disclaimer and a tappable line that opens the system notification settings. The
     * introductory body line and the rows appear only when at least one row applies.
     */
    @Composable
    private fun renderDetailsBody() {
        val context = LocalContext.current
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 8.dp)
        ) 
        {
            // heading() lets screen readers announce the title as a heading, and focusable() lets
            // it receive focus.
            MyChartText(
                    text = context.getString(R.string.wp_onboarding_detailed_push_details_title),
                    modifier = Modifier
                        .align(Alignment.Start)
                        .semantics {
                            heading()
                        }
                        .focusable(),
                    fontRamp = FontRamp.H2,
                )
            // Each flag is true if any person has the security point, false if the list is empty
            // or no person has it, and falls back to skipFirstStep only when the person list
            // itself is null. Example: two persons, one with "INBOX" and neither with
            // "APPTDETAILS", gives hasMsgs true and hasAppts false, so only the messages row (plus
            // the "and more" row) is shown.
            val personList = userContext?.getPersonList()
            val hasTestsAppts = anyPersonHasSecurityPoint(
                personList,
                "LABCPTDETAILS"
            ) ?: skipFirstStep
            val hasAppts = anyPersonHasSecurityPoint(personList, "APPTDETAILS")
                ?: skipFirstStep
            val hasMsgs =
                anyPersonHasSecurityPoint(personList, "INBOX") ?: skipFirstStep
            // When all three flags are false, the body line and every row are skipped; the
            // disclaimer and settings line below still render.
            if (hasTestsAppts || hasAppts || hasMsgs) {
                MyChartText(
                    text = context.getString(R.string.wp_onboarding_detailed_push_details_body),
                    modifier = Modifier
                        .align(Alignment.Start)
                        .padding(vertical = 4.dp),
                    fontRamp = FontRamp.Body,
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (hasTestsAppts) {
                        // mergeDescendants joins the icon and both texts into one accessibility
                        // node so the row is read as a whole; the icon's null contentDescription
                        // keeps it out of that reading.
                        Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Image(
                                    painter = painterResource(R.drawable.wp_test_result),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(24.dp)
                                        .aspectRatio(1f)
                                )
                                MyChartText(
                                    text = context.getString(R.string.wp_onboarding_detailed_push_details_test_row_title),
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontRamp = FontRamp.Body,
                                )
                            }
                            // The organization's custom string is used when available; the bundled
                            // resource is used when the call yields null or there is no user
                            // context or organization.
                            MyChartText(
                                text = userContext?.getOrganization()?.getCustomString(
                                    context,
                                    IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DETAILS_TEST_RESULTS
                                ) ?: context.getString(R.string.wp_onboarding_detailed_push_details_test_row_subtext),
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontRamp = FontRamp.Subtle,
                            )
                        }
                    }
                    if (hasAppts) {
                        // Same structure as the test row, with the calendar icon and the
                        // appointments custom string falling back to its resource.
                        Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Image(
                                    painter = painterResource(R.drawable.wp_calendar),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(24.dp)
                                        .aspectRatio(1f)
                                )
                                MyChartText(
                                    text = context.getString(R.string.wp_onboarding_detailed_push_details_appointments_row_title),
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontRamp = FontRamp.Body,
                                )
                            }
                            MyChartText(
                                text = userContext?.getOrganization()?.getCustomString(
                                    context,
                                    IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DETAILS_APPOINTMENTS
                                ) ?: context.getString(R.string.wp_onboarding_detailed_push_details_appointments_row_subtext),
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontRamp = FontRamp.Subtle,
                            )
                        }
                    }
                    if (hasMsgs) {
                        // Same structure again, with the envelope icon and the messages custom
                        // string falling back to its resource.
                        Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Image(
                                    painter = painterResource(R.drawable.wp_envelope_filled),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .height(24.dp)
                                        .aspectRatio(1f)
                                )
                                MyChartText(
                                    text = context.getString(R.string.wp_onboarding_detailed_push_details_messages_row_title),
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                    fontRamp = FontRamp.Body,
                                )
                            }
                            MyChartText(
                                text = userContext?.getOrganization()?.getCustomString(
                                    context,
                                    IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DETAILS_MESSAGES
                                ) ?: context.getString(R.string.wp_onboarding_detailed_push_details_messages_row_subtext),
                                modifier = Modifier.padding(horizontal = 32.dp),
                                fontRamp = FontRamp.Subtle,
                            )
                        }
                        // This "and more" row sits inside the hasMsgs branch, so it shows only
                        // when at least one person has the "INBOX" point or the list is null and
                        // skipFirstStep is true.
                        Row(
                            modifier = Modifier.semantics(mergeDescendants = true) {},
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(R.drawable.plus_icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .height(24.dp)
                                    .aspectRatio(1f)
                            )
                            MyChartText(
                                text = context.getString(R.string.wp_onboarding_detailed_push_details_and_more_row_title),
                                modifier = Modifier.padding(horizontal = 8.dp),
                                fontRamp = FontRamp.Body,
                            )
                        }
                    }
                }
            }
         

            Spacer(modifier = Modifier.height(16.dp))

            // Follows the same custom-string-then-resource fallback as the rows, and is shown
            // regardless of the three flags.
            val disclaimerText =
                userContext?.getOrganization()?.getCustomString(
                    context,
                    IPEOrganization.OrganizationCustomString.DETAILED_PUSH_DISCLAIMER
                )
                    ?: context.getString(R.string.wp_onboarding_detailed_push_details_disclaimer_line)
            MyChartText(text = disclaimerText, fontRamp = FontRamp.Subtle)

            Spacer(modifier = Modifier.height(16.dp))

            // The click target is the whole text, not just the link segment, so tapping anywhere
            // on the line opens notification settings.
            MyChartText(
                segments = buildTurnOffSegments(context),
                modifier = Modifier
                    .semantics {
                        // This description replaces the read-out of the individual segments,
                        // combining the settings line (formatted with the brand name) with the
                        // separate accessibility link string; role Button makes screen readers
                        // announce the line as a button.
                        contentDescription = context.getString(
                            R.string.wp_onboarding_detailed_push_details_notification_settings_line,
                            userContext?.getOrganization()?.getMyChartBrandName()
                        ) + context.getString(R.string.wp_onboarding_detailed_push_details_notification_settings_ax_link)
                        role = Role.Button
                    }
                    .clickable {
                        openNotificationSettings()
                    }
            )



        }
    }

    /**
     * @return true if one of the persons in the user context has the given security point enabled,
     * false if none have it enabled,
     * null if the person list is null
     */
    private fun anyPersonHasSecurityPoint(
        persons: List<IPEPerson>?,
        securityPoint: String
    ): Boolean? {
        // any returns false for an empty list, so only a null list produces null and triggers the
        // skipFirstStep fallback in the caller.
        return persons?.any { it.hasSecurityPoint(securityPoint) }
    }

    /**
     * Produces five segments in this order: the turn-off text, a space, the settings line
     * formatted with the brand name, a space, and the link text.
     */
    private fun buildTurnOffSegments(context: Context): List<MyChartTextSegment> {
        val segments = mutableListOf<MyChartTextSegment>()
        segments.add(
            MyChartTextSegment(
                text = context.getString(R.string.wp_onboarding_detailed_push_details_turn_off_method_line),
                fontRamp = FontRamp.Subtle,
                emptyList()
            )
        )
        // Spaces are separate segments so the neighbouring strings don't run together.
        segments.add(MyChartTextSegment(" ", fontRamp = FontRamp.Subtle, emptyList()))

        segments.add(
            MyChartTextSegment(
                text = context.getString(
                    R.string.wp_onboarding_detailed_push_details_notification_settings_line,
                    userContext?.getOrganization()?.getMyChartBrandName()
                ),
                fontRamp = FontRamp.Subtle,
                emptyList()
            )
        )
        segments.add(MyChartTextSegment(" ", fontRamp = FontRamp.Subtle, emptyList()))

        // This segment uses the Link ramp, with overrideFontSizeRef pointed at the Subtle ramp
        // used by the other segments.
        segments.add(
            MyChartTextSegment(
                text = context.getString(R.string.wp_onboarding_detailed_push_details_notification_settings_link),
                fontRamp = FontRamp.Link,
                overrideFontSizeRef = FontRamp.Subtle
            )
        )

        return segments
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * With two pages: on page 0 the check 0 + 1 >= 2 fails, so it scrolls to page 1; on page 1, 2
     * >= 2 holds and the activity finishes. The scroll runs in a coroutine because
     * animateScrollToPage suspends, and the accessibility event is sent right after launching,
     * before the animation completes.
     */
    private fun goToNextPage() {
        if (pagerState.currentPage + 1 >= pagerState.pageCount) {
            finishActivity()
        } else {
            coroutineScope.launch {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
            OnboardingTracking.sendPageChangedAccessibilityEvent(this)
        }
    }

    /**
     * On page 1 it scrolls back to page 0; on page 0, -1 < 0 holds and the activity finishes, the
     * same result as the intro's back button.
     */
    private fun goToPreviousPage() {
        if (pagerState.currentPage - 1 < 0) {
            finishActivity()
        } else {
            coroutineScope.launch {
                pagerState.animateScrollToPage(pagerState.currentPage - 1)
            }
            OnboardingTracking.sendPageChangedAccessibilityEvent(this)
        }
    }



    /**
     * Looks up the MyChartRef component API by key; the lookup result is checked for null before
     * use. Without a user context the failure callback runs at once and shows the failure toast.
     * The request is made with applicationContext, and finishActivity runs right after it is
     * issued, without waiting for either callback.
     */
    private fun enableDetailedPush() {
        val myChartRefComponentAPI =
            ComponentAPIProvider.getComponentAPI(
                ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI::class.java
            )

        val callback = object : IEnableDetailedPushCallback {
            override fun onSuccess() {
                showEnableResultToast(true)
            }

            override fun onFailure() {
                showEnableResultToast(false)
            }
        }

        if (userContext == null) {
            callback.onFailure()
        }

        // Copying the mutable property into a local val lets the compiler smart-cast it to
        // non-null for the call below.
        val currentUserContext = userContext
        if (currentUserContext != null && myChartRefComponentAPI != null) {
            myChartRefComponentAPI.setDetailedPushEnabled(applicationContext, currentUserContext, true, callback)
        }

        finishActivity()
    }

    private fun openNotificationSettings() {
        // The action and extra strings are the platform's
        // Settings.ACTION_APP_NOTIFICATION_SETTINGS and Settings.EXTRA_APP_PACKAGE, which open
        // this app's notification settings page; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        // On return, onResume checks the notification setting again.
        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("android.provider.extra.APP_PACKAGE", packageName)
        startActivity(intent)
    }

    /**
     * Maps the callback outcome to either the enabled message or the failed-to-enable message and
     * shows it as a short toast.
     */
    private fun showEnableResultToast(success: Boolean) {
        val detailedPushResultString: Int = when (success) {
            true -> R.string.wp_account_settings_detailed_push_notifications_enabled
            else -> R.string.wp_account_settings_detailed_push_notifications_failed_to_enable
        }
        Toast.makeText(
            this,
            getString(detailedPushResultString),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Runs on first start and on every return, including coming back from notification settings:
     * if the app's notifications are off, it shows the need-to-enable message and closes, so the
     * flow never continues while app notifications are turned off.
     */
    override fun onResume() {
        super.onResume()
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Toast.makeText(
                this,
                getString(R.string.wp_account_settings_detailed_push_notifications_need_enable_notifications_first),
                Toast.LENGTH_SHORT
            ).show()
            finishActivity()
        }
    }

    /**
     * Builds the launch intent with the user context and preview set to false, so detail rows
     * follow the persons' security points and a null person list shows no rows.
     */
    companion object IntentFactory {

        fun createIntent(context: Context, userContext: UserContext): Intent {
            return Intent(context, DetailedPushNotificationsOnboardingActivity::class.java).apply {
                putExtra("userContext", userContext)
                putExtra("preview", false)
            }
        }
    }
}
