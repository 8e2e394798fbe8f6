/*
 * Provides the header image and body text for the screen that turns off detailed push
 * notifications, as lambdas that DisableDetailedPushNotificationsFragment passes into its workflow
 * view. Image drawables come from the onboarding R, while strings come from the library R imported
 * as LibraryR.
 */
package epic.mychart.android.library.accountsettings.accountsettings.pushnotifications

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.TransitioningHeaderImageView
import com.brivitra.patientengagement.onboarding.R
import epic.mychart.android.library.R as LibraryR

internal object DisableDetailedPushNotificationsComposables {
    // Renders the fragment's content on its own, outside of a host.
    val fragmentLambda: @Composable () -> Unit = {
        val component = DisableDetailedPushNotificationsFragment()
        component.FragmentContent()
    }
    /**
     * The first list holds the half-size drawables and the second the full-size ones, each ordered
     * detailed then standard; showFullDetails is forwarded from the workflow view to pick between
     * them.
     */
    val transitionImageLambda: @Composable (Boolean) -> Unit = { showFullDetails ->
        TransitioningHeaderImageView(
            listOf(R.drawable.phone_with_detailed_notification_half, R.drawable.phone_with_standard_notification_half),
            listOf(R.drawable.phone_with_detailed_notification, R.drawable.phone_with_standard_notification),
            showFullDetails,
            true
        )
    }
    /**
     * Title and body strings come from LibraryR, not from the onboarding R used for the images.
     */
    val disableBodyLambda: @Composable () -> Unit = {
        BasicBodyView(
            LocalContext.current.getString(LibraryR.string.wp_account_settings_detailed_push_notifications_disable_title),
            content = LocalContext.current.getString(LibraryR.string.wp_account_settings_detailed_push_notifications_disable_body)
        )
    }
}
