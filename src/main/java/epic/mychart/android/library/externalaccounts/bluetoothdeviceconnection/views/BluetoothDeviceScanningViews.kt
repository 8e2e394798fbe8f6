package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.ProvidePETheme
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.UiUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BleOnboardingViewModel
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

//region BLE Onboarding Worklow Views

/**
 * Onboarding workflow view. Used during an onboarding flow for scanning BLE devices. Contains content and views dedicated to the scanning process.
 *
 * @param viewModel The ViewModel that controls this view, as well as the onboarding flow.
 * @param windowInsetsCompat Passed through to the onboarding step view.
 * @param isEnabled Passed through to the onboarding step view.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BluetoothDeviceScanningView(
    viewModel: BleOnboardingViewModel,
    windowInsetsCompat: WindowInsetsCompat? = null,
    isEnabled: Boolean = true,
) {
    // SideEffect runs after every successful recomposition, so startScanIfIdle is called again each
    // time this view recomposes and must tolerate repeated calls.
    SideEffect { viewModel.startScanIfIdle() }

    // Skipping the partially expanded state makes the troubleshooting sheet open straight to full
    // height, with no half-height stop.
    val modalSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // False means the sheet is hidden. The flag lives only while this view stays in composition,
    // so leaving and returning starts with the sheet closed.
    val showTroubleshootingOverlay = remember { mutableStateOf(false) }
    // Collected only while the lifecycle is at least STARTED. Once a device is selected, the
    // troubleshooting button is hidden through negativeButtonText.
    val deviceSelected = viewModel.deviceSelectedFlow.collectAsStateWithLifecycle()
    // Support options shown in the troubleshooting sheet
    val emailAddress = WebServer.currentServer?.getSupportEmailAddress()
    // Both values are null when there is no current server. If both end up null or empty, the
    // sheet shows the "contact your organization" text instead of buttons.
    val phoneNumber = WebServer.currentServer?.getSupportPhoneNumber()

    // Captured here so the click lambdas below use the same context as the labels built during
    // composition.
    val context = LocalContext.current
    // Proxy subject's name, used to help set the text for the troubleshooting button
    val proxy = WPUser.getSelectedPatient()?.takeIf { it.isProxySubject() }?.getFullname()

    // Rebuilt on every recomposition, so negativeButtonText follows deviceSelected without any
    // extra wiring.
    val details = IOnboardingComponentAPI.OnboardingDetails(
        currentStep = IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING,
        onboardingSteps = viewModel.onboardingSteps,
        headerTitle = context.getString(R.string.wp_bluetooth_device_connection_workflow_title, context.getString(R.string.wp_bluetooth_name)), // Title of the onboarding step
        headerTitleAccessibilityLabel = context.getString(R.string.wp_bluetooth_device_connection_workflow_title, context.getString(R.string.wp_bluetooth_name_accessibility)), // Used as content description for the title
        headerImage = R.drawable.wp_scanning_device, // Image resource ID for the header image
        bodyContentView = {
            BodyContentView(LocalContext.current, viewModel)
        },
        positiveButtonText = context.getString(R.string.wp_generic_continue), // Text for the primary button
        negativeButtonText = openTroubleshootingLabel(context, proxy).takeIf { !deviceSelected.value }, // Text for the secondary button, hidden once a device is selected
        positiveButtonAction = { viewModel.connect(context) }, // Primary button action
        negativeButtonAction = { showTroubleshootingOverlay.value = true }, // Secondary button action, opens the troubleshooting sheet
        backButtonAction = { disconnectDevice(viewModel) },
        cancelButtonAction = { disconnectDevice(viewModel) },
        showProgressIndicator = true
    )

    // The scaffold padding is applied only to the sheet. The onboarding step view receives the
    // window insets instead.
    Scaffold { padding ->
        val componentAPI = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        // A null component API renders nothing for the step, but the troubleshooting sheet can
        // still open.
        if (componentAPI == null) {
            // No onboarding API view will be displayed
        } else {
            // If the onboarding API view is available, render it
            componentAPI.OnboardingStepView(details, windowInsetsCompat, isEnabled)
        }

        // Troubleshooting sheet
        if (showTroubleshootingOverlay.value) {
            // Dp.Unspecified lifts the Material default width cap, so the sheet spans the full
            // screen width on large displays.
            ModalBottomSheet(
                onDismissRequest = { showTroubleshootingOverlay.value = false },
                modifier = Modifier.padding(padding),
                sheetState = modalSheetState,
                sheetMaxWidth = Dp.Unspecified
            ) {
                // The PE theme is supplied explicitly around the sheet content so MyChartText and
                // the buttons inside it are styled by that theme.
                ProvidePETheme(PEThemeProvider.getTheme()) {
                    TroubleshootingView(
                        context = LocalContext.current,
                        emailAddress = emailAddress,
                        phoneNumber = phoneNumber
                    )
                }
            }
        }
    }
}

//endregion BLE Onboarding Workflow Views

//region Body

/**
 * Body content for the scanning view. Shows the scanning text while scanning; otherwise the device being connected to,
 * along with pairing instructions while bonding.
 *
 * @param context Context used to access resources.
 * @param viewModel ViewModel managing the onboarding workflow.
 */
