package epic.mychart.android.library.accountsettings.accountsettings.devicelist

import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Helpers for the account device list.
 */
object DeviceListUtil {

    /** The list the screen shows: its own copy of the loaded devices. */
    fun toDeviceList(devices: List<Device>): List<Device> = devices.toList()

    /** Whether the device is the one this app runs on (Device equality, as AccountSettingsManager uses). */
    fun isCurrentDevice(device: Device): Boolean = device == ThisDevice.getDevice()
}
