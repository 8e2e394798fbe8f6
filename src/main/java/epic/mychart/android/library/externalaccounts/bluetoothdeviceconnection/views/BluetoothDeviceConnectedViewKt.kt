/*
 * Renders the final "device connected" step of the Bluetooth onboarding workflow by filling an
 * OnboardingDetails record and handing it to whatever onboarding component is registered. The
 * caption and body text come from two private helpers that switch to proxy wording when the
 * selected patient is a proxy subject, passing that patient's full name into the strings. The
 * finish button ends the workflow through the view model, and the step list and device name also
 * come from the view model.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BleOnboardingViewModel
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType

@Composable
internal fun BluetoothDeviceConnectedView(
    viewModel: BleOnboardingViewModel,
    contentInsets: WindowInsetsCompat? = null,
    includeNavigationInsets: Boolean = true
) {
    val context = LocalContext.current
    // fullname doubles as the proxy flag for both helpers: it is non-null only when a patient is
    // selected and that patient is a proxy subject, so having no selected patient, or one who is
    // not a proxy subject, yields null and the non-proxy strings.
    val selectedPatient = WPUser.getSelectedPatient()
    val fullname = if (selectedPatient != null && selectedPatient.isProxySubject()) {
        selectedPatient.getFullname()
    } else {
        null
    }
    // The header title and its accessibility label share one format string and differ only in
    // which Bluetooth name resource is inserted, so screen readers get their own wording of the
    // name.
    val details = IOnboardingComponentAPI.OnboardingDetails(
        currentStep = IOnboardingComponentAPI.OnboardingStep.BLE_DEVICE_CONNECTED,
        onboardingSteps = viewModel.onboardingSteps,
        headerTitle = context.getString(R.string.wp_bluetooth_device_connection_workflow_title, context.getString(R.string.wp_bluetooth_name)),
        headerTitleAccessibilityLabel = context.getString(R.string.wp_bluetooth_device_connection_workflow_title, context.getString(R.string.wp_bluetooth_name_accessibility)),
        headerImage = R.drawable.wp_connected_device,
        bodyCaption = connectedCaption(context, fullname),
        bodyContent = connectedBody(context, viewModel.getDeviceName(), fullname),
        positiveButtonText = context.getString(R.string.wp_generic_finish),
        positiveButtonAction = { viewModel.dismissWorkflow() },
        showProgressIndicator = true
    )
    // Nothing is shown when no onboarding component is registered.
    ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        ?.OnboardingStepView(details, contentInsets, includeNavigationInsets)
}

/**
 * Picks the proxy caption, formatted with the subject's name, when fullname is present; otherwise
 * it uses the generic caption with no arguments.
 */
private fun connectedCaption(context: Context, fullname: String?): String {
    return if (fullname != null) {
        context.getString(R.string.wp_bluetooth_device_connection_successful_body_caption_proxy, fullname)
    } else {
        context.getString(R.string.wp_bluetooth_device_connection_successful_body_caption)
    }
}

private fun connectedBody(context: Context, deviceName: String?, fullname: String?): String {
    // Returns an empty body rather than partial text when nullIfEmpty gives null for the device
    // name, or when there is no current server or it has no brand name.
    val brand = StringUtils.nullIfEmpty(deviceName) ?: return ""
    val webServer = WebServer.currentServer
    val mychartBrand = webServer?.myChartBrandName ?: return ""
    val trackMyHealth = BaseFeatureType.TRACK_MY_HEALTH.getName(context)

    // Both format strings take the device name, the server's brand name and the Track My Health
    // feature name in that order; the proxy form adds the subject's name as a fourth argument.
    return if (fullname != null) {
        context.getString(
            R.string.wp_bluetooth_device_connection_successful_body_content_proxy,
            brand,
            mychartBrand,
            trackMyHealth,
            fullname
        )
    } else {
        context.getString(
            R.string.wp_bluetooth_device_connection_successful_body_content,
            brand,
            mychartBrand,
            trackMyHealth
        )
    }
}
