package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * Interface for handling events from the Bluetooth device.
 */
interface BluetoothDeviceListener {
    /**
     * Called when the GATT service is connected.
     *
     * @param bluetoothGatt The Bluetooth GATT object.
     */
    fun onGattConnected(bluetoothGatt: BluetoothGatt)

    /**
     * Called when the GATT service is disconnected.
     *
     * @param bluetoothGatt The Bluetooth GATT object.
     */
    fun onGattDisconnected(bluetoothGatt: BluetoothGatt) {}

    /**
     * Called when a connected device does not offer the Generic Health Sensor service.
     *
     * @param device The Bluetooth device.
     */
    fun onInvalidPeripheral(device: BluetoothDevice)

    /**
     * Called when a GATT operation fails.
     *
     * @param bluetoothGatt The Bluetooth GATT object.
     */
    fun onGattError(bluetoothGatt: BluetoothGatt)

    /**
     * Called when the peripheral's MTU is read or updated.
     *
     * @param device The Bluetooth device.
     * @param mtuValue The new MTU value.
     */
    fun onMtuChanged(device: BluetoothDevice, mtuValue: Int) {}

    /**
     * Called when a characteristic's value is read.
     *
     * @param device The Bluetooth device.
     * @param characteristic The characteristic that was read.
     */
    fun onCharacteristicRead(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {}

    /**
     * Called when a characteristic's value is read.
     *
     * @param device The Bluetooth device.
     * @param characteristic The characteristic that was read.
     * @param value The characteristic's new value.
     */
    fun onCharacteristicValueRead(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {}

    /**
     * Called when a descriptor has been written.
     *
     * @param device The Bluetooth device.
     * @param characteristic The characteristic that contains the descriptor that was written.
     */
    fun onDescriptorWritten(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {}

    /**
     * Called when a characteristic's notification is enabled.
     *
     * @param device The Bluetooth device.
     * @param characteristic The characteristic whose notification was enabled.
     */
    fun onNotificationEnabled(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {}

    /**
     * Called when a characteristic's value is written.
     *
     * @param device The Bluetooth device.
     * @param characteristic The characteristic that was written.
     * @param value The characteristic's new value.
     */
    fun onCharacteristicWritten(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray) {}

    /**
     * Called when a characteristic's value is changed.
     *
     * @param device The Bluetooth device.
     * @param characteristic The characteristic that was changed.
     * @param value The characteristic's new value.
     */
    fun onCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray){}

    /**
     * Called when the device is connected.
     *
     * @param device The device that was connected.
     */
    fun onDeviceConnected(device: BluetoothDevice) {}

    /**
     * Called when the device is disconnected.
     *
     * @param device The device that was disconnected.
     */
    fun onDeviceDisconnected(device: BluetoothDevice)

    /**
     * The device this listener handles events for.
     */
    fun getConnectedDevice(): BluetoothDevice?
}
