/*
 * Runs the Bluetooth Low Energy onboarding flow: it filters and holds scan results, tracks which
 * device the user selected, and publishes scanning, selection and bonding state as flows while
 * reporting outcomes through the constructor callbacks. Scan results arrive through addScanResult,
 * a selection comes through onDeviceSelected, connect stops scanning and asks
 * BluetoothDeviceManager to connect, and linkDevice registers the device with
 * ExternalAccountLinker. Link failures, disconnections of the selected device and exclusions all
 * go through resetSelection, which clears the selection and restarts scanning. loadLinkState runs
 * separately and decides whether the flow may go on or must show the existing-link alert.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.SpecializationResolver
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.deviceDisplayName
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountErrorListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountLoadListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountSuccessListener
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLookup
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class BleOnboardingViewModel(
    val onboardingSteps: ArrayList<IOnboardingComponentAPI.OnboardingStep>,
    val didLoadData: () -> Unit,
    val dismissWorkflow: () -> Unit,
    private val startScan: () -> Unit,
    private val stopScan: () -> Unit,
    val onDeviceLinked: (device: BluetoothDevice?) -> Unit,
    val showErrorAlert: (Int) -> Unit,
    private val showExistingLinkAlert: () -> Unit
) : ViewModel() {

    private val applicationContext = MyChartManager.applicationContext
    /**
     * Every use of onboardingApi goes through a safe call, so if no onboarding component is
     * registered, the button and loading-indicator calls do nothing.
     */
    private val onboardingApi: IOnboardingComponentAPI? =
        ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)

    private var connectedDevice: BluetoothDevice? = null
    private var deviceName: String = ""
    /**
     * Only startScanIfIdle and stopScanIfActive change this flag, so startScan and stopScan are
     * never called twice in a row.
     */
    private val scanningFlag = MutableStateFlow(false)
    private val deviceSelectedFlag = MutableStateFlow(false)
    private val bondingFlag = MutableStateFlow(false)
    /**
     * Set when a link request starts and cleared only on link error. While it is set, linkDevice
     * ignores repeat calls and onDeviceDisconnected ignores drops, and after a successful link it
     * stays set.
     */
    private var linkInProgress = false

    val scanningFlow: StateFlow<Boolean> = scanningFlag.asStateFlow()
    val deviceSelectedFlow: StateFlow<Boolean> = deviceSelectedFlag.asStateFlow()
    val bondingFlow: StateFlow<Boolean> = bondingFlag.asStateFlow()

    val scanResults = mutableStateListOf<ScanResult>()

    /**
     * Filled by excludeDevice and never cleared, so addScanResult drops these addresses for the
     * life of the view model.
     */
    private var excludedAddresses: MutableList<String> = ArrayList()

    /**
     * Used by loadLinkState when no account info is cached. After loading, it reads the lookup
     * again, and if that is still null nothing further happens.
     */
    private val linkCallback = object : ExternalAccountLoadListener {
        override fun handleFailure(error: MyChartError) {
            showErrorAlert(R.string.wp_generic_data_cannot_be_loaded_message)
        }

        override fun onLoaded() {
            val accountInfo =
                ExternalAccountLookup.getAccountInfo(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
            if (accountInfo != null) {
                handleAccountInfo(accountInfo)
            }
        }
    }

    /**
     * The steps list must not be empty, or this index throws when the view model is built.
     */
    private var currentStep = onboardingSteps[0]

    fun onDeviceSelected(device: BluetoothDevice) {
        // The positive button is enabled only when moving from no selection to a selection.
        // Switching between devices leaves it as it is.
        if (connectedDevice == null) {
            onboardingApi?.enablePositiveButton(applicationContext)
        }
        setConnectedDevice(device)
    }

    fun connect(context: Context) {
        // Does nothing when no device is selected. Scanning stops before the connection attempt.
        connectedDevice?.let { device ->
            stopScanIfActive()
            onboardingApi?.showOnboardingLoadingIndicator(context)
            BluetoothDeviceManager.connect(device, context)
        }
    }

    fun linkDevice() {
        if (linkInProgress) {
            return
        }
        // If no device is selected or getDeviceInfo returns null, the flag stays false, so a later
        // call can try again.
        connectedDevice?.let { device ->
            val deviceInfo = BluetoothDeviceManager.getDeviceInfo(device)
            deviceInfo?.let { info ->
                linkInProgress = true
                ExternalAccountLinker.linkHealthDevice(applicationContext, info, object : ExternalAccountErrorListener {
                    override fun onLinkSucceeded(linkId: String) {
                        // This stored name takes priority in getDeviceName.
                        deviceName = info.name
                        onDeviceLinked(device)
                    }

                    override fun handleError(error: MyChartError) {
                        // Reports a null device, drops the connection, clears the guard flag and
                        // resets the selection, which also restarts scanning.
                        onDeviceLinked(null)
                        BluetoothDeviceManager.disconnect(device)
                        linkInProgress = false
                        resetSelection()
                    }
                })
            }
        }
    }

    fun loadLinkState() {
        val accountType = FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
        val externalAccountInfo = ExternalAccountLookup.getAccountInfo(accountType)
        if (externalAccountInfo != null) {
            handleAccountInfo(externalAccountInfo)
        } else {
            val linkedOrganizationMap =
                LinkedOrganizationStorage.mapForCurrentOrgAndPatient
            // Falls back to an empty link id when there is no stored map for the current
            // organization and patient.
            val linkId = linkedOrganizationMap?.linkId ?: ""
            ExternalAccountLinker.loadAccountInfo(linkId, accountType, linkCallback)
        }
    }

    fun updateDeviceDetails(device: BluetoothDevice) {
        when (currentStep) {
            IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING -> {
                // The scan record is looked up for the selected device, not for the device passed
                // in, although the results are written to the passed-in device.
                val scanResult = scanResults.find { result -> result.device == connectedDevice }
                val scanRecord = scanResult?.scanRecord
                val decodedDeviceName = StringUtils.nullIfEmpty(scanRecord?.deviceName)
                decodedDeviceName?.let { BluetoothDeviceManager.setDeviceName(device, it) }
                val serviceData = scanRecord?.let {
                    it.serviceData[BluetoothServiceType.GENERIC_HEALTH_SENSOR.parcelUuid]
                }
                val specializations = ArrayList<SpecializationResolver>()
                // The first byte gives the number of specializations that follow
                serviceData?.let { ByteReader(it.toUByteArray()) }?.let { reader ->
                    val numSpecializations = reader.readByte()
                    // For example, a leading count of 2 means two resolve calls. Entries that
                    // resolve to null are skipped, so the list can be shorter than the count.
                    for (i in 0 until numSpecializations.toInt()) {
                        SpecializationResolver.resolve(reader)?.let { specialization ->
                            specializations.add(specialization)
                        }
                    }
                    // Specializations are stored only when the advertisement carried generic
                    // health sensor service data.
                    BluetoothDeviceManager.setSpecializations(device, specializations)
                }
            }
            else -> Unit
        }
    }

    fun resetSelection() {
        onboardingApi?.hideOnboardingLoadingIndicator(applicationContext)
        // This removal must happen before setConnectedDevice(null), because it matches on the
        // device that is still selected. The device comes back on its next advertisement.
        scanResults.removeAll { scanResult -> scanResult.device == connectedDevice }

        setConnectedDevice(null)
        onboardingApi?.disablePositiveButton(applicationContext)
        startScanIfIdle()
    }

    fun startScanIfIdle() {
        if (scanningFlag.value) return
        startScan()
        scanningFlag.value = true
    }

    fun stopScanIfActive() {
        if (!scanningFlag.value) return
        stopScan()
        scanningFlag.value = false
    }

    /**
     * Returns true only when a new address is added. A repeat advertisement replaces the entry at
     * the same position and returns false, and excluded or already linked addresses are never
     * added.
     */
    fun addScanResult(result: ScanResult) : Boolean {
        val address = result.device.address
        if (excludedAddresses.contains(address)) {
            return false
        }

        val map = LinkedOrganizationStorage.getMap()
        if (map?.isLinkedToAddress(address!!) == true) {
            return false
        }

        val index = scanResults.indexOfFirst { scanResult ->
            scanResult.device.address == address
        }
        if (index == -1) {
            scanResults.add(result)
            return true
        } else {
            scanResults[index] = result
            return false
        }
    }

    fun onDeviceDisconnected(device: BluetoothDevice) {
        // Ignores disconnections of devices that are not selected, and any disconnection while a
        // link is in progress or has succeeded.
        if (device != connectedDevice || linkInProgress) {
            return
        }
        resetSelection()
    }

    fun startBonding() {
        // The flag is set even when no device is selected. The next setConnectedDevice call clears
        // it.
        bondingFlag.value = true
        connectedDevice?.let { BluetoothDeviceManager.initiateBonding(it) }
    }

    fun unlinkDevice() {
        ExternalAccountLinker.unlinkAccount(
            applicationContext,
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY,
            object : ExternalAccountSuccessListener {
                override fun handleFailure(error: MyChartError) {
                    showErrorAlert(R.string.wp_bluetooth_device_connection_unlinking_error_toast)
                }

                override fun onSucceeded() {
                    // On success, didLoadData is called, the same callback used when account info
                    // passes its checks.
                    didLoadData()
                }
            }
        )
    }

    fun excludeDevice(device: BluetoothDevice) {
        val address = device.address
        excludedAddresses.add(address)
        // If the excluded device is the selected one, the selection is reset so it is dropped
        // right away.
        if (connectedDevice == device)
            resetSelection()
    }

    fun advanceStep() {
        val index = onboardingSteps.indexOf(currentStep)
        // With three steps, index 2 is the last step, so the step stays the same. A step that is
        // not in the list also leaves it unchanged.
        if (index == -1 || index == onboardingSteps.size - 1) {
            return
        }
        currentStep = onboardingSteps[index + 1]
    }

    fun handleAccountInfo(info: ExternalAccountInfo) {
        if (!(info.isAllowExternalAccountLinking)) {
            showErrorAlert(R.string.wp_deeplink_nosecurity)
            return
        }

        // Shows the alert when the device is linked but the patient is not, or when a stored map
        // exists and is tied to another organization. A missing map does not count as a mismatch.
        val orgMapNotLinked: Boolean =
            info.linkInformation.isDeviceLinked() && !info.linkInformation.isPatientLinked()
        val storageNotInCurrentOrg =
            LinkedOrganizationStorage.getMap()?.isLinkedToCurrentOrg() == false
        if (orgMapNotLinked || storageNotInCurrentOrg) {
            showExistingLinkAlert()
        } else {
            didLoadData()
        }
    }

    private fun setConnectedDevice(device: BluetoothDevice?) {
        connectedDevice = device
        // Every change of selection, including clearing it, also clears the bonding state.
        deviceSelectedFlag.value = device != null
        bondingFlag.value = false
    }

    fun getConnectedDevice(): BluetoothDevice? = connectedDevice
    fun getDeviceName(): String {
        // Uses the name saved on a successful link first, then the display name of the selected
        // device's scan result, and otherwise an empty string.
        return StringUtils.nullIfEmpty(deviceName) ?: scanResults.firstOrNull { result ->
            result.device == connectedDevice
        }?.deviceDisplayName() ?: ""
    }
}
