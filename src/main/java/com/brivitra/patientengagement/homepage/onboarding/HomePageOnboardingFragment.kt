/*
 * Shows a Compose horizontal pager of home-page onboarding steps and reports to the listener when
 * onboarding ends. configure must run before onCreateView, because buildSteps reads the user
 * context to decide the step list and finishes onboarding at once when that list stays empty.
 * Pager stores its pager state and coroutine scope in fields that goToNextPage and
 * goToPreviousPage later use, so the button actions depend on Pager having composed first. The
 * welcome step's link starts a video lookup whose LiveData result goes to VideoResponseObserver,
 * which opens the video or shows an error toast and then broadcasts that loading is done.
 */
package com.brivitra.patientengagement.homepage.onboarding

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.model.VideoResponse
import com.brivitra.patientengagement.core.model.VideoResponseViewModel
import com.brivitra.patientengagement.core.onboarding.IOnboardingListener
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.homepage.WindowInsetsProvider
import com.brivitra.patientengagement.homepage.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A [Fragment] to display a view to onboard users who are new to the home page.
 */
class HomePageOnboardingFragment : Fragment() {
    private var listener: IOnboardingListener? = null
    private var userContext: UserContext? = null
    private var componentHost: IComponentHost? = null
    /**
     * Both lateinit fields are assigned during composition of Pager, and reading either one before
     * that throws.
     */
    private lateinit var pagerState: PagerState
    private lateinit var navigatorCoroutineScope: CoroutineScope
    private val videoName = "OnboardingVideoWelcomeMobile"
    private val onboardingCompleteKey = "isOnboardingComplete"

    /**
     * Filled only by buildSteps. Its size sets the pager's page count and the point where
     * goToNextPage finishes instead of scrolling.
     */
    private val steps: ArrayList<IOnboardingComponentAPI.OnboardingStep> = arrayListOf()
    /**
     * Resolved when the fragment is constructed and may be null. When it is null, no steps are
     * built and no step view is drawn.
     */
    private val onboardingApi = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The status bar is greyed here and is set back to transparent only in finishOnboarding.
        this.dimStatusBar()
        // Runs on every view creation, so the steps follow the current preference and user. The
        // ComposeView is still returned even if this call finishes onboarding.
        buildSteps()

