/*
 * Shows a full-screen onboarding step for the appointment arrival feature, built in Compose from a
 * captured-workflow view whose header, body and buttons come from private composables. The user
 * context given to newInstance travels in the fragment arguments and is read back wherever the
 * brand name or the next screen needs it. Begin opens the permissions display screen as a new
 * workflow. Decline first saves this device and, whether the save succeeds, fails or errors, sends
 * the refusal through AppointmentArrivalNavigator and hides the menu. Each start marks the arrival
 * prompt as shown, which makes the navigator open the permissions screen instead of this one next
 * time.
 */
package epic.mychart.android.library.location.fragments

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.location.AppointmentArrivalNavigator
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.ThisDevice

class AppointmentArrivalOnboardingFragment : ComposableHostComponentFragment() {

    companion object {
        fun newInstance(userContext: UserContext): AppointmentArrivalOnboardingFragment {
            val fragment = AppointmentArrivalOnboardingFragment()
            val args = Bundle()
            // Stored under the userContext key that mUserContext reads. A fragment created without
            // this factory has no user context.
            args.putParcelable("userContext", userContext)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Uses an empty title.
     */
    @Composable
    override fun getTitle(): String {
        return ""
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the prompt is recorded as shown before the user picks begin
        // or decline.
        LocationUtil.setArrivalPromptShown()
    }

    /**
     * The fragment hides the close button and the top bar and draws edge to edge, so the
     * captured-workflow view supplies all the visible chrome.
     */
    override val shouldShowCloseButton: Boolean get() = false
    override val shouldShowTopBar: Boolean get() = false
    override val isFullBleed: Boolean get() {
        return true
    }

    @Composable
    override fun ComposableContent(topBarHeight: Float) {
        val context = LocalContext.current
        AnnounceForAccessibility(context.getString(R.string.wp_appointment_arrival_onboarding_announcement))
        Box(modifier = Modifier.fillMaxSize()) {
            // The progress dots put this screen at index 0 of two. When there is no user context,
            // the brand-name format argument is null.
            CapturedWorkflowView(
                details = CapturedWorkflowDetails(
                    activityTitle = context.getString(R.string.wp_account_settings_appointment_arrival_title),
                    headerImageContent = { AppointmentArrivalHeaderContent() },
                    bodyContent = {
                        BasicBodyView(
                            heading = context.getString(R.string.wp_appointment_arrival_onboarding_activity_title),
                            content = context.getString(
                                R.string.wp_appointment_arrival_onboarding_activity_explanation,
                                mUserContext?.organization?.myChartBrandName
                            )
                        )
                    },
                    buttonContent = { AppointmentArrivalButtonContent() },
                    progressDots = ProgressDotDetails(selectedIndex = 0, dotCount = 2),
                    showCancelButton = false
                ),
                windowInsets = insetsState.value
            )
        }
    }

    @Composable
    private fun AppointmentArrivalHeaderContent() {
        val context = LocalContext.current
        // The header repeats the heading and explanation text of the body, using the same strings
        // and brand-name argument.
        BasicBodyView(
            heading = context.getString(R.string.wp_appointment_arrival_onboarding_activity_title),
            content = context.getString(
                R.string.wp_appointment_arrival_onboarding_activity_explanation,
                mUserContext?.organization?.myChartBrandName
            ),
        )
    }

    @Composable
    private fun AppointmentArrivalButtonContent() {
        val context = LocalContext.current
        CoreButtonSet(
            direction = CoreButtonSetLayoutDirection.Vertical
        ) {
            StandardButton(
                text = context.getString(R.string.wp_appointment_arrival_begin_button),
                priority = TernaryPriority.Primary,
                testTag = "appointmentArrival_begin",
                onPress = {
                    startWorkflow()
                }
            )
            // The decline button runs checkLocationAccess, which saves the device and then
            // dismisses the screen. It does not request location access here.
            StandardButton(
                text = context.getString(R.string.wp_appointment_arrival_decline_button),
                priority = TernaryPriority.Secondary,
                testTag = "appointmentArrival_decline",
                onPress = {
                    checkLocationAccess()
                }
            )
        }
    }

    private fun checkLocationAccess() {
        // The device is saved with false. Every callback outcome calls dismissOnboarding, so
        // declining completes even when the save fails or errors.
        AccountSettingsRequests.saveDevice(ThisDevice.getDevice(), false, object: AccountSettingsRequests.SaveDeviceCallback {
            override fun onSaveSucceeded() {
                dismissOnboarding()
            }

            override fun onSaveFailed() {
                dismissOnboarding()
            }

            override fun onError(info: MyChartError) {
                dismissOnboarding()
            }
        })
    }

    private fun startWorkflow() {
        // With a user context, the permissions screen is opened as a new workflow and the menu is
        // hidden. Without one, only the menu is hidden.
        mUserContext?.let {
            val permissionsDisplayFragment = AppointmentArrivalPermissionsDisplayFragment.newInstance(it)
            getComponentHost()?.navigateTo(permissionsDisplayFragment, NavigationType.NEW_WORKFLOW)
            getComponentHost()?.hideMenu(id)
        } ?: getComponentHost()?.hideMenu(id)
    }

    private fun dismissOnboarding() {
        // The navigator clears the arrival setting and shows a reminder toast. If the activity is
        // not an AppCompatActivity the navigator does nothing, but the menu is still hidden.
        AppointmentArrivalNavigator.handleArrivalChoice(activity as? AppCompatActivity?, false)
        getComponentHost()?.hideMenu(id)
    }

    /**
     * The context is read from the arguments on every access. API 33 and above use the typed
     * getParcelable, and older versions use the deprecated untyped call.
     */
    private val mUserContext: UserContext?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("userContext", UserContext::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("userContext")
        }
}
