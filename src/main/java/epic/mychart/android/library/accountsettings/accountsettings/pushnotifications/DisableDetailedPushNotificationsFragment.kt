/*
 * Shows a full-screen confirmation that turns off detailed push notifications for the current user
 * and then closes itself. createIntent wraps a new instance in ComponentActivity, and
 * ComposableContent hands CapturedWorkflowView the header image and body from
 * DisableDetailedPushNotificationsComposables plus one confirm button. The confirm button runs
 * confirmDisable, which updates the registrar, marks the activity result OK and closes the
 * component. The cancel button and the system back button only close the component and set no
 * result, so a caller started for a result can tell confirmation from dismissal.
 */
package epic.mychart.android.library.accountsettings.accountsettings.pushnotifications

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.button.ButtonFillBehavior
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.pushnotifications.PushNotificationRegistrar

internal class DisableDetailedPushNotificationsFragment : ComposableHostComponentFragment() {
    companion object {
        /**
         * Each call builds a new fragment instance and returns an Intent that hosts it in
         * ComponentActivity.
         */
        fun createIntent(context: Context): Intent {
            val fragment = DisableDetailedPushNotificationsFragment()
            return ComponentActivity.createIntent(context, fragment)
        }
    }

    /**
     * Full bleed with no top bar or close button, so the workflow view's own cancel button is the
     * only visible way out.
     */
    override val isFullBleed: Boolean get() = true

    override val shouldShowTopBar: Boolean get() = false

    override val shouldShowCloseButton: Boolean get() = false

    /**
     * Empty because the top bar that would show it is turned off.
     */
    @Composable
    override fun getTitle(): String = ""

    @Composable
    override fun ComposableContent(height: Float) = Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // No progress dots and no back button, since this flow has a single step.
        CapturedWorkflowView(
            CapturedWorkflowDetails(
                activityTitle = LocalContext.current.getString(R.string.wp_account_settings_detailed_push_notifications_disable_header),
                headerImageContent = DisableDetailedPushNotificationsComposables.transitionImageLambda,
                bodyContent = DisableDetailedPushNotificationsComposables.disableBodyLambda,
                buttonContent = {
                    StandardButton(
                        text = stringResource(id = R.string.wp_account_settings_disable_appointment_arrival_action),
                        priority = TernaryPriority.Primary,
                        onPress = ::confirmDisable,
                        testTag = "disableDetailedPush_confirm",
                        fillBehavior = ButtonFillBehavior.Fill
                    )
                },
                progressDots = null,
                showCancelButton = true,
                onCancelButtonPressed = ::dismissHost,
                showBackButton = false,
                onBackButtonPressed = null,
                onSystemBackButtonPressed = ::dismissHost
            ),
            insetsState.value
        )
    }

    /**
     * Order matters: the result is set on the activity before dismissHost closes the component.
     */
    private fun confirmDisable() {
        val user = WPUser.getUserContext()
        // Passes false to switch detailed notifications off for the user taken from
        // WPUser.getUserContext().
        PushNotificationRegistrar.updateDetailedNotifications(context, user, false, null)
        // If the fragment is no longer attached to an activity, no result is recorded.
        activity?.setResult(Activity.RESULT_OK)
        dismissHost()
    }

    private fun dismissHost() {
        // Asks the host to close the component with this fragment's id, and does nothing when
        // there is no host.
        getComponentHost()?.closeComponent(id)
    }
}
