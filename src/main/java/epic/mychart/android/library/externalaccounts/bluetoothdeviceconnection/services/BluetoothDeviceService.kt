/*
 * Runs a foreground service that connects bonded Bluetooth devices whose addresses are linked in
 * LinkedOrganizationStorage, handing each one to BluetoothDeviceManager.createPendingConnection.
 * The companion's start either sends one address to the running instance or starts the service
 * with an org id. Each start command shows the foreground notification and connects all linked
 * bonded devices. A receiver registered in onCreate stops the service when the org is unlinked,
 * and on Bluetooth state changes it rebuilds the notification and reconnects. The static instance,
 * held between onCreate and onDestroy, lets start and isRunning see the live service.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.createIntentFilter
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataLogger
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.utilities.NotificationUtil

internal class BluetoothDeviceService : Service() {
    private var orgId = ""
    private var notification: Notification? = null
    private lateinit var bluetoothAdapter: BluetoothAdapter
    private lateinit var notificationManager: NotificationManager

    companion object {
        /**
         * This is set in onCreate and cleared in onDestroy, so null means no service is alive.
         */
        private var instance: BluetoothDeviceService? = null

        /**
         * When an instance is live and an address is given, only that device is connected and
         * orgId is ignored. Otherwise a foreground start is requested, which reaches
         * onStartCommand and reconnects every linked device.
         */
        fun start(context: Context, orgId: String, address: String? = null) {
            instance?.let { service ->
                if (address != null) {
                    service.connectLinkedDevice(address)
                    return
                }
            }

            val intent = Intent(context, BluetoothDeviceService::class.java).apply {
                putExtra("BluetoothDeviceService#OrgId", orgId)
            }
            // startForegroundService requires the service to call startForeground soon after,
            // which onStartCommand does through showForegroundNotification.
            context.startForegroundService(intent)
        }

        val isRunning: Boolean
            get() = instance != null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        HealthDataLogger.logBluetooth("Service created")

        // This registration is paired with the unregister in onDestroy, so the receiver lives as
        // long as the service does.
        BroadcastManager.registerReceiver(
            this, broadcastReceiver, createIntentFilter(listOf(
                "BluetoothOrgUnlinked",
                BluetoothAdapter.ACTION_STATE_CHANGED
            ))
        )
        // These lateinit fields must be set before onStartCommand, which reads
        // bluetoothAdapter.isEnabled.
        bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onDestroy() {
        super.onDestroy()
        HealthDataLogger.logBluetooth("Service destroyed")
        BroadcastManager.unregisterReceiver(this, broadcastReceiver)
        instance = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only a non-empty extra replaces orgId. A null intent, such as a START_STICKY restart
        // delivers, leaves the current value in place.
        StringUtils.nullIfEmpty(intent?.getStringExtra("BluetoothDeviceService#OrgId"))?.let { orgId = it }
        // The notification is built once and reused on later start commands. Only Bluetooth state
        // changes rebuild it.
        if (notification == null) {
            notification = NotificationUtil.buildBluetoothServiceNotification(this, this.orgId, bluetoothAdapter.isEnabled)
        }
        showForegroundNotification(notification!!)
        connectAllLinkedDevices()

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    /**
     * The same id is passed to notificationManager.notify below, so those updates replace this
     * foreground notification rather than adding a second one.
     */
    private fun showForegroundNotification(notification: Notification) {
        // 16 is the connected-device foreground service type
        startForeground(
            52025,
            notification,
            16
        )
    }

    private val broadcastReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "BluetoothOrgUnlinked" -> {
                    // Stop service when unlinked
                    stopSelf()
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    handleBluetoothStateChanged(context, intent)
                }
            }
        }
    }

    private fun handleBluetoothStateChanged(context: Context?, intent: Intent) {
        // Use the state value passed with the intent to determine status.
        val ctx = context ?: this
        // A missing EXTRA_STATE gives -1. That value, and states such as turning on or off, match
        // neither branch, so nothing happens.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            BluetoothAdapter.STATE_ON -> {
                // Reconnecting needs both a stored linked map and at least one granted Bluetooth
                // permission. Without either, STATE_ON leaves the notification and the connections
                // as they are.
                val isLinked = LinkedOrganizationStorage.getMap() != null
                if (isLinked &&
                    PermissionUtil.isAnyGroupPermissionGranted(ctx, PermissionGroup.BLUETOOTH_ALL)) {
                    // Bluetooth enabled, update notification and connect
                    notification = NotificationUtil.buildBluetoothServiceNotification(this, this.orgId, true)
                    notificationManager.notify(
                        52025,
                        notification
                    )
                    connectAllLinkedDevices()
                }
            }

            BluetoothAdapter.STATE_OFF -> {
                // Bluetooth disabled, update notification
                notification = NotificationUtil.buildBluetoothServiceNotification(this, this.orgId, false)
                notificationManager.notify(
                    52025,
                    notification
                )
            }
        }
    }

    /**
     * Only the bonded device with a matching address is connected, and only if the linked map
     * covers it. An unknown or unlinked address is ignored.
     */
    private fun connectLinkedDevice(address: String) {
        getBondedDevicesOrNull()?.let { bondedDevices ->
            LinkedOrganizationStorage.getMap()?.let { linkedMap ->
                bondedDevices.find { it.address == address }?.let {
                    if (linkedMap.isLinkedToAddress(it.address)) {
                        BluetoothDeviceManager.createPendingConnection(it, this)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the adapter is off or when reading bonded devices throws
     * SecurityException, as happens without Bluetooth permission, so callers skip connecting.
     */
    private fun getBondedDevicesOrNull(): Set<BluetoothDevice>? {
        return if (!bluetoothAdapter.isEnabled) null
        else try { bluetoothAdapter.bondedDevices } catch (ex: SecurityException) { null }
    }

    /**
     * Runs on every start command and on every return to STATE_ON, so the same devices may be
     * passed to createPendingConnection more than once.
     */
    private fun connectAllLinkedDevices() {
        getBondedDevicesOrNull()?.let { bondedDevices ->
            LinkedOrganizationStorage.getMap()?.let { linkedMap ->
                bondedDevices.forEach {
                    if (linkedMap.isLinkedToAddress(it.address)) {
                        BluetoothDeviceManager.createPendingConnection(it, this)
                    }
                }
            }
        }
    }
}
