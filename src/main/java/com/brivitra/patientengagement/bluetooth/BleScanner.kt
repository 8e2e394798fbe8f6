package com.brivitra.patientengagement.bluetooth

import android.bluetooth.le.ScanResult
import android.content.Context
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

internal object BleScanner
{
    /** private vars **/
    // list of all listeners
    private var listeners = mutableListOf<WeakReference<BluetoothResultListener>>()

    // throttler
    // batches scan results by address and hands each batch to the listeners
    private val throttler = DelayedBatcher<String, BluetoothScanData>(200)
    { batch ->
        dispatchMap(batch)
    }

    private suspend fun dispatchMap(map: Map<String, BluetoothScanData>)
    {
        withContext(BluetoothScanManager.ioContext)
        {
            // collect the listeners that are still alive
            val processedListeners = mutableListOf<BluetoothResultListener>()
            // Every read and write of listeners here runs inside ioContext.
            listeners.forEach { weakListener ->
                weakListener.get()?.let { processedListeners.add(it) }
            }

            // if there are live listeners, dispatch the scan result
            if (processedListeners.isNotEmpty()) {
                // The batch is a map keyed by address, so each address appears at most once in the
                // result list.
                val result = map.values.toList()

                // callback to the listeners with the data
                BluetoothScanManager.uiScope.launch {
                    // The listener list was copied on the io context, so registrations or removals
                    // made after this point do not change who receives this batch.
                    processedListeners.forEach { it.onResults(result) }
                }
            }
        }
    }

    private suspend fun registerListener(context: Context, listener: BluetoothResultListener, lowLatency: Boolean)
    {
        withContext(BluetoothScanManager.ioContext)
        {
            // add the newly registered listener to our listeners
            this@BleScanner.listeners.add(WeakReference(listener))

            // make sure we are scanning after this listener is registered
            BluetoothScanManager.startScan(context, lowLatency)
        }
    }

    private suspend fun unregisterListener(listener: BluetoothResultListener, lowLatency: Boolean)
    {
        withContext(BluetoothScanManager.ioContext)
        {
            //clear this listener and any dead listeners from our listeners
            listeners.removeAll { it.get() == null || it.get() === listener }

            // notify the removed listener only when requested
            BluetoothScanManager.uiScope.takeIf { lowLatency }?.launch { listener.onStart() }

            // stop the scan if no listeners remain
            BluetoothScanManager.stopScanIfUnavailable()
        }
    }

    @JvmStatic
    fun startScanning(context: Context, listener: BluetoothResultListener, lowLatency: Boolean) =
        BluetoothScanManager.scanScope.launch { registerListener(context, listener, lowLatency) }

    @JvmStatic
    fun stopScanning(listener: BluetoothResultListener, lowLatency: Boolean = true) =
        BluetoothScanManager.scanScope.launch { unregisterListener(listener, lowLatency) }

    fun hasPermissions(context: Context): Boolean = BluetoothScanManager.hasPermissions(context)

    fun isBluetoothLeSupported(context: Context): Boolean = BluetoothScanManager.isBluetoothLeSupported(context)

    suspend fun resetScanner() = withContext(BluetoothScanManager.ioContext)
    {
        // flush any pending messages
        throttler.flushNow()
        // obtain the end of life listeners
        val processedListeners = mutableListOf<BluetoothResultListener>()
        listeners.forEach { weakListener -> weakListener.get()?.let{ processedListeners.add(it) } }
        // The live listeners are copied before clearing so they still receive onStart afterwards.
        listeners.clear()

        BluetoothScanManager.uiScope.launch { processedListeners.forEach { it.onStart() } }
    }

    suspend fun hasListeners() = withContext(BluetoothScanManager.ioContext)
    {
        // Collected listeners are dropped first so they do not count as present.
        listeners.removeAll { it.get() == null }
        return@withContext listeners.isNotEmpty()
    }

    fun onScanResult(result: ScanResult)
    {
        // Results that fromScanResult maps to null are dropped.
        BluetoothScanData.fromScanResult(result)?.let {
            throttler.enqueue(it.address, it)
        }
    }
}