@Composable
private fun BodyContentView(context: Context, viewModel: BleOnboardingViewModel) {
    // Both flows are collected here so a change in either one recomposes the body.
    val scanning = viewModel.scanningFlow.collectAsStateWithLifecycle()
    val isBonding = viewModel.bondingFlow.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxWidth()) {
        // Any non-scanning state shows the connecting text, even before a device name is known.
        if (isScanningActive(scanning)) {
            // Scanning text
            MyChartText(
                text = context.getString(R.string.wp_bluetooth_device_connection_scanning_text),
                fontRamp = FontRamp.H2
            )

            // Searching indicator
            IsSearchingContent(viewModel)
        } else {
            // Connecting to device text
            val deviceName = viewModel.getDeviceName()
            // Focusable lets this heading take focus when the text switches from scanning to
            // connecting.
            MyChartText(
                text = context.getString(R.string.wp_bluetooth_device_connection_connecting_to_device_text, deviceName),
                modifier = Modifier
                    .align(Alignment.Start)
                    .focusable(),
                fontRamp = FontRamp.H2
            )

            // Pairing instructions text
            if (isPairingInstructionsShown(isBonding)) {
                // Padding of 4dp on an empty Spacer gives an 8dp by 8dp gap above the
                // instructions.
                Spacer(modifier = Modifier.padding(4.dp))
                MyChartText(
                    text = context.getString(R.string.wp_bluetooth_device_connection_pairing_instructions, deviceName),
                    fontRamp = FontRamp.Body
                )
            }
        }
    }
}

//endregion Body

//region Troubleshooting

/**
 * Content view for the troubleshooting view. Contains multiple relevant troubleshooting tips, options for obtaining support, and a badge.
 * @param context Context used to access resources and start activities.
 * @param emailAddress Support contact email address. Null if no email address. If neither contact option available, default message displayed.
 * @param phoneNumber Support contact phone number. Null if no phone number. If neither contact option available, default message displayed.
 */
