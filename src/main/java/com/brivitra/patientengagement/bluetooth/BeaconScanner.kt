package com.brivitra.patientengagement.bluetooth

import android.bluetooth.le.ScanResult
import android.content.Context
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Singleton for handling Bluetooth Low Energy advertisements for iBeacons. This class should be
 * used in two stages. First, listeners for devices must be added using the [addListener]
 * function. Next, [BluetoothBeaconSearch]es can be added using the [startBeaconSearch] function,
 * which also starts the scan.
 */
internal object BeaconScanner {
    /** Objects to handle returned scan results, held weakly */
    private val listeners = mutableListOf<WeakReference<BluetoothDeviceListener>>()

    /** Beacon searches to find beacons in scan records */
    private val beaconSearches = mutableListOf<BluetoothBeaconSearch>()

    /** Collects scanned beacons and hands them to [matchScanResults] in batches */
    private val debouncer = DelayedBatcher<BeaconKey, BluetoothBeacon>(
        delayMillis = 200L,
        onFlush = ::matchScanResults,
    )

    /**
     * Search through the current scan records and match beacons to the current
     * searches. Listeners will be notified for each search that there are matching devices.
     */
    private suspend fun matchScanResults(scanMap: Map<BeaconKey, BluetoothBeacon>) = withContext(BluetoothScanManager.ioContext) {
        if (scanMap.isEmpty()) {
            return@withContext
        }

        // Get a copy of Listeners and Current Scan Classes
        val searchesByUuid = beaconSearches.groupBy { search -> search.uuid.lowercase() }
        // Taking strong references here keeps listeners alive through delivery; cleared ones are
        // skipped.
        val list = listeners.mapNotNull { it.get() }
        if (searchesByUuid.isEmpty() || list.isEmpty()) {
            return@withContext
        }

        // Each beacon gives one pair per matching search; grouping by search yields one device
        // list per search. Two beacons matching one search give one onDevicesFound call with both.
        // Beacons whose UUID has no search give null and are dropped.
        val matchedSearches = scanMap.values.mapNotNull { beacon ->
            // Only searches with the beacon's UUID are checked
            val uuidSearches = searchesByUuid[beacon.uuid.lowercase()]

            val results = uuidSearches
                ?.filter { search -> search.matches(beacon) }
                ?.map { search -> search to beacon }

            results
        }
            .flatten()
            .groupBy( { it.first }, { it.second } )

        if (matchedSearches.isEmpty()) {
            return@withContext
        }
        // Matching runs on the IO context, but listeners are always called from uiScope.
        BluetoothScanManager.uiScope.launch {
            matchedSearches.forEach { (search, deviceList) ->
                list.forEach { listener ->
                    listener.onDevicesFound(search, deviceList)
                }
            }
        }
    }

    /**
     * Adds the Beacon Search to the list of criteria and starts the scan.
     *
     * @param context        Context that is required for permissions
     * @param beaconSearch  An iBeacon search criteria
     * @param lowLatency    Passed on to the scan manager when starting the scan
     */
    private suspend fun startScan(context: Context, beaconSearch: BluetoothBeaconSearch, lowLatency: Boolean) = withContext(BluetoothScanManager.ioContext) {

        beaconSearches.add(beaconSearch)

        BluetoothScanManager.startScan(context, lowLatency)
    }

    @JvmStatic
    fun startBeaconSearch(context: Context, beaconSearch: BluetoothBeaconSearch, lowLatency: Boolean) : Job {
        // The returned Job completes once the search is added and the scan is started.
        return BluetoothScanManager.scanScope.launch {
            startScan(context, beaconSearch, lowLatency)
        }
    }

    /**
     * Removes every search in the list that is the same as the given one, drops cleared
     * listeners and lets the scan manager update the scan.
     *
     * @param beaconSearch Criteria used to find the searches to remove in the list
     */
    @JvmStatic
    fun removeBeaconSearch(beaconSearch: BluetoothBeaconSearch) : Job {
        return BluetoothScanManager.scanScope.launch {
            removeSearch(beaconSearch)
        }
    }

