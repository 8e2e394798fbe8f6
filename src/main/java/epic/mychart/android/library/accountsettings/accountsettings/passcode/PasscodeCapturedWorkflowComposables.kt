/*
 * Collects the composable pieces for the passcode workflow screens as lambdas, so callers can plug
 * the header image and body text into a captured-workflow layout. The header and body pieces
 * render only fixed resources and hold no state.
 */
package epic.mychart.android.library.accountsettings.accountsettings.passcode

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import epic.mychart.android.library.R

internal object PasscodeCapturedWorkflowComposables {
    // Renders the fragment's content on its own, outside of a host.
    val workflowLambda: @Composable () -> Unit = {
        val component = PasscodeCapturedWorkflowFragment()
        component.FragmentContent()
    }
    /**
     * The Boolean parameter is ignored, so the same drawable appears whatever value the caller
     * passes.
     */
    val headerImageLambda: @Composable (Boolean) -> Unit = { _ ->
        BasicHeaderImageView(R.drawable.wp_passcode_captured_workflow)
    }
    /**
     * Reads the title and description strings through the current Context when composed.
     */
    val manageBodyLambda: @Composable () -> Unit = {
        BasicBodyView(
            LocalContext.current.getString(R.string.wp_account_settings_manage_passcode),
            content = LocalContext.current.getString(R.string.wp_account_settings_manage_passcode_description)
        )
    }
    /**
     * Draws the same drawable as headerImageLambda and likewise ignores its Boolean.
     */
    val headerImageAltLambda: @Composable (Boolean) -> Unit = { _ ->
        BasicHeaderImageView(R.drawable.wp_passcode_captured_workflow)
    }
}