@Composable
private fun TroubleshootingView(context: Context, emailAddress: String?, phoneNumber: String?) {
    // Scrollable because the tips, badge and support buttons can be taller than the sheet.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .fillMaxHeight()
            .padding(horizontal = 8.dp)
    ) {
        // The app name is a format argument in several of the tip strings below.
        val appName = MyChartManager.getApplicationName(context)
        // Screen title
        MyChartText(
            text = context.getString(R.string.wp_bluetooth_device_connection_troubleshooting_page_title, context.getString(R.string.wp_bluetooth_name)),
            fontRamp = FontRamp.H1,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp)
                .semantics {
                    // The visible title uses wp_bluetooth_name, while screen readers get the
                    // accessibility variant of the name through this description.
                    contentDescription = context.getString(
                        R.string.wp_bluetooth_device_connection_troubleshooting_page_title,
                        context.getString(R.string.wp_bluetooth_name_accessibility)
                    )
                }
        )
        // Generic tips
        MyChartText(
            text = context.getString(R.string.wp_bluetooth_device_connection_troubleshooting_generic_tips, appName),
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
        )
        // Compatibility text
        MyChartText(
            text = context.getString(R.string.wp_bluetooth_device_connection_troubleshooting_compatibility, appName),
            modifier = Modifier.padding(top = 4.dp)
        )
        // Works with MyChart badge
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Treated as width divided by height, since scaledWidth = height * aspectRatio.
            val aspectRatio = UiUtils.getAspectRatio(context, R.drawable.works_with_mychart)
            // Start from a 75dp-tall badge that is 48dp narrower than the box's inner width, then
            // shrink whichever dimension overflows.
            var badgeHeight = 75.dp
            var badgeWidth = maxWidth - 48.dp
            // Keep the image's aspect ratio while fitting into the available width
            val scaledWidth = badgeHeight * aspectRatio
            // Example: with a ratio of 3, the scaled width is 225dp. If the allowed width is
            // 200dp, it overflows, so the height becomes 200 / 3, about 66.7dp. With 300dp
            // allowed, the width becomes 225dp and the height stays 75dp.
            if (scaledWidth > badgeWidth) {
                badgeHeight = badgeWidth / aspectRatio
            } else {
                badgeWidth = scaledWidth
            }
            // Because width and height match the image ratio, Crop trims at most rounding slivers.
            Image(
                painter = painterResource(R.drawable.works_with_mychart),
                contentDescription = context.getString(R.string.wp_works_with_epic_mychart_badge_text),
                modifier = Modifier
                    .width(badgeWidth)
                    .height(badgeHeight),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
                alpha = 1f
            )
        }
        // Forget device text
        MyChartText(
            text = context.getString(
                R.string.wp_bluetooth_device_connection_troubleshooting_forget_device,
                appName,
                context.getString(R.string.wp_bluetooth_name)
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp, bottom = 4.dp)
                .semantics {
                    // As with the title, the screen-reader text swaps in the accessibility variant
                    // of the Bluetooth name.
                    contentDescription = context.getString(
                        R.string.wp_bluetooth_device_connection_troubleshooting_forget_device,
                        appName,
                        context.getString(R.string.wp_bluetooth_name_accessibility)
                    )
                }
        )

        // Empty strings count as missing. The button list appears when at least one contact option
        // has text.
        if (!emailAddress.isNullOrEmpty() || !phoneNumber.isNullOrEmpty()) {
            // Support options available
            // Support options text
            MyChartText(
                text = context.getString(R.string.wp_bluetooth_device_connection_troubleshooting_support_options),
                modifier = Modifier.padding(top = 4.dp, bottom = 20.dp)
            )
            // Each button is added only when its value is non-empty, so the set holds one or two
            // buttons.
            CoreButtonSet(direction = CoreButtonSetLayoutDirection.Vertical) {
                // Email support
                StringUtils.nullIfEmpty(emailAddress)?.let { email ->
                    StandardButton(
                        text = email,
                        testTag = "bluetoothScanning_emailSupport",
                        icon = CoreButtonImageSpec.drawable(R.drawable.wp_icon_email)
                    ) {
                        // SENDTO with a mailto URI limits the chooser to apps that handle email.
                        with(context) {
                            val intent = Intent(Intent.ACTION_SENDTO)
                            intent.data = Uri.parse("mailto:$email")
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // No app handles mailto links; the tap does nothing.
                            }
                        }
                    }
                }
                // Phone support
                StringUtils.nullIfEmpty(phoneNumber)?.let { phone ->
                    StandardButton(
                        text = phone,
                        testTag = "bluetoothScanning_callSupport",
                        icon = CoreButtonImageSpec.drawable(R.drawable.wp_icon_call)
                    ) {
                        // When no app can handle ACTION_DIAL, the catch shows a toast instead of
                        // crashing.
                        try {
                            val dialNumber = Intent(Intent.ACTION_DIAL)
                            // ACTION_DIAL only pre-fills the dialer and places no call, so no call
                            // permission is needed.
                            dialNumber.data = Uri.parse("tel:$phone")
                            context.startActivity(dialNumber)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(context, R.string.wp_bluetooth_device_connection_phone_call_unavailable, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } else {
            // No support options available
            MyChartText(
                text = context.getString(R.string.wp_bluetooth_device_connection_troubleshooting_contact_your_organization),
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)
            )
        }
        // Leaves 32dp of space after the last item at the bottom of the scroll.
        Spacer(modifier = Modifier.height(32.dp))
    }
}

//endregion Troubleshooting

//region Helpers

private fun disconnectDevice(viewModel: BleOnboardingViewModel) {
    // Disconnect from device
    val device = viewModel.getConnectedDevice()
    // Disconnects only when a device is connected. The workflow is dismissed in both cases.
    device?.let { BluetoothDeviceManager.disconnect(device) }
    // Dismiss the workflow
    viewModel.dismissWorkflow.invoke()
}

/**
 * Returns the appropriate label for the troubleshooting button.
 * If the current patient is a proxy subject, the button label includes their name.
 *
 * @param context Context used to access resources.
 * @param proxy The proxy subject's name, if applicable.
 */
private fun openTroubleshootingLabel(context: Context, proxy: String?): String {
    // Any non-null name, even an empty one, selects the proxy variant of the label.
    return proxy?.let {
        context.getString(R.string.wp_bluetooth_device_connection_open_troubleshooting_button_proxy, it)
    } ?: context.getString(R.string.wp_bluetooth_device_connection_open_troubleshooting_button)
}

/**
 * Reading .value during composition subscribes the caller, so the instructions appear and
 * disappear with bonding.
 */
private fun isPairingInstructionsShown(isBonding: State<Boolean>): Boolean {
    return isBonding.value
}

/**
 * Reading .value here makes BodyContentView recompose whenever scanning starts or stops.
 */
private fun isScanningActive(isScanning: State<Boolean>): Boolean {
    return isScanning.value
}

//endregion Helpers
