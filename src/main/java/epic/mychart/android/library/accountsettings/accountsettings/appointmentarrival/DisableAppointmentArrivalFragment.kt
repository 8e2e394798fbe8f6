/*
 * Lets the user turn off appointment arrival from a screen hosted in ComponentActivity, built as a
 * captured-workflow view with a header image, a body naming the application, and two stacked
 * buttons. Confirming stores the setting as disabled, stops arrival monitoring, broadcasts the
 * change, sets RESULT_OK on the hosting activity and closes the component. Cancelling, through
 * either the secondary button or the workflow's own cancel button, closes it without setting any
 * result. The header and body lambdas are file-level values shared by every instance, and
 * makeIntent wraps a new instance in a ComponentActivity intent.
 */
package epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.BaseApplication
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager
import epic.mychart.android.library.utilities.LocationUtil

/**
 * Fragment housing the ComposableContent of DisableAppointmentArrivalFragment, meant to be used within a ComponentActivity.
 */
class DisableAppointmentArrivalFragment : ComposableHostComponentFragment() {

    companion object {
        /**
         * Each call creates a fresh fragment instance. A caller that starts this intent for a
         * result receives RESULT_OK only after the user confirms.
         */
        fun makeIntent(context: Context): Intent {
            return ComponentActivity.createIntent(context, DisableAppointmentArrivalFragment())
        }
    }

    @Composable
    override fun ComposableContent(
        topBarHeight: Float,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            // Progress dots are disabled because this is a single-step screen. Both cancel paths
            // close the component by its id and never touch the activity result, so the confirm
            // button is the only path that reports success.
            CapturedWorkflowView(
                details = CapturedWorkflowDetails(
                    activityTitle = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_title),
                    headerImageContent = headerImage,
                    bodyContent = body,
                    buttonContent = {
                        CoreButtonSet(
                            direction = CoreButtonSetLayoutDirection.Vertical
                        ) {
                            // Confirmation button
                            StandardButton(
                                text = stringResource(R.string.wp_account_settings_disable_appointment_arrival_action),
                                priority = TernaryPriority.Primary,
                                testTag = "disableAppointmentArrival_confirm",
                                onPress = { disableAppointmentArrival() }
                            )
                            // Cancel button
                            StandardButton(
                                text = stringResource(id = R.string.wp_generic_button_title_cancel),
                                priority = TernaryPriority.Secondary,
                                testTag = "disableAppointmentArrival_cancel",
                                onPress = { getComponentHost()?.closeComponent(id) }
                            )
                        }
                    },
                    progressDots = null,
                    showCancelButton = true,
                    onCancelButtonPressed = { getComponentHost()?.closeComponent(id) }
                ),
                insetsState.value
            )
        }
    }

    @Composable
    override fun getTitle(): String {
        // Intentionally returns an empty string.
        return ""
    }

    /**
     * The screen draws edge to edge with neither a top bar nor a close button, so the user can
     * leave only through the workflow's cancel button or the two buttons in the button set.
     */
    override val isFullBleed: Boolean get() {
        return true
    }

    override val shouldShowCloseButton: Boolean get() {
        return false
    }

    override val shouldShowTopBar: Boolean get() {
        return false
    }

    /**
     * Runs only when the confirm button is pressed. The setting is stored as disabled and
     * monitoring is stopped before the broadcast goes out, so receivers act only after both
     * changes are in place. requireContext throws if the fragment is no longer attached.
     */
    private fun disableAppointmentArrival() {
        LocationUtil.setArrivalEnabled(false)
        AppointmentArrivalMonitoringManager.stopMonitoring(requireContext())

        // Notify listeners that the appointment arrival setting changed
        BroadcastManager.sendBroadcastAction(
            requireContext(),
            "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED"
        )

        // The result is set before the component closes, so it is already in place when the screen
        // goes away. If there is no activity or no component host, the matching step is skipped
        // without any error.
        activity?.setResult(Activity.RESULT_OK)
        getComponentHost()?.closeComponent(id)
    }
}

/**
 * The header image; the onboarding flag is accepted to fit the header slot, but the same image is
 * shown either way.
 */
private val headerImage: @Composable (Boolean) -> Unit = { _ ->
    BasicHeaderImageView(imageId = R.drawable.appointmentarrival_onboardingimage)
}

/**
 * The body: a header and a description that names the application.
 */
private val body: @Composable () -> Unit = {
    val context = LocalContext.current
    BasicBodyView(
        heading = context.getString(R.string.wp_account_settings_disable_appointment_arrival_header),
        content = context.getString(
            R.string.wp_account_settings_disable_appointment_arrival_description,
            BaseApplication.getApplicationName(context)
        )
    )
}
