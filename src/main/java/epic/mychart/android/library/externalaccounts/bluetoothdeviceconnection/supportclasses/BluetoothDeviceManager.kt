/*
 * Keeps one GATT connection per Bluetooth address and drives each one through the shared
 * gattCallback. connect opens a direct connection with a HealthDevice to fill in, while
 * createPendingConnection opens an autoConnect one with no details. Once services are discovered
 * and the Generic Health Sensor service is found, the device either has its pre-pairing
 * characteristics read one after another into that HealthDevice, or has Live Health Observations
 * turned on. Observation segments are joined per address, parsed by HealthObservation.parse and
 * posted to the linked organization. initiateBonding needs an earlier connect or
 * createPendingConnection, which store both the gatt and appContext.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthObservation
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountLinker
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.NotificationUtil
import java.util.UUID
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.SpecializationResolver
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataLogger

/**
 * Holds the GATT connections to the linked health devices, by Bluetooth address. A device picked during onboarding is
 * read for its details and, once bonded, sends its health observations; a linked device's observations are posted to
 * its organization as flowsheet readings.
 */
internal object BluetoothDeviceManager {
    /**
     * Keyed by device address. The info of an entry is non-null only for a device opened by
     * connect, and that is how the callbacks tell onboarding apart from a linked device. Entries
     * leave the map only through disconnect(address).
     */
    private val connectedDevices = HashMap<String, ConnectedDevice>()

    /** Client Characteristic Configuration descriptor, through which notifications and indications are turned on. */
    private val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /** Segments of an observation still arriving, by Bluetooth address. */
    private val segments = HashMap<String, ByteArray>()

    /**
     * Set by connect and createPendingConnection. While it is null, initiateBonding does nothing
     * and the results of a post are neither logged nor notified.
     */
    private var appContext: Context? = null

    /**
     * Only one listener at a time; null turns all listener calls off.
     */
    private var listener: BluetoothDeviceListener? = null

