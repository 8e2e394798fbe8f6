/*
 * Exposes Bluetooth beacon search and raw BLE scan data to a WebView page under the JavaScript
 * name "MyChartBLE", and reports results back by evaluating global JavaScript callback functions.
 * Each page call launches a coroutine on the main-thread scope, checks the client id, then queries
 * or drives BeaconScanner and BleScanner. Scanner listeners turn results into JSON and push them
 * to the page. The filter list and monitoringActive flag are shared by page calls, listeners and
 * lifecycle methods, so the host must call pause and resume with its lifecycle and dispose last.
 */
package com.brivitra.patientengagement.bluetooth.web

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.brivitra.patientengagement.bluetooth.BeaconScanner
import com.brivitra.patientengagement.bluetooth.BleScanner
import com.brivitra.patientengagement.bluetooth.BluetoothBeacon
import com.brivitra.patientengagement.bluetooth.BluetoothBeaconSearch
import com.brivitra.patientengagement.bluetooth.BluetoothDeviceListener
import com.brivitra.patientengagement.bluetooth.BluetoothResultListener
import com.brivitra.patientengagement.bluetooth.BluetoothScanData
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BluetoothJsInterface(
    private val webView: WebView,
    private val requestBleBeaconPermission: () -> Unit,
    private val requestBleScanDataPermission: () -> Unit,
    private val requestToValidateClientId: suspend (String) -> Boolean
) {
    companion object {
        private val gson = Gson()
    }

    // region Declarations
    private var monitoringActive = false
    /**
     * Searches registered by the page, kept so pause can remove them and resume can restart them;
     * onScanComplete clears the list.
     */
    private val beaconFilters = ArrayList<BluetoothBeaconSearch>()
    /**
     * Cached validation results: once an id is judged valid or invalid, it is never sent to
     * requestToValidateClientId again for this object's lifetime.
     */
    private val validClientIds = mutableSetOf<String>()
    private val invalidClientIds = mutableSetOf<String>()
    private val exceptionHandler = CoroutineExceptionLogger()
    private val supervisorJob = SupervisorJob()
    /**
     * Page calls arrive on a background thread, so launching onto Main keeps access to the shared
     * collections and flag on one thread; SupervisorJob stops one failed coroutine from cancelling
     * its siblings.
     */
    private val coroutineScope = CoroutineScope(supervisorJob + Dispatchers.Main.immediate + exceptionHandler)
    // endregion

    // region Init/Dispose/Pause/Resume
    init {
        webView.addJavascriptInterface(this, "MyChartBLE")
    }

    /**
     * Unlike pause, this cancels the scope itself, so the object is not meant to be resumed
     * afterwards.
     */
    fun dispose() {
        beaconFilters.forEach { filter ->
            BeaconScanner.removeBeaconSearch(filter)
        }
        BeaconScanner.removeListener(beaconSearchListener)
        BleScanner.stopScanning(scanDataListener)
        coroutineScope.cancel()
    }

    /**
     * cancelChildren leaves the scope usable, and beaconFilters is kept, not cleared, so resume
     * can restart the same searches.
     */
    fun pause() {
        // Cancel any outstanding coroutines
        supervisorJob.cancelChildren()
        // Suspend the BLE functionality
        beaconFilters.forEach { filter ->
            BeaconScanner.removeBeaconSearch(filter)
        }
        BeaconScanner.removeListener(beaconSearchListener, notifyListener = false)
        BleScanner.stopScanning(scanDataListener, lowLatency = false)
    }

    /**
     * Scan data scanning restarts only if the page had it running; onStart or a stop call clears
     * that flag.
     */
    fun resume() {
        // Restart the BLE functionality
        BeaconScanner.addListener(beaconSearchListener)
        beaconFilters.forEach { filter ->
            BeaconScanner.startBeaconSearch(webView.context, filter, lowLatency = true)
        }
        if (monitoringActive) {
            BleScanner.startScanning(webView.context, scanDataListener, lowLatency = true)
        }
    }
    // endregion

    // region Helpers
    private suspend fun evaluateJavascriptOnMain(script: String) {
        // evaluateJavascript must run on the UI thread; immediate avoids a second dispatch when
        // already there.
        withContext(Dispatchers.Main.immediate) {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Launch a coroutine with exception handler
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        // Every coroutine goes through the shared scope, so failures reach
        // CoroutineExceptionLogger and pause or dispose can cancel them.
        return coroutineScope.launch {
            block()
        }
    }

    /**
     * Checks the valid cache first, then rejects blank or known-invalid ids without a request, and
     * only then asks requestToValidateClientId. Example: the first call with "abc" asks; if that
     * returns false, later calls fail at once but still invoke invalidClientIdCallback each time.
     * Two calls with an uncached id can both send requests, since the request suspends.
     */
    private suspend fun validateClientId(clientId: String): Boolean {
        if (validClientIds.contains(clientId)) {
            return true
        } else if (clientId.isBlank() || invalidClientIds.contains(clientId)) {
            evaluateJavascriptOnMain("invalidClientIdCallback()")
            return false
        }
        val isValid = requestToValidateClientId(clientId)
        if (isValid) {
            validClientIds.add(clientId)
            return true
        } else {
            invalidClientIds.add(clientId)
            evaluateJavascriptOnMain("invalidClientIdCallback()")
            return false
        }
    }
    // endregion

    // region BeaconScanner
    private val beaconSearchListener = object : BluetoothDeviceListener {
        override fun onDevicesFound(beaconSearch: BluetoothBeaconSearch, beacons: List<BluetoothBeacon>) {
            notifyBeaconsFound(beaconSearch, beacons)
        }

        // The filters are dropped before the page is told, so a later resume restarts no beacon
        // searches.
        override fun onScanComplete() {
            launch {
                beaconFilters.clear()
                evaluateJavascriptOnMain("didStopMyChartBLEBeaconSearch()")
            }
        }
    }

    /**
     * Results are forwarded only for a search this object registered; the first match decides, and
     * an empty beacon list sends nothing.
     */
    private fun notifyBeaconsFound(beaconSearch: BluetoothBeaconSearch, beacons: List<BluetoothBeacon>) {
        for (registeredSearch in beaconFilters) {
            if (registeredSearch.isSameSearchAs(beaconSearch)) {
                if (beacons.isEmpty()) return
                val bleBeacons = ArrayList<BLEBeacon>(beacons.count())
                beacons.forEach { beacon ->
                    bleBeacons.add(BLEBeacon(beacon.uuid, beacon.major, beacon.minor, beacon.rssi, beacon.timestampMillis))
                }
                // The JSON array is inserted into the script as a literal argument.
                val summedBeacons = gson.toJson(bleBeacons)
                launch {
                    evaluateJavascriptOnMain("foundMyChartBLEBeacons($summedBeacons)")
                }
                return
            }
        }
    }

    private val scanDataListener = object : BluetoothResultListener {
        // If monitoring was on, the flag is cleared and the page told that scan data search
        // stopped, so resume will not restart scanning.
        override fun onStart() {
            if (monitoringActive) {
                monitoringActive = false
                launch {
                    evaluateJavascriptOnMain("didStopMyChartBLEScanDataSearch()")
                }
            }
        }

        override fun onResults(scanData: List<BluetoothScanData>) {
            notifyScanDataFound(scanData)
        }
    }
    // endregion

    // region BleScanner
    private fun notifyScanDataFound(scanData: List<BluetoothScanData>) {
        // Each byte becomes two lowercase hex digits, so data 0x0A, 0xFF is sent as "0aff"; an
        // empty list sends nothing.
        if (scanData.isEmpty()) return
        val bleScanData = ArrayList<BLEScanData>(scanData.count())
        scanData.forEach { datum ->
            val dataString = datum.data.joinToString("") { byte -> byte.toHexString() }
            bleScanData.add(BLEScanData(dataString, datum.rssi, datum.timestampMillis))
        }
        val summedScanData = gson.toJson(bleScanData)
        launch {
            evaluateJavascriptOnMain("foundMyChartBLEScanData($summedScanData)")
        }
    }
    // endregion

    // region Callbacks
    @Suppress("unused")
    @JavascriptInterface
    fun checkMyChartBLEBeaconDeviceSupported(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                // The readiness value is inserted as a bare literal, while the permission
                // callbacks receive the quoted string 'granted' or 'denied'.
                evaluateJavascriptOnMain("checkMyChartBLEBeaconDeviceSupportedCallback(${BeaconScanner.checkBluetoothReady(webView.context)})")
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun checkMyChartBLEBeaconPermission(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                evaluateJavascriptOnMain("checkMyChartBLEBeaconPermissionCallback('${if (BeaconScanner.hasPermissions(webView.context)) "granted" else "denied"}')")
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun checkMyChartBLEScanDataDeviceSupported(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                evaluateJavascriptOnMain("checkMyChartBLEScanDataDeviceSupportedCallback(${BleScanner.isBluetoothLeSupported(webView.context)})")
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun checkMyChartBLEScanDataPermission(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                evaluateJavascriptOnMain("checkMyChartBLEScanDataPermissionCallback('${if (BleScanner.hasPermissions(webView.context)) "granted" else "denied"}')")
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun getMyChartBLEVersion() {
        launch {
            // The version is a fixed string, returned without client id validation.
            evaluateJavascriptOnMain("getMyChartBLEVersionCallback('1.1')")
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun requestMyChartBLEBeaconPermission(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                // When permission is missing, no callback is sent here; the host must call
                // notifyBeaconPermissionResult once its permission flow ends.
                if (BeaconScanner.hasPermissions(webView.context)) {
                    // Permission already approved
                    evaluateJavascriptOnMain("requestMyChartBLEBeaconPermissionCallback('granted')")
                } else {
                    // Request permission
                    requestBleBeaconPermission()
                }
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun requestMyChartBLEScanDataPermission(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                if (BleScanner.hasPermissions(webView.context)) {
                    // Permission already approved
                    evaluateJavascriptOnMain("requestMyChartBLEScanDataPermissionCallback('granted')")
                } else {
                    // Request permission
                    requestBleScanDataPermission()
                }
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun startMyChartBLEBeaconMonitoring(clientId: String, monitorRequestJson: String) {
        launch {
            // Malformed JSON throws inside the coroutine; CoroutineExceptionLogger logs it and the
            // page gets no callback.
            if (validateClientId(clientId)) {
                // Sign up for callbacks
                BeaconScanner.addListener(beaconSearchListener)

                // Register beacon filters with beaconScanner
                val monitorRequest: MonitorBLERequest = gson.fromJson(monitorRequestJson, MonitorBLERequest::class.java)
                // Filters are appended without a duplicate check, so repeating a request adds the
                // same search again.
                monitorRequest.beaconFilters.forEach { filter ->
                    val beaconFilter = BluetoothBeaconSearch("", filter.uuid, filter.major, filter.minor)
                    beaconFilters.add(beaconFilter)
                    BeaconScanner.startBeaconSearch(webView.context, beaconFilter, lowLatency = true)
                }
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun startMyChartBLEScanDataMonitoring(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                // A repeated start is ignored while monitoring is active, so the listener is never
                // registered twice.
                if (monitoringActive) return@launch

                // Activate monitoring
                BleScanner.startScanning(webView.context, scanDataListener, lowLatency = true)
                monitoringActive = true
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun stopMyChartBLEBeaconMonitoring(clientId: String, monitorRequestJson: String) {
        launch {
            if (validateClientId(clientId)) {
                // Remove beacon filters from beaconScanner
                val monitorRequest: MonitorBLERequest = gson.fromJson(monitorRequestJson, MonitorBLERequest::class.java)
                monitorRequest.beaconFilters.forEach { filter ->
                    val beaconFilter = BluetoothBeaconSearch("", filter.uuid, filter.major, filter.minor)
                    // removeAll drops every matching entry, including duplicates from repeated
                    // starts.
                    beaconFilters.removeAll { it.isSameSearchAs(beaconFilter) }
                    BeaconScanner.removeBeaconSearch(beaconFilter)
                }
            }
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun stopMyChartBLEScanDataMonitoring(clientId: String) {
        launch {
            if (validateClientId(clientId)) {
                // Deactivate monitoring
                BleScanner.stopScanning(scanDataListener)
                monitoringActive = false
            }
        }
    }
    // endregion

    // region Functions called from Android code
    /**
     * Reports the current beacon permission state to the page through requestMyChartBLEBeaconPermissionCallback.
     */
    fun notifyBeaconPermissionResult() {
        // These host-side methods skip client id validation and report the current permission
        // state, whatever the user chose.
        launch {
            evaluateJavascriptOnMain("requestMyChartBLEBeaconPermissionCallback('${if (BeaconScanner.hasPermissions(webView.context)) "granted" else "denied"}')")
        }
    }
    /**
     * Reports the current scan data permission state to the page through requestMyChartBLEScanDataPermissionCallback.
     */
    fun notifyScanDataPermissionResult() {
        launch {
            evaluateJavascriptOnMain("requestMyChartBLEScanDataPermissionCallback('${if (BleScanner.hasPermissions(webView.context)) "granted" else "denied"}')")
        }
    }

    /**
     * toUByte maps negative bytes into 0..255 before formatting: -1 becomes 255, giving "ff", and
     * padStart turns 5 into "05".
     */
    private fun Byte.toHexString(): String {
        return this.toUByte().toString(16).padStart(2, '0')
    }
    // endregion
}
