package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R

/**
 * The advertised name, else the device's name, else its address.
 */
@SuppressLint("MissingPermission")
fun ScanResult.deviceDisplayName(): String =
    StringUtils.nullIfEmpty(scanRecord?.deviceName) ?: StringUtils.nullIfEmpty(device.name) ?: device.address

/**
 * Message of the alert that asks the user to confirm connecting to this device.
 */
@SuppressLint("MissingPermission")
fun BluetoothDevice.getConfirmationMessage(context: Context): String =
    context.getString(R.string.wp_bluetooth_device_connection_confirmation_alert_message, name ?: address)
