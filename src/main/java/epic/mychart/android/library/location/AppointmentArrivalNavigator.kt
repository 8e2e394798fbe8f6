package epic.mychart.android.library.location

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.AccessResult
import epic.mychart.android.library.location.fragments.AppointmentArrivalOnboardingFragment
import epic.mychart.android.library.location.fragments.AppointmentArrivalPermissionsDisplayFragment
import epic.mychart.android.library.utilities.LocationUtil

/**
 * Utility object that coordinates routing related to appointment arrival onboarding and permissions.
 */
object AppointmentArrivalNavigator {

    /**
     * Creates an [Intent] used to navigate the user to the appropriate onboarding or
     * permission request screen for the appointment arrival feature. Returns `null` if
     * there is no user context or the arrival feature cannot be offered to the user.
     */
    @JvmStatic
    fun createIntent(context: Context, userContext: UserContext?): Intent? {
        if (userContext == null) {
            return null
        }
        val accessResult = AppointmentLocationManager.getAccessResult(context)
        // Only these three access results lead to a screen. Any other result returns null, so the
        // caller gets no intent.
        if (accessResult != AccessResult.ACCESS_ALLOWED &&
            accessResult != AccessResult.FEATURE_SETTING_DISABLED &&
            accessResult != AccessResult.MISSING_APP_PERMISSION
        ) {
            return null
        }

        // Once the arrival prompt has been shown, onboarding is skipped and the permissions screen
        // opens directly.
        val fragment = if (LocationUtil.isArrivalPromptShown()) {
            AppointmentArrivalPermissionsDisplayFragment.newInstance(userContext)
        } else {
            AppointmentArrivalOnboardingFragment.newInstance(userContext)
        }

        return ComponentActivity.createIntent(context, fragment)
    }

    /**
     * Processes the user's response from the arrival onboarding or permissions screens.
     */
    @JvmStatic
    fun handleArrivalChoice(activity: AppCompatActivity?, accepted: Boolean) {
        // A null activity makes the call a no-op, so neither the accept nor the decline path runs.
        if (activity == null) {
            return
        }
        if (accepted) {
            val locationProvider: DeviceLocationProvider = DeviceLocationProvider.getInstance(activity)
            // The location listener is bound to this activity before the setting-enabled broadcast
            // goes out.
            locationProvider.bindListener(activity, AppointmentLocationManager.getLocationListener(activity))
            BroadcastManager.sendBroadcastAction(
                activity,
                "epic.mychart.android.library.broadcast.AppointmentOnboarding#ACTION_APPOINTMENT_ARRIVAL_SETTING_ENABLED"
            )
        } else {
            // Declining passes null as the arrival setting, then shows the reminder as a long
            // toast.
            AppointmentLocationManager.updateArrivalSetting(activity, null)
            ToastUtil.makeText(activity, R.string.wp_appointment_arrival_decline_reminder, Toast.LENGTH_LONG).show()
        }
    }
}