    /**
     * One callback object serves every connection, so each handler tells devices apart by
     * gatt.device.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            HealthDataLogger.logBluetooth("Connection state of ${gatt.device.address}: $newState (status $status)")
            // The error is reported without returning, so a failed connection attempt that ends in
            // STATE_DISCONNECTED also gets the two disconnect callbacks below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    listener?.onGattConnected(gatt)
                    gatt.discoverServices()
                }
                // The entry stays in connectedDevices here, so connect and createPendingConnection
                // return early for this address until disconnect is called.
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
            // onDeviceConnected comes only after the service check, so an invalid peripheral gets
            // onInvalidPeripheral and never onDeviceConnected. readNext starts the read chain that
            // onCharacteristicRead keeps going.
            listener?.onDeviceConnected(gatt.device)
            // A linked device (connected without onboarding details) only has its observations to send.
            if (getDeviceInfo(gatt.device) == null) enableObservations(gatt) else readNext(gatt, 0)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener?.onGattError(gatt)
                return
            }
            // The only descriptor this object writes is the configuration descriptor from
            // enableObservations, so both listener calls mean observations are on.
            listener?.onDescriptorWritten(gatt.device, descriptor.characteristic)
            listener?.onNotificationEnabled(gatt.device, descriptor.characteristic)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Only Live Health Observations values are joined and parsed, but every changed value,
            // segments included, still reaches the listener.
            if (BluetoothCharacteristicType.fromCharacteristic(characteristic) == BluetoothCharacteristicType.LIVE_HEALTH_OBSERVATIONS) {
                onObservationSegment(gatt.device, value)
            }
            listener?.onCharacteristicChanged(gatt.device, characteristic, value)
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val type = BluetoothCharacteristicType.fromCharacteristic(characteristic)
            // A null value is read as empty, which gives an empty text.
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: ByteArray(0)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A pending connection has no info, so its read values reach only the listener.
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
            // Runs even after a failed read, so one failure does not stall the chain. For example,
            // after the entry at index 2 is read, the chain goes on at 3. After the last entry the
            // index equals the size and the loop in readNext does nothing, which ends the chain.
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
            // A missing service or characteristic is skipped. A read that fails to start moves on
            // to the next type.
            val characteristic = gatt.getService(types[i].serviceType.UUID)?.getCharacteristic(types[i].UUID) ?: continue
            @Suppress("DEPRECATION")
            if (gatt.readCharacteristic(characteristic)) return
        }
    }

    fun setListener(listener: BluetoothDeviceListener?) {
        this.listener = listener
    }

    /**
     * Turns on the Live Health Observations of a connected Generic Health Sensor: indications where the device
     * offers them, else notifications.
     */
    private fun enableObservations(gatt: BluetoothGatt) {
        val type = BluetoothCharacteristicType.LIVE_HEALTH_OBSERVATIONS
        val characteristic = gatt.getService(type.serviceType.UUID)?.getCharacteristic(type.UUID) ?: return
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION) ?: return
        // This only routes changes to the callback on this side; the descriptor write is what
        // tells the device to send them.
        gatt.setCharacteristicNotification(characteristic, true)
        // Indications are preferred when the characteristic supports them; notifications are the
        // fallback.
        val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor, value)
    }

    /**
     * Collects the segments of an observation (the first byte of each says whether it is the first and the last); a
     * whole observation of a linked device is posted.
     */
    @Synchronized
    private fun onObservationSegment(device: BluetoothDevice, value: ByteArray) {
        if (value.isEmpty()) return
        // Only bits 0x01 (first) and 0x02 (last) are tested; the other header bits are ignored.
        val header = value[0].toInt()
        val data = value.copyOfRange(1, value.size)
        // A first segment replaces any partial data. A continuation with nothing stored is
        // dropped. Example: [0x01,a,b] stores ab, then [0x00,c] stores abc, then [0x02,d] parses
        // abcd. A single [0x03,...] is parsed at once.
        val collected = if (header and 0x01 != 0) data else (segments[device.address] ?: return) + data
        if (header and 0x02 == 0) {
            segments[device.address] = collected
            return
        }
        // Cleared before parsing, so the next first segment starts fresh.
        segments.remove(device.address)
        postObservations(device, HealthObservation.parse(collected))
    }

    /**
     * Posts the readings of the rows the linked organization takes to it. A failure is told once in a notification
     * until the app is next in the foreground (MyChartApplication clears the flag).
     */
    private fun postObservations(device: BluetoothDevice, observations: List<HealthObservation>) {
        // Without a stored map, or when the map is linked to another address, parsed observations
        // are discarded.
        val map = LinkedOrganizationStorage.getMap() ?: return
        if (!map.isLinkedToAddress(device.address)) return
        // Readings of rows the organization does not list are dropped, and the rest are grouped by
        // data type for the post.
        val readings = observations.flatMap { it.toReadings(map::unitForType) }
            .filter { reading -> map.rows.any { it.type == reading.getDataType() } }
            .groupBy { it.getDataType() }
        if (readings.isEmpty()) return
        val source = FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
        ExternalAccountLinker.postReadings(map.dataSyncUrl, map.linkId, readings, false, source) { results ->
            val context = appContext ?: return@postReadings
            // The first result that is not SUCCESS decides both the log entry and the
            // notification.
            val failed = results.values.firstOrNull { it != FlowsheetReadingsSyncResult.SUCCESS }
            if (failed == null) {
                HealthDataLogger.logSuccessWithData(context, map.orgId, source)
            } else {
                HealthDataLogger.logEpicFileFailed(context, map.orgId, source)
                // The flag is stored before the notification is shown, so further failures stay
                // silent until the flag is cleared.
                if (!map.hasFailedBackgroundSyncOnce) {
                    map.hasFailedBackgroundSyncOnce = true
                    LinkedOrganizationStorage.storeMap()
                    NotificationUtil.showSyncResultNotification(context, failed, null, map.orgId, map.proxySubjectName)
                }
            }
        }
    }

    /**
     * Connects directly to a device picked during onboarding and starts its device information.
     */
    @Synchronized
    fun connect(device: BluetoothDevice, context: Context) {
        // The application context is kept so that no activity is held.
        appContext = context.applicationContext
        // An existing entry wins, even a pending one with null info, so that device is not read
        // for details.
        if (connectedDevices.containsKey(device.address)) return
        val info = HealthDevice(device.address, device.name ?: "", address = device.address)
        val gatt = device.connectGatt(context, false, gattCallback)
        connectedDevices[device.address] = ConnectedDevice(device, gatt, info)
    }

    @Synchronized
    fun getDeviceInfo(device: BluetoothDevice): HealthDevice? = connectedDevices[device.address]?.info

    /**
     * Both setters do nothing for a pending connection or an unknown device, since neither has
     * info.
     */
    fun setDeviceName(device: BluetoothDevice, name: String) {
        getDeviceInfo(device)?.name = name
    }

    fun setSpecializations(device: BluetoothDevice, specializations: List<SpecializationResolver>) {
        getDeviceInfo(device)?.setSpecializations(specializations)
    }

    /** Bonds with the device picked during onboarding; once bonded, its observations are turned on. */
    fun initiateBonding(device: BluetoothDevice) {
        // Only the lookup is locked; bonding and the receiver run outside the lock.
        val gatt = synchronized(this) { connectedDevices[device.address]?.gatt } ?: return
        // An already bonded device gets its observations turned on at once, without a receiver.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            enableObservations(gatt)
            return
        }
        val appContext = appContext ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                // The broadcast covers every device, so events for other addresses are ignored.
                if (bonded?.address != device.address) return
                // BOND_BONDING is ignored, so the receiver stays registered until the bond
                // succeeds or falls back to BOND_NONE.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                    BluetoothDevice.BOND_BONDED -> { appContext.unregisterReceiver(this); enableObservations(gatt) }
                    BluetoothDevice.BOND_NONE -> { appContext.unregisterReceiver(this); listener?.onGattError(gatt) }
                }
            }
        }
        ContextCompat.registerReceiver(appContext, receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        // createBond returning false while the state is still BOND_NONE means bonding never
        // started. The receiver is removed and an error is reported. If bonding is already under
        // way, the code keeps waiting.
        if (!device.createBond() && device.bondState == BluetoothDevice.BOND_NONE) { appContext.unregisterReceiver(receiver); listener?.onGattError(gatt) }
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
        appContext = context.applicationContext
        if (connectedDevices.containsKey(device.address)) return
        val gatt = device.connectGatt(context, true, gattCallback)
        // A null info makes onServicesDiscovered skip the reads and turn observations on right
        // away.
        connectedDevices[device.address] = ConnectedDevice(device, gatt, null)
    }

    @Synchronized
    fun disconnect(address: String) {
        // An unknown address does nothing. Any partial segments stored for the address are kept.
        connectedDevices.remove(address)?.gatt?.let {
            it.disconnect()
            it.close()
        }
    }
}