        return ComposeView(requireContext()).apply {
            setContent {
                Pager()
            }
        }
    }

    /**
     * Configures the fragment views contents based on the given dependencies used for the Onboarding process.
     * @param userContext  The current user context for which this onboarding session is being performed.
     * @param listener A listener for callbacks relating to the onboarding process.
     * @param componentHost An interface for supporting navigation from within the onboarding process.
     */
    fun configure(userContext: UserContext?, listener: IOnboardingListener?, componentHost: IComponentHost?) {
        this.userContext = userContext
        this.listener = listener
        this.componentHost = componentHost
    }

    /**
     * Builds insets whose top comes from the first group of inset types and whose left and right
     * come from the second group, with no bottom inset.
     */
    private fun adjustWindowInsets(it: WindowInsetsCompat): WindowInsetsCompat {
        // Example: status-bar group top 24 and system-bar group left 0, right 48 give insets (0,
        // 24, 48, 0), which are then set for all three types.
        val oldPadding = it.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.navigationBars())
        val newPadding = it.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.navigationBars())
        val resultantInsets = Insets.of(newPadding.left, oldPadding.top, newPadding.right, 0)

        return WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(),
                resultantInsets)
            .setInsets(WindowInsetsCompat.Type.systemBars(),
                resultantInsets)
            .setInsets(WindowInsetsCompat.Type.navigationBars(),
                resultantInsets)
            .build()
    }

    @Composable
    fun Pager() {
        // The page-count lambda reads steps.size, so the pager has exactly as many pages as
        // buildSteps produced.
        pagerState = rememberPagerState { steps.size }
        // The scope is tied to this composition, so scroll animations launched from the buttons
        // are cancelled if Pager leaves composition.
        navigatorCoroutineScope = rememberCoroutineScope()

        Box {
            // Swiping is turned off, so pages change only through the positive and negative button
            // actions.
            HorizontalPager(state = pagerState, userScrollEnabled = false) {
                StepPage()
            }
        }
    }

    @Composable
    fun StepPage() {
        val context = LocalContext.current

        val firstName = userContext?.getUser()?.getNickname()
        val orgName = userContext?.getOrganization()?.getOrganizationName()

        // Every page shows the welcome step. The nickname and organization name fill the format
        // strings and may be null.
        val onboardingDetails = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME,
            onboardingSteps = listOf(IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME),
            headerTitle = context.getString(R.string.wp_home_onboarding_welcome_header, orgName),
            headerImage = R.drawable.onboarding_welcome,
            bodyCaption = context.getString(R.string.wp_home_onboarding_welcome_title, firstName),
            bodyContent = context.getString(R.string.wp_home_onboarding_welcome_description),
            bodyLinkAction = { loadWelcomeVideo() },
            positiveButtonText = context.getString(R.string.wp_core_onboarding_complete),
            negativeButtonText = context.getString(R.string.wp_core_onboarding_back),
            positiveButtonAction = { goToNextPage() },
            negativeButtonAction = { goToPreviousPage() },
            showProgressIndicator = false)
        // Insets from WindowInsetsProvider, when present, are reshaped by adjustWindowInsets
        // before the step view receives them; otherwise null is passed.
        onboardingApi?.
        OnboardingStepView(details = onboardingDetails, windowInsets =
        WindowInsetsProvider.windowInsetsState()
            .value?.let { adjustWindowInsets(it) })
    }

    private fun showVideo(videoUrl: String) {
        // Without a component host, nothing opens and the video is not logged as opened or viewed.
        componentHost?.let {
            val videoFragment = EmbeddedVideoFragment.newInstance(videoUrl)
            videoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0)
            it.navigateTo(videoFragment, NavigationType.ALERT)
            VideoResponseViewModel.logVideoOpened(videoName)
            VideoResponseViewModel.markVideoViewed(videoName)
        }
    }

    /**
     * Scrolls back one page, using the scope stored by Pager.
     */
    private fun goToPreviousPage() {
        navigatorCoroutineScope.launch {
            pagerState.animateScrollToPage(
                pagerState.currentPage - 1
            )
        }
    }

    private fun goToNextPage() {
        // Example: with one step on page 0, the target of 1 is not below size 1, so onboarding
        // finishes instead of scrolling.
        val targetPage = pagerState.currentPage + 1

        if (targetPage >= steps.size) {
            finishOnboarding()
        } else {
            navigatorCoroutineScope.launch {
                pagerState.animateScrollToPage(
                    pagerState.currentPage + 1
                )
            }
        }
    }

    /**
     * Restores the status bar before reporting completion to the listener with true.
     */
    private fun finishOnboarding() {
        restoreStatusBar()
        listener?.onOnboardingComplete(true)
    }

    private fun buildSteps() {
        // Without the onboarding API or a user context, the method returns before clearing or
        // finishing, so steps stay as they were.
        onboardingApi ?: return

        val currentUserContext = userContext ?: return

        // Cleared so that a repeated view creation does not add the welcome step twice.
        steps.clear()

        // The preferences file and the key share one name. The welcome step is added only when the
        // stored value equals the default given for a missing key and the user has a patient.
        val prefs = activity?.applicationContext?.getSharedPreferences(onboardingCompleteKey, Context.MODE_PRIVATE)
        if (prefs?.getString(onboardingCompleteKey, "") == "") {
            val account = currentUserContext.getUser()?.getPatient()
            account?.let {
                steps.add(IOnboardingComponentAPI.OnboardingStep.HOME_PAGE_WELCOME)
            }
        }

        // Having no step to show ends onboarding immediately, and this also restores the status
        // bar.
        if (steps.isEmpty()) {
            finishOnboarding()
        }
    }

    companion object

    private fun loadWelcomeVideo() {
        val currentUserContext = userContext

        // Only organizations with the how-to videos feature fetch a video. Otherwise, the
        // loading-done broadcast is still sent right away.
        if (currentUserContext != null && currentUserContext.getOrganization()?.isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS) == true) {
            // The view model is scoped to this fragment, and the observer below is bound to the
            // view lifecycle so that it stops with the view.
            val videoResponseLiveData = ViewModelProvider(this).get(VideoResponseViewModel::class.java).getVideoResponse(currentUserContext, videoName)

            videoResponseLiveData
                .observe(viewLifecycleOwner, VideoResponseObserver(videoResponseLiveData, this))
        } else {
            sendVideoLoadingDone()
        }
    }

    /**
     * Sent after every video lookup attempt, whether it opened a video, showed an error or was
     * skipped.
     */
    private fun sendVideoLoadingDone() {
        context?.let {
            BroadcastManager.sendBroadcastAction(
                it,
                "com.brivitra.patientengagement.homepage.onboarding.WATCH_VIDEO_LOADING_DONE"
            )
        }
    }

    /**
     * Both status-bar methods call requireActivity, so they throw if the fragment is not attached.
     */
    private fun dimStatusBar() {
        requireActivity().window.statusBarColor = Color.GRAY
    }

    private fun restoreStatusBar() {
        requireActivity().window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Handles a single response. It removes itself from the LiveData first, so later emissions
     * from the same LiveData are ignored.
     */
    class VideoResponseObserver(private val videoResponseLiveData: LiveData<out VideoResponse?>,
                                private val fragment: HomePageOnboardingFragment) :
        Observer<VideoResponse?> {
        fun onVideoResponse(response: VideoResponse?) {
            videoResponseLiveData.removeObserver(this)
            val videoUrl = response?.getVideoUrl()
            // A null response, a null URL and a blank URL all lead to the error toast, which is
            // shown only while the fragment still has a context.
            if (videoUrl.isNullOrBlank()) {
                val context = fragment.context
                if (context != null) {
                    Toast.makeText(
                        context,
                        R.string.wp_generic_servererror,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                fragment.showVideo(videoUrl)
            }
            // Runs after both branches, so the broadcast follows both a shown video and an error.
            fragment.sendVideoLoadingDone()
        }

        /**
         * LiveData calls this on each emission, and it hands the value to onVideoResponse.
         */
        override fun onChanged(response: VideoResponse?) {
            onVideoResponse(response)
        }
    }
}
