/*
 * Holds composable lambdas for the disable-appointment-arrival screen so each is built once and
 * reused across recompositions; only the body and header-image lambdas are exposed, each through a
 * getter. The body fills its description with the application name from MyChartManager.
 */
package epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager

/**
 * Singleton lambda container for DisableAppointmentArrivalFragment.
 */
object ComposableSingletonsDisableAppointmentArrivalFragmentKt {

    /**
     * The Boolean argument is ignored, so the same onboarding image is shown whatever the flag's
     * value.
     */
    private val HeaderImageLambda: @Composable (Boolean) -> Unit = { capturedWorkflowOnboardingModeInd ->
        // Header image
        BasicHeaderImageView(
            imageId = R.drawable.appointmentarrival_onboardingimage,
        )
    }

    /**
     * Reads LocalContext.current, so it can only be invoked inside a composition; both strings are
     * resolved again on each call.
     */
    private val BodyLambda: @Composable () -> Unit = {
        val context = LocalContext.current

        // Body
        BasicBodyView(
            heading = context.getString(R.string.wp_account_settings_disable_appointment_arrival_header),
            content = context.getString(
                R.string.wp_account_settings_disable_appointment_arrival_description,
                MyChartManager.getApplicationName(context)
            ),
        )
    }

    private val FragmentLambda: @Composable () -> Unit = {
        DisableAppointmentArrivalFragment().RenderFragmentContent()
    }

    val BodyLambdaProperty: @Composable () -> Unit
        get() = BodyLambda

    val HeaderImageLambdaProperty: @Composable (Boolean) -> Unit
        get() = HeaderImageLambda
}
