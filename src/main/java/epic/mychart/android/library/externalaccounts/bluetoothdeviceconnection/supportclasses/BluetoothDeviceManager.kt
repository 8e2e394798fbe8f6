package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.SpecializationResolver
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataLogger

/**
 * Holds the GATT connections to the linked health devices, by Bluetooth address.
 */
internal object BluetoothDeviceManager {
    private val connectedDevices = HashMap<String, ConnectedDevice>()

    private var listener: BluetoothDeviceListener? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            HealthDataLogger.logBluetooth("Connection state of ${gatt.device.address}: $newState (status $status)")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    listener?.onGattConnected(gatt)
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    listener?.onGattDisconnected(gatt)
                    listener?.onDeviceDisconnected(gatt.device)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
                return
            }
            // Only Generic Health Sensor peripherals can be linked.
            if (gatt.getService(BluetoothServiceType.GENERIC_HEALTH_SENSOR.UUID) == null) {
                listener?.onInvalidPeripheral(gatt.device)
                return
            }
            listener?.onDeviceConnected(gatt.device)
            readNext(gatt, 0)
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val type = BluetoothCharacteristicType.fromCharacteristic(characteristic)
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: ByteArray(0)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getDeviceInfo(gatt.device)?.let { info ->
                    val text = String(value, Charsets.UTF_8).trimEnd('\u0000')
                    when (type) {
                        BluetoothCharacteristicType.DEVICE_NAME -> info.name = text
                        BluetoothCharacteristicType.MODEL_NUMBER -> info.modelNumber = text
                        BluetoothCharacteristicType.FIRMWARE_REVISION -> info.firmwareRevision = text
                        BluetoothCharacteristicType.HARDWARE_REVISION -> info.hardwareRevision = text
                        BluetoothCharacteristicType.SOFTWARE_REVISION -> info.softwareRevision = text
                        BluetoothCharacteristicType.MANUFACTURER_NAME -> info.manufacturerName = text
                        else -> Unit
                    }
                }
                listener?.onCharacteristicRead(gatt.device, characteristic)
                listener?.onCharacteristicValueRead(gatt.device, characteristic, value)
            }
            readNext(gatt, BluetoothCharacteristicType.getTypesToReadBeforePairing().indexOf(type) + 1)
        }
    }

    /**
     * Reads the characteristics needed before pairing one at a time (GATT allows one outstanding
     * request), starting at [index]; ones the device lacks are skipped.
     */
    private fun readNext(gatt: BluetoothGatt, index: Int) {
        val types = BluetoothCharacteristicType.getTypesToReadBeforePairing()
        for (i in index until types.size) {
            val characteristic = gatt.getService(types[i].serviceType.UUID)?.getCharacteristic(types[i].UUID) ?: continue
            @Suppress("DEPRECATION")
            if (gatt.readCharacteristic(characteristic)) return
        }
    }

    fun setListener(listener: BluetoothDeviceListener?) {
        this.listener = listener
    }

    /**
     * Connects directly to a device picked during onboarding and starts its device information.
     */
    @Synchronized
    fun connect(device: BluetoothDevice, context: Context) {
        if (connectedDevices.containsKey(device.address)) return
        val info = HealthDevice(device.address, device.name ?: "", address = device.address)
        val gatt = device.connectGatt(context, false, gattCallback)
        connectedDevices[device.address] = ConnectedDevice(device, gatt, info)
    }

    @Synchronized
    fun getDeviceInfo(device: BluetoothDevice): HealthDevice? = connectedDevices[device.address]?.info

    fun setDeviceName(device: BluetoothDevice, name: String) {
        getDeviceInfo(device)?.name = name
    }

    fun setSpecializations(device: BluetoothDevice, specializations: List<SpecializationResolver>) {
        getDeviceInfo(device)?.setSpecializations(specializations)
    }

    fun initiateBonding(device: BluetoothDevice) {
        device.createBond()
    }

    fun disconnect(device: BluetoothDevice) {
        disconnect(device.address)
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
