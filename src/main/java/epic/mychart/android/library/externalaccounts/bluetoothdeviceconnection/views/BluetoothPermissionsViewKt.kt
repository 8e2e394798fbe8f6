/*
 * Renders the permissions step of the Bluetooth onboarding workflow by filling an
 * OnboardingDetails record and passing it to the registered onboarding component. The caller
 * supplies requestPermissions, and the view model supplies the step list and closes the workflow.
 * Each string that names Bluetooth is built twice, once with the display name and once with the
 * accessibility name, so screen readers hear their own wording.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI

import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BleOnboardingViewModel

@Composable
internal fun BluetoothPermissionsView(
    requestPermissions: () -> Unit,
    viewModel: BleOnboardingViewModel,
    contentInsets: WindowInsetsCompat? = null,
    includeNavigationInsets: Boolean = true
) {
    val context = LocalContext.current
    // Both names are loaded once and reused for the title and caption pairs below.
    val bluetoothName = context.getString(R.string.wp_bluetooth_name)
    val bluetoothNameA11y = context.getString(R.string.wp_bluetooth_name_accessibility)

    // `cancelButtonAction` and `backButtonAction` both close the workflow. Only the continue button's tap
    // requests permissions.
    val details = IOnboardingComponentAPI.OnboardingDetails(
        currentStep = IOnboardingComponentAPI.OnboardingStep.BLE_PERMISSIONS,
        onboardingSteps = viewModel.onboardingSteps,
        headerTitle = context.getString(R.string.wp_bluetooth_device_connection_workflow_title, bluetoothName),
        headerTitleAccessibilityLabel = context.getString(R.string.wp_bluetooth_device_connection_workflow_title, bluetoothNameA11y),
        headerImage = R.drawable.wp_scanning_device,
        bodyCaption = context.getString(R.string.wp_bluetooth_device_connection_permissions_step_body_caption, bluetoothName),
        bodyCaptionAccessibilityLabel = context.getString(R.string.wp_bluetooth_device_connection_permissions_step_body_caption, bluetoothNameA11y),
        bodyContent = context.getString(R.string.wp_bluetooth_device_connection_permissions_body_content_android, MyChartManager.getApplicationName(LocalContext.current)),
        positiveButtonText = context.getString(R.string.wp_generic_continue),
        positiveButtonAction = { requestPermissions() },
        cancelButtonAction = { viewModel.dismissWorkflow() },
        backButtonAction = { viewModel.dismissWorkflow() },
        showProgressIndicator = true
    )
    // Nothing is shown when no onboarding component is registered.
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        ?.OnboardingStepView(details, contentInsets, includeNavigationInsets)
}
