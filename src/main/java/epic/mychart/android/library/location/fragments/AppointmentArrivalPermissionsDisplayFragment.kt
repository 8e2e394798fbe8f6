/*
 * Shows the appointment arrival permission screen as a full-bleed captured workflow page, with no
 * top bar and no close button. newInstance stores the UserContext in the fragment arguments.
 * ComposableContent reads it back through getUserContext and passes it to
 * PermissionFragmentContainer as the body content. The cancel button asks the component host to
 * close this component by its id.
 */
package epic.mychart.android.library.location.fragments

import android.os.Build
import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.R

internal class AppointmentArrivalPermissionsDisplayFragment : ComposableHostComponentFragment() {
    companion object {
        fun newInstance(userContext: UserContext): AppointmentArrivalPermissionsDisplayFragment {
            val fragment = AppointmentArrivalPermissionsDisplayFragment()
            val args = Bundle()
            // The key must match the one getUserContext reads, or the container receives a null
            // UserContext.
            args.putParcelable(USER_CONTEXT_ARG, userContext)
            fragment.arguments = args

            return fragment
        }

        private const val USER_CONTEXT_ARG: String = "userContext"
    }

    @Composable
    override fun getTitle(): String {
        return ""
    }

    override val shouldShowTopBar: Boolean get() {
        return false
    }

    override val shouldShowCloseButton: Boolean get() {
        return false
    }

    override val isFullBleed: Boolean get() {
        return true
    }

    @Composable
    override fun ComposableContent(topBarHeightDp: Float) {
        Box(modifier = Modifier.fillMaxWidth()) {
            CapturedWorkflowView(
                details = CapturedWorkflowDetails(
                    activityTitle = LocalContext.current.getString(R.string.wp_account_settings_appointment_arrival_title),
                    headerImageContent = null,
                    bodyContent = { PermissionFragmentContainer(getUserContext()) },
                    buttonContent = {},
                    progressDots = ProgressDotDetails(1, 2),
                    showCancelButton = true,
                    onCancelButtonPressed = {
                        val host = getComponentHost()
                        host?.closeComponent(id)
                    },
                    showBackButton = false
                ),
                windowInsets = insetsState.value,
            )
        }
    }

    /**
     * Returns null when there are no arguments or they hold no UserContext, and that null is
     * passed on to the permission fragment.
     */
    private fun getUserContext() : UserContext? {
        // The typed getParcelable overload exists only from API 33 (TIRAMISU), so older versions
        // use the deprecated untyped call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable(USER_CONTEXT_ARG, UserContext::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable(USER_CONTEXT_ARG)
        }
    }
}
