/*
 * Names groups of Android permissions that a feature requests together, each group computing its
 * permission array from an SDK level. The permissions property evaluates that array against the
 * running device's level on every read, so callers get the set that applies where the app runs.
 */
package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.os.Build

/**
 * Sets of Android permissions that features request together. The set depends on the SDK level
 * the app runs on.
 */
enum class PermissionGroup(private val permissionsForSdk: (Int) -> Array<String>) {
    LOCATION({ arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) }),
    APPROXIMATE_LOCATION({ arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION) }),
    BACKGROUND_LOCATION({ arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }),
    APPOINTMENT_ARRIVAL_LOCATION({
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }),
    /**
     * On SDK 31 (S) and up, scanning needs the Bluetooth scan and connect permissions; below that,
     * fine location is asked for instead.
     */
    BLUETOOTH_SCANNING({ sdk ->
        if (sdk >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }),
    BLUETOOTH_BEACONS({ sdk ->
        if (sdk >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }),
    BLUETOOTH_ALL({ sdk ->
        if (sdk >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
    }),
    CAMERA({ arrayOf(Manifest.permission.CAMERA) }),
    /**
     * Below SDK 33 the array is empty, so nothing is requested for notifications.
     */
    NOTIFICATION({ sdk ->
        if (sdk >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
    }),
    STORAGE({ sdk ->
        when {
            // Below SDK 29 both read and write are requested, from 29 to 32 read only, and from 33
            // on none.
            sdk < Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            sdk < Build.VERSION_CODES.TIRAMISU -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            else -> emptyArray()
        }
    });

    /** The Android permissions of this group on this device. */
    val permissions: Array<String>
        get() = permissionsForSdk(Build.VERSION.SDK_INT)
}
