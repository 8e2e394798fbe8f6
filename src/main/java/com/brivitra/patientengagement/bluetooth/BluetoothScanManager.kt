/*
 * Keeps one process-wide BLE scan running and hands every result to BeaconScanner and BleScanner.
 * All mutable state is read and written on ioContext, so startScan, stopScanIfUnavailable, the
 * restart loop and work launched from the callback never run in parallel, though they can
 * interleave at suspension points such as delay. startScan loads and caches the scanner, checks
 * permissions, starts the scan, waits up to five seconds for a first result, then schedules a
 * restart every three minutes. Every failure path ends in resetScanAfterFailure, which resets both
 * consumers and stops the scan.
 */
package com.brivitra.patientengagement.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Shared BLE scan lifecycle. A single scan is kept for the whole process and
 * every scan result is forwarded to both the beacon scanner and the BLE scanner.
 */
internal object BluetoothScanManager {

    /**
     * A parallelism limit of 1 makes this a serial view of the IO dispatcher, which is what lets
     * the plain vars below go without locks.
     */
    val ioContext = Dispatchers.IO.limitedParallelism(1)

    val scanScope = CoroutineScope(SupervisorJob() + ioContext)

    val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            // Runs the reset on ioContext instead of the thread that delivered the callback.
            scanScope.launch {
                resetScanAfterFailure()
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Any result confirms that the scan has started.
            scanScope.launch {
                // Completing on ioContext wakes awaitScanStart with true; completing an already
                // completed deferred does nothing, so later results are harmless.
                scanJob?.complete(true)
            }

            if (result == null) {
                return
            }
            // Consumers are called on the callback's own thread, not on ioContext.
            BeaconScanner.onScanResult(result)
            BleScanner.onScanResult(result)
        }
    }

    private var scanner: BluetoothLeScanner? = null
    /**
     * Start signal for the current scan; it is replaced on each start and cancelled or cleared on
     * reset, so an old awaiter sees Canceled.
     */
    private var scanJob: CompletableDeferred<Boolean>? = null
    private var restartJob: Job? = null
    /**
     * True while a scan is wanted; stopScanning clears it, and the restart loop and the restart
     * path check it after each delay.
     */
    private var scanning = false
    /**
     * Mode of the current scan, read by createScanSettings.
     */
    private var lowLatency = false

    private suspend fun awaitScanStart() {
        withContext(ioContext) {
            val signalOutcome =
                withTimeoutOrNull(5000L) {
                    try {
                        val signal = scanJob
                        if (signal != null && signal.await()) {
                            ScanStartSignalOutcome.Started
                        } else {
                            // A missing signal also counts as Failed.
                            ScanStartSignalOutcome.Failed
                        }
                    } catch (error: CancellationException) {
                        // A timeout also lands here, but then this block is no longer active, so
                        // the exception is rethrown and withTimeoutOrNull yields null, giving
                        // TimedOut; only a cancelled signal while still active gives Canceled.
                        if (!coroutineContext.isActive) {
                            throw error
                        }
                        ScanStartSignalOutcome.Canceled
                    }
                } ?: ScanStartSignalOutcome.TimedOut
            when (signalOutcome) {
                // No result in time only means no device is advertising; a failed start is
                // reported through onScanFailed.
                ScanStartSignalOutcome.Started,
                ScanStartSignalOutcome.Canceled,
                ScanStartSignalOutcome.TimedOut -> Unit
                ScanStartSignalOutcome.Failed -> {
                    resetScanAfterFailure()
                }
            }
        }
    }

    private fun rescheduleRestart() {
        // Cancelling first ensures at most one restart loop exists.
        restartJob?.cancel()
        restartJob = null
        if (!scanning) {
            return
        }
        // Periodically restart the running scan while scanning stays enabled.
        restartJob = scanScope.launch {
            while (true) {
                if (!isActive || !scanning) {
                    return@launch
                }
                // 180000 ms is three minutes; scanning is rechecked afterwards because
                // stopScanning may have run during the wait.
                delay(180000L)
                if (!isActive || !scanning) {
                    return@launch
                }
                restartScanIfEnabled()
            }
        }
    }

    private suspend fun stopScanning() {
        restartJob?.cancel()
        restartJob = null
        // With a null context loadScanner builds nothing, so stopScan is only called on a scanner
        // that was cached.
        loadScanner(null)?.stopScan(scanCallback)
        scanner = null
        scanning = false
    }

    private suspend fun beginScanWithScanner(scanner: BluetoothLeScanner, restart: Boolean): Boolean {
        try {
            if (restart) {
                scanner.stopScan(scanCallback)
                // The 200 ms gap sits between stop and start; a stop can interleave during it, so
                // scanning is rechecked before starting again.
                delay(200L)
                if (!scanning) {
                    return false
                }
            }

            // Cancelling the old signal lets any earlier waiter end as Canceled before a fresh one
            // is created.
            scanJob?.cancel()
            scanJob = CompletableDeferred()

            // An empty filter list applies no filtering, so every advertisement reaches the
            // callback.
            scanner.startScan(
                emptyList(),
                createScanSettings(),
                scanCallback,
            )
            awaitScanStart()
            // A failure while waiting has cleared scanning, so this reports whether the scan
            // survived.
            return scanning
        } catch (error: SecurityException) {
            // Both exception types end the same way: log, full reset, and report false so no
            // restart loop is scheduled.
            Log.e("MyChart CoreBluetoothManager", "BLE startScan failed", error)
            resetScanAfterFailure()
            return false
        } catch (error: IllegalStateException) {
            Log.e("MyChart CoreBluetoothManager", "BLE startScan failed", error)
            resetScanAfterFailure()
            return false
        }
    }

    private suspend fun resetScanAfterFailure() {
        withContext(ioContext) {
            // The signal is cleared before the consumers are reset and the scan is stopped.
            scanJob?.cancel()
            scanJob = null
            BeaconScanner.resetScanner()
            BleScanner.resetScanner()
            stopScanning()
        }
    }

    private suspend fun loadScanner(context: Context?): BluetoothLeScanner? {
        return withContext(ioContext) {
            // A cached scanner is returned as is; a new one is cached only when a context yields a
            // non-null scanner.
            scanner ?: run {
                val manager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                val adapter = manager?.adapter
                val scanner = adapter?.bluetoothLeScanner
                if (scanner != null) {
                    this@BluetoothScanManager.scanner = scanner
                }
                scanner
            }
        }
    }

    private fun createScanSettings(): ScanSettings {
        return ScanSettings.Builder()
            .setScanMode(
                if (lowLatency) {
                    ScanSettings.SCAN_MODE_LOW_LATENCY
                } else {
                    ScanSettings.SCAN_MODE_BALANCED
                },
            )
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
    }

    private suspend fun isScanReady(): Boolean {
        // True while either consumer still needs results.
        return BeaconScanner.hasActiveSearches() || BleScanner.hasListeners()
    }

    fun hasPermissions(context: Context): Boolean {
        return requiredPermissions().all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun isBluetoothLeSupported(context: Context): Boolean {
        val hasBluetoothFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        val scanner = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.bluetoothLeScanner
        // Both the LE feature and a non-null scanner from the adapter are required.
        return hasBluetoothFeature && scanner != null
    }

    private fun requiredPermissions(): Array<String> {
        // On API 31 and above the runtime scan and connect permissions replace the older BLUETOOTH
        // and BLUETOOTH_ADMIN; location is required in both cases.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            )
        }
    }

    private suspend fun restartScanIfEnabled() {
        withContext(ioContext) {
            if (!scanning) {
                return@withContext
            }
            val activeScanner = scanner ?: return@withContext
            beginScanWithScanner(activeScanner, restart = true)
        }
    }

    suspend fun startScan(context: Context, requestLowLatency: Boolean) {
        withContext(ioContext) {
            // Only a switch to low latency forces a restart. For example, scanning in balanced
            // mode with a low-latency request restarts, while scanning in low latency with a
            // balanced request returns early and stays in low latency.
            val requestChangesMode = requestLowLatency && !lowLatency
            val restart = scanning && requestChangesMode
            if (scanning && !restart) {
                return@withContext
            }

            val activeScanner = loadScanner(context)
            if (activeScanner == null) {
                // No scanner means a full reset, so both consumers are reset even when no scan had
                // begun.
                resetScanAfterFailure()
                return@withContext
            }

            // A missing permission leaves all state untouched.
            if (!hasPermissions(context)) {
                return@withContext
            }

            // Set before starting, because beginScanWithScanner reports its result by reading
            // scanning.
            scanning = true
            lowLatency = requestLowLatency

            val scanStarted = beginScanWithScanner(activeScanner, restart = restart)
            if (!scanStarted) {
                return@withContext
            }
            // The periodic restart is scheduled only after a start that did not fail.
            rescheduleRestart()
        }
    }

    suspend fun stopScanIfUnavailable() {
        withContext(ioContext) {
            // The scan is kept as long as either consumer still needs it; otherwise it is stopped
            // without resetting the consumers.
            if (isScanReady()) {
                return@withContext
            }
            stopScanning()
        }
    }
}
