/*
 * Keeps one LinkedOrganizationMap for Bluetooth Low Energy devices in an internal file, cached in
 * companion state. getMap reads the file once, and every later call returns the cached value.
 * Linking adds a device to the map for the current organization, or creates the map first.
 * Unlinking removes devices, and when none are left unlinkMap disconnects them, clears the map and
 * broadcasts the change. Each change is written back in full by storeMap, and server account info
 * can prune devices not paired with this phone.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import android.util.Log
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PreferenceStore
import epic.mychart.android.library.utilities.ThisDevice
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * Responsible for the storage and retrieval of the bluetooth linked organization map.
 */
internal class LinkedOrganizationStorage {
    companion object {
        const val MuteSuccessNotificationsKey = "epic.mychart.android.library.externalaccounts#MuteSuccessNotifications"
        const val MUTE_SUCCESS_NOTIFICATIONS_ACTION = "muteSuccessNotifications"
        const val VIEW_READINGS_ACTION = "viewReadings"

        /**
         * The BLE source value is part of the file name.
         */
        private val fileName =
                "LinkedOrganizationMap-${FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY.value}.txt"

        /**
         * Resolved once when the companion is first used, so MyChartManager.applicationContext
         * must already be set by then.
         */
        private val filePath: File = FileUtil.getFileInDirectory(MyChartManager.applicationContext,
                FileUtil.FileType.MYCHART_INTERNAL_PERMANENT, fileName)
        /**
         * Once true, the file is never read again, even when the first load gave null. After that
         * only setMap and direct changes to the cached map change what getMap returns.
         */
        private var isMapLoaded = false
        private var map: LinkedOrganizationMap? = null
        
        /**
         * Updates the stored sync URL only when a map exists, its org matches the base org id, and
         * the URL differs. The HealthDataChecker call runs in every case.
         */
        fun checkForServerUrlChanges(context: Context, orgId: String, serverUrl: String) {
            if (getMap() != null && getMap()?.orgId == StringUtils.getBaseOrgId(orgId) && getMap()?.dataSyncUrl !=
                    serverUrl) {
                getMap()?.dataSyncUrl = serverUrl
                storeMap()
            }
            HealthDataChecker.checkForServerUrlChanges(context, orgId, serverUrl)
        }

        val mapForCurrentOrg: LinkedOrganizationMap?
            @JvmStatic get() {
                getMap().let {
                    // Returns the cached map only when it is linked to the current organization,
                    // otherwise null.
                    return if(it != null && it.isLinkedToCurrentOrg()) { getMap() } else null
                }
            }

        val mapForCurrentOrgAndPatient: LinkedOrganizationMap?
            @JvmStatic get() {
                getMap()?.let {
                    // Both organization and patient must match, otherwise null.
                    if (it.isLinkedToCurrentOrg() && it.isLinkedToCurrentPatient()) { return getMap() }
                }
                return null
            }

        private fun loadMap(): LinkedOrganizationMap? {
            var reader: BufferedReader? = null
            // An empty file reads as null. A missing file also gives null without logging, while
            // other IO errors are logged.
            return try {
                reader = BufferedReader(FileReader(filePath.absoluteFile))
                StringUtils.nullIfEmpty(reader.readText())?.let {
                    LinkedOrganizationMap.parse(it)
                }
            } catch (e: IOException) {
                if (e !is FileNotFoundException) { Log.e("MyChart", "Error loading linked organization map: $e)") }
                null
            } finally {
                reader?.close()
            }
        }

        @JvmStatic
        fun getMap(): LinkedOrganizationMap? {
            if (!isMapLoaded) {
                map = loadMap()
                isMapLoaded = true
            }
            return map
        }

        @JvmStatic
        fun setMap(value: LinkedOrganizationMap?) {
            map = value
            // Writes to disk at once. Passing null stores an empty file, which loads back as null.
            storeMap()
        }

        fun onDeviceLinked(device: HealthDevice, linkId: String) {
            // Returns without change if there is no server, account config, selected patient or
            // base org id.
            val currentServer = WebServer.currentServer ?: return
            val connectionConfig = ExternalAccountLookup.Lookup.getAccountInfo(device.source) ?: return
            val currentPatient = WPUser.getSelectedPatient() ?: return
            val orgId = StringUtils.getBaseOrgId(currentServer.getOrganizationId()) ?: return
            // The unlink flow needs to be completed before a new account can be linked
            if (getMap() != null && getMap()?.orgId != orgId) return

            var orgMap = getMap()
            if (orgMap == null) {
                // Create a new map if the user has no linked devices yet
                orgMap = LinkedOrganizationMap(orgId,
                        currentPatient.accountId,
                        linkId,
                        currentServer.getUrl(),
                        connectionConfig.maxSyncDays,
                        connectionConfig.allowedRows,
                        if (currentPatient.isProxySubject()) currentPatient.getFullname() else null)
            }
            // Devices are appended without checking whether the device is already in the map.
            orgMap.healthDevices.add(device)
            setMap(orgMap)
            storeMap()
        }

        fun onDeviceUnlinked(device: LinkedDevice) {
            getMap()?.let {
                if (device is HealthDevice) {

                    // Matches by id, ignoring case, or by equal address.
                    it.healthDevices.removeAll { it.id.equals(device.id, ignoreCase = true) ||
                            it.address == device.address }

                    // The last device removed triggers a full unlink, including the broadcast,
                    // instead of storing an empty device list.
                    if (it.healthDevices.isEmpty()) { unlinkMap() } else { storeMap() }

                    device.address?.let { address -> BluetoothDeviceManager.disconnect(address) }
                }
            }
        }

        fun storeMap() {
            var writer: BufferedWriter? = null
            try {
                writer = BufferedWriter(FileWriter(filePath.absoluteFile))
                // Overwrites the whole file with the map's string form. Failures are only logged,
                // so the cache and the file can differ after an error.
                writer.write(getMap()?.toString() ?: "")
            } catch (e: IOException) {
                Log.e("MyChart", "Error storing linked organization map: $e)")
            } finally {
                writer?.close()
            }
        }

        @JvmStatic
        fun unlinkMap() {
            // Disconnects every device that has an address before the map is cleared. Then the
            // mute-success-notifications preference is reset to false and "BluetoothOrgUnlinked"
            // is broadcast.
            getMap()?.healthDevices?.forEach {
                it.address?.let { address -> BluetoothDeviceManager.disconnect(address) }
            }
            setMap(null)
            PreferenceStore.putBoolean(MuteSuccessNotificationsKey, false)
            BroadcastManager.sendBroadcastAction(MyChartManager.applicationContext, "BluetoothOrgUnlinked")
        }

        @JvmStatic
        fun updateMapWithInfo(info: ExternalAccountInfo) {
            getMap()?.let {
                it.maxSyncDays = info.maxSyncDays
                it.rows = info.allowedRows
                // Keeps only server-linked devices whose pairedClientId equals this phone's device
                // id, ignoring case. Local devices with no matching id in that list are removed.
                // For example, if the server lists A and B but only A is paired here, a local B is
                // dropped.
                val linked = info.linkedDevices.let { devices ->
                    ArrayList<LinkedDevice>().apply {
                        devices.forEach { device ->
                            if (device.pairedClientId.equals(ThisDevice.getOrCreateDeviceId(), ignoreCase = true)) add(device)
                        }
                    }
                }
                it.healthDevices.removeAll { device ->
                    linked.none { linkedDevice ->
                        linkedDevice.id.equals(device.id, ignoreCase = true)
                    }
                }
            }
            // Runs even when there is no map, in which case an empty file is written.
            storeMap()
        }
    }
}