    private suspend fun removeSearch(beaconSearch: BluetoothBeaconSearch) = withContext(BluetoothScanManager.ioContext) {

        // Removes by isSameSearchAs rather than by instance, so an equivalent search object works.
        beaconSearches.removeAll { it.isSameSearchAs(beaconSearch) }

        // Clear Null Listeners
        listeners.removeAll { it.get() == null }

        // Runs after removal so the scan manager sees the updated searches.
        BluetoothScanManager.stopScanIfUnavailable()
    }

    /**
     * Adds listener used to return devices matching the criteria. A listener that is already
     * registered is not added again.
     *
     * @param listener - Listener the receive notifications for scans
     */
    @JvmStatic
    fun addListener(listener: BluetoothDeviceListener) : Job {
        return BluetoothScanManager.scanScope.launch {
            // Compares by identity, not equality; a match ends the coroutine without adding.
            listeners.forEach {
                // Check for the same instance
                if (it.get() === listener) {
                    return@launch
                }
            }

            // Held weakly, so registering does not keep the listener alive; the caller must keep
            // its own reference.
            listeners.add(WeakReference(listener))
        }
    }

    /**
     * Removes all listeners from the scan and notifies them that the scan is complete.
     */
    @JvmStatic
    fun removeAllListeners() : Job {
        return BluetoothScanManager.scanScope.launch {
            // Get Previous Listeners
            val existingList = listeners.mapNotNull { it.get() }

            // The snapshot above is taken first so removed listeners still receive onScanComplete.
            listeners.clear()

            BluetoothScanManager.uiScope.launch {
                existingList.forEach { listener ->
                    listener.onScanComplete()
                }
            }
        }
    }

    /**
     * Removes listener from the scan. If [notifyListener] is true, the listener is told
     * that the scan is complete.
     *
     * @param listener       Listener the no longer receive notifications for scans
     * @param notifyListener Whether the removed listener should be notified
     */
    fun removeListener(listener: BluetoothDeviceListener, notifyListener: Boolean = true) : Job {
        return BluetoothScanManager.scanScope.launch {

            // Identity comparison; every reference to this instance is removed.
            listeners.removeAll {it.get() === listener }

            if (notifyListener) {
                BluetoothScanManager.uiScope.launch {
                    listener.onScanComplete()
                }
            }
        }
    }

    fun hasPermissions(context: Context) : Boolean {
        return BluetoothScanManager.hasPermissions(context)
    }

    /**
     * Checks whether Bluetooth LE can be used on the device.
     *
     * @param context Current application context from Activity or Service
     * @return Returns true if Bluetooth LE is ready to use
     */
    suspend fun checkBluetoothReady(context: Context) : Boolean = BluetoothScanManager.isBluetoothLeSupported(context)

    /**
     * Completely resets the scanner and removes all search records and listeners.
     */
    suspend fun resetScanner()  = withContext(BluetoothScanManager.ioContext) {
        // Runs before the lists are cleared, so queued beacons are handled while searches and
        // listeners still exist.
        debouncer.flushNow();

        // Get Previous Listeners
        val existingListeners = listeners.mapNotNull { it.get() }

        listeners.clear()
        beaconSearches.clear()

        BluetoothScanManager.uiScope.launch {
            existingListeners.forEach { listener ->
                listener.onScanComplete()
            }
        }
    }

    /**
     * Parses the scan result into a beacon and queues it in the debouncer. Batches are
     * matched against the searches in [matchScanResults].
     */
    fun onScanResult(result: ScanResult) {
        // A missing or unparsable scan record gives null and nothing is queued.
        val beacon = BluetoothBeacon.fromScanRecord(result.scanRecord?.bytes)?.apply { updateFromScan(result) }
        if (beacon != null) {
            // The batch is a map keyed by UUID, major and minor, so each beacon appears at most
            // once per batch.
            debouncer.enqueue(BeaconKey(beacon.uuid, beacon.major, beacon.minor), beacon)
        }
    }

    suspend fun hasActiveSearches(): Boolean {
        return withContext(BluetoothScanManager.ioContext) {
            // Prunes cleared listeners as a side effect; the result depends only on searches.
            listeners.removeAll { it.get() == null }
            beaconSearches.isNotEmpty()
        }
    }
}
