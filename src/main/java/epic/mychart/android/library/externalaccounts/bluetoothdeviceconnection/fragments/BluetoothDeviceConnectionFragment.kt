/*
 * Runs a Compose onboarding flow for linking a Bluetooth LE health sensor. A pager that cannot be
 * swiped moves through an optional permissions page, a scanning page and a connected page. In
 * onCreate the fragment builds BleOnboardingViewModel and hands it lambdas for scanning, closing,
 * error dialogs and the link result. As a BluetoothDeviceListener it receives GATT events from
 * BluetoothDeviceManager and passes them on to the view model or to dialogs. Permissions are
 * requested as a chain tracked in pendingPermissionGroup (Bluetooth, then location, then
 * background location), and the last grant advances the pager. The pager state, coroutine scope,
 * loading flag and page list are lateinit fields set during composition, so the pager must have
 * been composed before scrollToNextPage runs.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getConfirmationMessage
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services.BluetoothDeviceService
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views.BluetoothDeviceConnectedView
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views.BluetoothDeviceScanningView
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views.BluetoothPermissionsView
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLookup
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BleOnboardingViewModel
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.dialogs.AlertDialogHelper
import epic.mychart.android.library.utilities.PermissionUtil as LibraryPermissionUtil
import epic.mychart.android.library.R as LibraryR
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class BluetoothDeviceConnectionFragment: ComposableHostComponentFragment(), BluetoothDeviceListener {
    /**
     * Created in onCreate; the composables and ConnectDialogListener reach the view model through
     * this internal field.
     */
    internal lateinit var viewModel: BleOnboardingViewModel
    /**
     * Captured from LocalContext each time DeviceConnectionPager composes.
     */
    private var composeContext: Context? = null
    /**
     * Scope tied to the pager's composition; scrollToNextPage launches the page animation in it,
     * so it can only be used after the pager has composed.
     */
    private lateinit var coroutineScope: CoroutineScope
    /**
     * Step list taken from the view model once loading ends; its size is the pager's page count.
     */
    private lateinit var pages: ArrayList<IOnboardingComponentAPI.OnboardingStep>
    /**
     * Assigned in DeviceConnectionPager; scrollToNextPage reads the current page and page count
     * from it.
     */
    private lateinit var pagerState: PagerState
    /**
     * Remembered in ComposableContent and true until the view model calls the first lambda passed
     * to it in onCreate; while it is true only a spinner is drawn.
     */
    private lateinit var isLoadingData: MutableState<Boolean>
    /**
     * The steps without WELCOME, recomputed on each composition after loading.
     */
    private var visiblePages: List<IOnboardingComponentAPI.OnboardingStep>? = null
    /**
     * The group being requested right now. handlePermissionGroup sets it, and it is cleared only
     * when every permission in it is granted. The denial dialog reads it to pick its message and
     * to know what to request again.
     */
    internal var pendingPermissionGroup: PermissionGroup? = null

    /**
     * Looked up once when the fragment is constructed; if it is null, scrollToNextPage skips
     * hiding the onboarding loading indicator.
     */
    private val onboardingComponentApi: IOnboardingComponentAPI? = ComponentAPIProvider.getComponentAPI(
        ComponentAPIKey.Onboarding,
        IOnboardingComponentAPI::class.java
    )

    /**
     * Resolved on first use from the host activity's BluetoothManager, so the fragment must be
     * attached at that moment.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        (activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * Used by both the start and the stop lambdas; stopScan ends the scan only when it gets the
     * same scanCallback instance that startScan was given.
     */
    private val bluetoothLeScanner: BluetoothLeScanner by lazy { bluetoothAdapter.bluetoothLeScanner }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves viewModel unassigned, which is why onDestroy guards stopScanIfActive().
        val context = context ?: return
        // Registers for GATT events from BluetoothDeviceManager; onDestroy clears the registration
        // so the manager stops calling a destroyed fragment.
        BluetoothDeviceManager.setListener(this)
        // The scanning and connected pages are always present, in that order.
        val pageList = arrayListOf(
            IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING,
            IOnboardingComponentAPI.OnboardingStep.BLE_DEVICE_CONNECTED
        )
        // The permissions page is put first only when any of the Bluetooth permissions has not
        // been granted at runtime; otherwise the pager starts on scanning.
        if (!PermissionGroup.BLUETOOTH_ALL.permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            pageList.add(0, IOnboardingComponentAPI.OnboardingStep.BLE_PERMISSIONS)
        }
        // Each lambda is a hook the view model calls back. In order, they hide the spinner, close
        // the component, start or stop the filtered LE scan, handle the link result, show an error
        // dialog for a string resource, and show the existing-connection dialog.
        viewModel =
            BleOnboardingViewModel(
                pageList,
                { isLoadingData.value = false },
                { getComponentHost()?.dismissComponent(id) },
                { bluetoothLeScanner.startScan(listOf(scanFilter), scanSettings, scanCallback) },
                { bluetoothLeScanner.stopScan(scanCallback) },
                { device: BluetoothDevice? ->
                    if (device == null) {
                        // A null device means linking failed. The toast is posted to the main
                        // looper so it shows from whatever thread the view model calls on, and the
                        // pager stays where it is.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, LibraryR.string.wp_bluetooth_device_connection_linking_error_toast, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // On success the pager moves to the connected page, and this screen's own
                        // GATT connection to the device is dropped.
                        scrollToNextPage()
                        BluetoothDeviceManager.disconnect(device)
                        // From now on the service that keeps linked devices connected sends its readings.
                        LinkedOrganizationStorage.getMap()?.let { BluetoothDeviceService.start(context, it.orgId, device.address) }
                    }
                },
                { showErrorDialog(it) },
                { showExistingConnectionDialog() }
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches first so no further GATT callbacks reach this fragment after destruction.
        BluetoothDeviceManager.setListener(null)
        // Wrapped because viewModel may never have been assigned if onCreate returned early; any
        // exception from stopScanIfActive is swallowed.
        try {
            viewModel.stopScanIfActive()
        } catch (e: Exception) {
        }
    }

    /**
     * Receives permission-to-granted pairs from the multiple-permission request. A denied
     * permission whose rationale the activity would not show counts as permanently denied, and
     * that outcome wins over an ordinary denial. An empty result changes nothing and leaves
     * pendingPermissionGroup set.
     */
    private val permissionLauncher = object : ActivityResultCallback<Map<String, Boolean>> {
        override fun onActivityResult(result: Map<String, Boolean>) {
            if (result.isNotEmpty()) {
                var allPermissionsGranted = true
                var permissionsForeverDenied = false
                // Check each permission granted status
                result.forEach { permission, isGranted ->
                    if (!isGranted) {
                        // check if permission is denied permanently.
                        val activity = activity
                        if (activity != null && !activity.shouldShowRequestPermissionRationale(permission)) {
                            permissionsForeverDenied = true
                        }
                        allPermissionsGranted = false
                    }
                }

                // Example: if LOCATION is denied while a rationale is still allowed, the retry
                // dialog appears. If it is denied with no rationale allowed, the settings dialog
                // appears. If everything is granted, the group is cleared and the next one is
                // requested.
                if (permissionsForeverDenied) {
                    showPermissionDialog(false)
                } else if (!allPermissionsGranted) {
                    showPermissionDialog(true)
                } else {
                    // The group is cleared before advancing because onPermissionGroupGranted may
                    // at once store the next group through handlePermissionGroup.
                    pendingPermissionGroup?.let {
                        pendingPermissionGroup = null
                        onPermissionGroupGranted(it)
                    }
                }
            }
        }
    }

    /**
     * Registered at construction, because the Activity Result API needs registration before the
     * fragment is created; PermissionDialogListener also launches it for retries.
     */
    internal val permissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), permissionLauncher
    )

    // Checks Bluetooth again when the user returns from the Bluetooth settings
    private val bluetoothSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { recheckBluetooth() }

    // Restarts the permission flow when the user returns from the app settings
    internal val appSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { showPermissionDisclosure() }

    /**
     * Shows Bluetooth Prominent Disclosure Dialog
     */
    fun showPermissionDisclosure() {
        // Without a context nothing is shown. Skipping the disclosure shows a toast and closes the
        // component; completing it starts the chain with BLUETOOTH_ALL.
        context?.let { context ->
            PermissionUtil.showProminentDisclosure(context, PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION, object : IOnProminentDisclosuresCompleted {
                override fun onSkipped() {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, LibraryR.string.wp_prominent_disclosures_skip_missing_permission_toast, Toast.LENGTH_LONG).show()
                    }
                    getComponentHost()?.dismissComponent(id)
                }

                override fun onCompleted() {
                    handlePermissionGroup(PermissionGroup.BLUETOOTH_ALL)
                }
            })
        }
    }

    /**
     * However the error dialog goes away, the whole component is closed; its click handler does
     * nothing.
     */
    private fun showErrorDialog(messageResource: Int) {
        AlertDialogHelper.showAlertDialog(
            context,
            LibraryR.string.wp_generic_failure_title,
            messageResource,
            0,
            object : AlertDialogHelper.AlertDialogListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {}

                override fun onDismiss(dialog: DialogInterface?) {
                    getComponentHost()?.dismissComponent(id)
                }
            })
    }

    /**
     * A spoken "new device found" announcement is sent only when the view model's addScanResult
     * returns true, and only while the accessibility service is enabled.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (viewModel.addScanResult(result)) {
                activity?.getSystemService(Context.ACCESSIBILITY_SERVICE)?.let {accessibilityService ->
                    if (accessibilityService is AccessibilityManager && accessibilityService.isEnabled) {
                        val announcementEvent = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
                        announcementEvent.text.add(getString(LibraryR.string.wp_bluetooth_ax_new_device_found))
                        accessibilityService.sendAccessibilityEvent(announcementEvent)
                    }
                }
            }
        }

        // Scan failures are only logged; nothing in the view model is changed here.
        override fun onScanFailed(errorCode: Int) {
            Log.e("MyChart", "onScanFailed: code $errorCode")
        }
    }

    /**
     * Limits the scan to advertisers of the generic health sensor service, so other devices never
     * reach scanCallback.
     */
    private val scanFilter = ScanFilter.Builder()
        .setServiceUuid(BluetoothServiceType.GENERIC_HEALTH_SENSOR.parcelUuid)
        .build()
    /**
     * Low-latency mode scans most often, trading battery for faster discovery while this screen is
     * open.
     */
    private val scanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

    @Composable
    fun DeviceConnectionPager(windowInsets: WindowInsetsCompat? = null) {
        // The page count comes from pages, which ComposableContent assigns before composing the
        // pager; the state starts on page 0 with no offset.
        pagerState = rememberPagerState(0, 0f) { pages.size }
        // These fields are reassigned on every recomposition, so the callbacks always use the
        // pager, scope and context of the current composition.
        composeContext = LocalContext.current
        coroutineScope = rememberCoroutineScope()

        // Swiping is disabled, so the page changes only through scrollToNextPage.
        HorizontalPager(
            state = pagerState,
            userScrollEnabled = false
        ) { currentPage: Int ->
            GetPageForPager(pages[currentPage], windowInsets, currentPage == pagerState.currentPage)
        }
    }

    /**
     * With three pages and currentPage 2, nextPage is 3, equal to pageCount, so nothing happens:
     * no scroll, no indicator change, no advanceStep.
     */
    private fun scrollToNextPage() {
        val nextPage = pagerState.currentPage + 1
        if (nextPage == pagerState.pageCount) return
        // The animation runs asynchronously, so the indicator is hidden and advanceStep runs
        // before the scroll finishes.
        coroutineScope.launch {
            pagerState.animateScrollToPage(nextPage)
        }
        context?.let { onboardingComponentApi?.hideOnboardingLoadingIndicator(it) }  // Dismiss the loading indicator view
        // The view model's step advances together with the pager; on the last page neither
        // happens.
        viewModel.advanceStep()
    }

    @Composable
    fun GetPageForPager(pageToRender: IOnboardingComponentAPI.OnboardingStep?, windowInsets: WindowInsetsCompat? = null, isVisible: Boolean = true) {
        // A null step, or any other step such as WELCOME, renders a full-width empty spacer
        // instead of a page.
        when (pageToRender) {
            // The permissions page's button starts the disclosure and the permission chain.
            IOnboardingComponentAPI.OnboardingStep.BLE_PERMISSIONS -> BluetoothPermissionsView(
                { showPermissionDisclosure() },
                viewModel,
                windowInsets,
                isVisible
            )

            IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING -> {
                BluetoothDeviceScanningView(viewModel, windowInsets, isVisible)
            }

            IOnboardingComponentAPI.OnboardingStep.BLE_DEVICE_CONNECTED -> {
                BluetoothDeviceConnectedView(viewModel, windowInsets, isVisible)
            }

            else -> Spacer(modifier = Modifier.fillMaxWidth())
        }
    }

    @Composable
    override fun getTitle(): String {
        // The title is empty; shouldShowTopBar below is false.
        return ""
    }

    @Composable
    override fun ComposableContent(topBarHeight: Float) {
        // Remembered so the flag survives recomposition; the view model's first hook sets it to
        // false.
        isLoadingData = remember { mutableStateOf(true) }
        // Runs once when this content enters composition: it loads the link state, then checks
        // that Bluetooth is on, which leads to scanning if it is.
        LaunchedEffect(Unit) {
            viewModel.loadLinkState()
            recheckBluetooth()
        }

        //Render the loading view if we are still loading data
        if (isLoadingData.value) {
            Box(
                modifier = Modifier.fillMaxHeight().fillMaxSize().background(colorResource(R.color.wp_ExtremelyLightGrey)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color(
                        PEThemeProvider.getTheme().getBrandedColor(
                            LocalContext.current,
                            IPETheme.BrandedColor.TINT_COLOR
                        )
                    )
                )
            }
        } else {
            // rememberSaveable keeps the step list read the first time, across recomposition and
            // saved-state restore, so the pager's order stays fixed.
            pages = rememberSaveable { viewModel.onboardingSteps }
            visiblePages = pages.filter { it != IOnboardingComponentAPI.OnboardingStep.WELCOME }

            Column(
                modifier = Modifier.background(
                    Color(
                        PEThemeProvider.getTheme().getBrandedColor(
                            LocalContext.current,
                            IPETheme.BrandedColor.BACKGROUND_COLOR
                        )
                    )
                )
            ) {
                // Passes the host's current window insets down to every page.
                DeviceConnectionPager(insetsState.value)
            }
        }
    }

    /**
     * With canRetry true the dialog offers another system request for the same group; with false
     * it sends the user to app settings, through PermissionDialogListener.
     */
    private fun showPermissionDialog(canRetry: Boolean) {
        val currentPermissionGroup = pendingPermissionGroup ?: return // Fail-fast since we don't know what for to show a dialog
        val currentActivity = context ?: return

        // The message depends on which group was denied; see getPermissionMessage.
        val permissionMessage = getPermissionMessage(currentPermissionGroup, currentActivity)

        AlertDialogHelper.showAlertDialog(
            currentActivity,
            currentActivity.getString(LibraryR.string.wp_generic_failure_title),
            permissionMessage,
            currentActivity.getString(LibraryR.string.wp_utils_permission_set_permissions),
            currentActivity.getString(LibraryR.string.wp_generic_cancel),
            false,
            PermissionDialogListener(canRetry, this, currentActivity)
        )
    }

    override fun onGattConnected(gatt: BluetoothGatt) {
        // A new GATT connection updates the selected device's details in the view model.
        viewModel.updateDeviceDetails(gatt.device)
    }

    override fun onInvalidPeripheral(device: BluetoothDevice) {
        val context = context ?: return
        val applicationName = MyChartManager.getApplicationName(context)
        // The message names the device and this app; the device is then passed to the view model's
        // excludeDevice.
        val errorMessage = getString(LibraryR.string.wp_bluetooth_device_connection_invalid_peripheral, device.name, applicationName)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
        }
        viewModel.excludeDevice(device)
    }

    override fun onGattError(gatt: BluetoothGatt) {
        val context = context ?: return
        // Any GATT error shows a toast naming the device and resets the view model's selection.
        val errorMessage = getString(LibraryR.string.wp_bluetooth_device_connection_unknown_error, gatt.device.name)
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
        }
        viewModel.resetSelection()
    }

    override fun onCharacteristicValueRead(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
       // Only a SECURITY_LEVELS read leads anywhere, opening the confirmation dialog on the main
       // thread; every other characteristic read is ignored here.
       when (BluetoothCharacteristicType.fromCharacteristic(characteristic)) {
           BluetoothCharacteristicType.SECURITY_LEVELS -> {
               Handler(Looper.getMainLooper()).post {
                   showConnectDialog()
               }
           }
           else -> {
           }
       }
    }

    override fun onCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Notifications from any device other than the view model's connected one are ignored, and
        // so is a device with no stored info.
        if (device == viewModel.getConnectedDevice()) {
            val currentDeviceInfo = BluetoothDeviceManager.getDeviceInfo(device) ?: return
            val accountInfo = ExternalAccountLookup.getAccountInfo(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)

            // Links at once when there is no Bluetooth account info, or when the device id is not
            // linked to another account; otherwise it asks whether to override.
            if (accountInfo == null || !accountInfo.isLinkedToOtherAccount(currentDeviceInfo.id)) {
                viewModel.linkDevice()
            } else {
                // Show an existing connection alert
                val title = getString(LibraryR.string.wp_generic_failure_title)
                // Get the app custom name and patients name
                val appName = WebServer.currentServer?.myChartBrandName ?: return
                val currentPatient = WPUser.getSelectedPatient() ?: return
                // A proxy subject gets the version of the message that also names the patient.
                val overrideText = if (currentPatient.isProxySubject()) getString(LibraryR.string.wp_bluetooth_device_connection_already_linked_message_proxy, device.name, appName, currentPatient.getFullname()) else getString(LibraryR.string.wp_bluetooth_device_connection_already_linked_message, device.name, appName)
                val overrideButton = getString(LibraryR.string.wp_bluetooth_device_connection_already_linked_override_button)
                val leaveAsIsButton = getString(LibraryR.string.wp_health_links_leave_as_is_button)

                // Show the dialog on the main thread
                Handler(Looper.getMainLooper()).post {
                    // ConnectDialogListener links on override, and disconnects and resets on
                    // leave-as-is.
                    AlertDialogHelper.showAlertDialog(context, title, overrideText, overrideButton, leaveAsIsButton, ConnectDialogListener(this))
                }
            }
        }
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        viewModel.onDeviceDisconnected(device)
    }

    /**
     * Answers the listener interface with the view model's connected device.
     */
    override fun getConnectedDevice(): BluetoothDevice? {
        return viewModel.getConnectedDevice()
    }

    /**
     * Returns without a dialog if the context or the connected device is gone. Connect starts
     * bonding, Cancel disconnects and resets the selection, and a plain dismiss does nothing.
     */
    private fun showConnectDialog() {
        val context = context ?: return
        val deviceConnected = viewModel.getConnectedDevice() ?: return

        AlertDialogHelper.showAlertDialog(context, getString(LibraryR.string.wp_bluetooth_device_connection_confirmation_alert_title, viewModel.getDeviceName()), deviceConnected.getConfirmationMessage(context), getString(
            LibraryR.string.wp_bluetooth_device_connection_connect_button_text), getString(
            LibraryR.string.wp_generic_cancel), false, object: AlertDialogHelper.DialogActionListener{
            override fun onDismiss(dialog: DialogInterface?) {
            }

            override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
                viewModel.getConnectedDevice()?.let { BluetoothDeviceManager.disconnect(it) }
                viewModel.resetSelection()
            }

            override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                viewModel.startBonding()
            }
        })
    }

    private fun showExistingConnectionDialog() {
        val context = context ?: return
        // A missing organization or nickname becomes an empty string in the message rather than
        // stopping the dialog.
        val organizationName = WebServer.currentServer?.organizationName ?: ""
        val nickname = WPUser.getCurrentUser()?.getNickname() ?: ""
        val applicationName = MyChartManager.getApplicationName(context)
        val bluetoothName = getString(LibraryR.string.wp_bluetooth_name)

        // Override continues through the view model's didLoadData; leave-as-is closes the
        // component.
        AlertDialogHelper.showAlertDialog(
            context,
            getString(LibraryR.string.wp_health_links_existing_connection_title),
            getString(LibraryR.string.wp_health_links_existing_connection_message, applicationName, bluetoothName, bluetoothName, nickname, organizationName),
            getString(LibraryR.string.wp_health_links_override_existing_connection_button),
            getString(LibraryR.string.wp_health_links_leave_as_is_button),
            false,
            object : AlertDialogHelper.DialogActionListener {
                override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
                    getComponentHost()?.dismissComponent(id)
                }

                override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                    viewModel.didLoadData()
                }

                override fun onDismiss(dialog: DialogInterface?) {
                }
            })
    }

    private fun recheckBluetooth() {
        // With Bluetooth off, the dialog either closes the component or opens settings. Returning
        // from settings calls this method again, so the check repeats until Bluetooth is on or the
        // user cancels.
        if (!bluetoothAdapter.isEnabled) {
            AlertDialogHelper.showAlertDialog(
                context,
                getString(LibraryR.string.wp_generic_failure_title),
                getString(LibraryR.string.wp_bluetooth_device_connection_bluetooth_disabled_alert_message, getString(LibraryR.string.wp_bluetooth_name)),
                getString(LibraryR.string.wp_generic_go_to_settings),
                getString(LibraryR.string.wp_generic_cancel),
                false,
                object : AlertDialogHelper.DialogActionListener {
                    override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
                        getComponentHost()?.dismissComponent(id)
                    }

                    override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                        val activity = activity ?: return
                        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        // Fall back to the general settings screen if there is no Bluetooth settings screen
                        bluetoothSettingsLauncher.launch(if (intent.resolveActivity(activity.packageManager) == null) Intent(Settings.ACTION_SETTINGS) else intent)
                    }

                    override fun onDismiss(dialog: DialogInterface?) {
                    }
                })
            return
        }
        // Bluetooth is on, so control passes to the view model's startScanIfIdle.
        viewModel.startScanIfIdle()
    }

    /**
     * Only BACKGROUND_LOCATION has a rationale title, and getPermissionRationale matches it, so
     * only that group can get the rationale dialog in handlePermissionGroup.
     */
    private fun getRationaleTitle(permissionGroup: PermissionGroup, context: Context): String? {
        return when (permissionGroup) {
            PermissionGroup.BACKGROUND_LOCATION -> context.getString(LibraryR.string.wp_bluetooth_device_connection_background_location_permission_rationale_title)
            else -> null
        }
    }


    private fun getPermissionMessage(permissionGroup: PermissionGroup, context: Context): String {
        return when (permissionGroup) {
            // The background-location message embeds the string for the "always" location choice.
            PermissionGroup.BACKGROUND_LOCATION -> context.getString(LibraryR.string.wp_bluetooth_device_connection_missing_background_location_permission_message_android, context.getString(LibraryR.string.wp_permissions_location_Android_always))

            // Example: if coarse location is not granted, the no-location message is used; if
            // coarse is granted but LOCATION was still denied, the precise-location message is
            // used.
            PermissionGroup.LOCATION -> if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // We don't have any location permissions
                    context.getString(LibraryR.string.wp_bluetooth_device_connection_missing_location_permission_message_android)
                } else {
                    context.getString(LibraryR.string.wp_bluetooth_device_connection_missing_precise_location_permission_message_android)
                }

            // Any other group gets the generic missing-permissions message.
            PermissionGroup.BLUETOOTH_ALL -> context.getString(LibraryR.string.wp_bluetooth_device_connection_missing_nearby_devices_permission_message_android)
            else -> context.getString(LibraryR.string.wp_bluetooth_device_connection_missing_permissions_message_android)
        }
    }

    private fun getPermissionRationale(permissionGroup: PermissionGroup, context: Context): String? {
        return when (permissionGroup) {
            PermissionGroup.BACKGROUND_LOCATION -> context.getString(LibraryR.string.wp_bluetooth_device_connection_background_location_permission_rationale_message, context.getString(LibraryR.string.wp_permissions_location_Android_always))
            else -> null
        }
    }

    // Requests the next permission group of the flow, or moves on once the last one is granted
    private fun onPermissionGroupGranted(permissionGroup: PermissionGroup) {
        // The chain runs BLUETOOTH_ALL, then LOCATION, then BACKGROUND_LOCATION; granting the last
        // one moves the pager off the permissions page, and any other group ends the chain
        // silently.
        when (permissionGroup) {
            PermissionGroup.BACKGROUND_LOCATION -> scrollToNextPage()
            PermissionGroup.BLUETOOTH_ALL -> handlePermissionGroup(PermissionGroup.LOCATION)
            PermissionGroup.LOCATION -> handlePermissionGroup(PermissionGroup.BACKGROUND_LOCATION)
            else -> {
            }
        }
    }

    /**
     * This fragment draws no top bar and no close button of its own.
     */
    override val shouldShowTopBar: Boolean
        get() = false

    override val shouldShowCloseButton: Boolean
        get() = false

    private fun handlePermissionGroup(permissionGroup: PermissionGroup) {
        // Without a context, the group is not even stored as pending.
        val currentActivity = context ?: return

        // Save the group we're currently requesting permissions for
        pendingPermissionGroup = permissionGroup

        val rationaleTitle = getRationaleTitle(permissionGroup, currentActivity)
        val rationale = getPermissionRationale(permissionGroup, currentActivity)

        // If there is rationale to display, show a dialog
        if (rationaleTitle != null && rationale != null && LibraryPermissionUtil.allShouldShowRationale(
                activity,
                permissionGroup
            )
        ) {
            AlertDialogHelper.showAlertDialog(
                currentActivity,
                rationaleTitle,
                rationale,
                currentActivity.getString(LibraryR.string.wp_utils_permission_set_permissions),
                currentActivity.getString(LibraryR.string.wp_generic_cancel),
                false,
                object : AlertDialogHelper.DialogActionListener {
                    override fun onNegativeClick(dialog: DialogInterface?, which: Int) {
                        // Cancelling the rationale closes the whole component.
                        getComponentHost()?.dismissComponent(id)
                    }

                    override fun onPositiveClick(dialog: DialogInterface?, which: Int) {
                        // The request goes through the normal path, so its result reaches
                        // permissionLauncher like any other.
                        permissionRequestLauncher.launch(permissionGroup.permissions)
                    }

                    override fun onDismiss(dialog: DialogInterface?) {

                    }
                })
            return
        }
        // With no rationale to show, the system request is launched right away.
        permissionRequestLauncher.launch(permissionGroup.permissions)
    }
}
