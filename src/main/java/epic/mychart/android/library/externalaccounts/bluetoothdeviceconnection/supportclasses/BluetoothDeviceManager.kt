package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.content.Context
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataLogger

/**
 * Holds the GATT connections to the linked health devices, by Bluetooth address.
 */
internal object BluetoothDeviceManager {
    private val connectedDevices = HashMap<String, ConnectedDevice>()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            HealthDataLogger.logBluetooth("Connection state of ${gatt.device.address}: $newState (status $status)")
        }
    }

    /**
     * Connects with autoConnect, so the connection completes whenever the device comes in range.
     * A device that already has a connection is left as it is.
     */
    @Synchronized
    fun createPendingConnection(device: BluetoothDevice, context: Context) {
        if (connectedDevices.containsKey(device.address)) return
        val gatt = device.connectGatt(context, true, gattCallback)
        connectedDevices[device.address] = ConnectedDevice(device, gatt, null)
    }

    @Synchronized
    fun disconnect(address: String) {
        connectedDevices.remove(address)?.gatt?.let {
            it.disconnect()
            it.close()
        }
    }
}
