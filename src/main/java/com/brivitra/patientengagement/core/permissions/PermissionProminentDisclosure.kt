package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.content.Context
import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.R

/**
 * A disclosure of how the app uses data behind sensitive permissions, which the user must accept
 * before those permissions are requested. Acceptance is remembered on the device.
 */
enum class PermissionProminentDisclosure(@StringRes private val messageResId: Int, private val permissionList: List<String>) {
    LOCATION(
        R.string.wp_permissions_prominent_disclosure_location,
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    ),
    BLUETOOTH_DEVICE_CONNECTION(
        R.string.wp_permissions_prominent_disclosure_bluetooth_device_connection,
        listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    ),
    READ_HEALTH_DATA_IN_BACKGROUND(
        R.string.wp_permissions_prominent_disclosure_read_health_data_in_background,
        listOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")
    );

    val permissions: Array<String>
        get() = permissionList.toTypedArray()

    /** The disclosure text, or null when the user already accepted it. */
    fun getProminentDisclosure(context: Context): String? =
        if (isAccepted(context)) null else context.getString(messageResId)

    fun markProminentDisclosureAccepted(context: Context) {
        prefs(context).edit().putBoolean(name, true).apply()
    }

    private fun isAccepted(context: Context): Boolean = prefs(context).getBoolean(name, false)

    companion object {
        private const val PREFS = "com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** The disclosure that covers [permission], or null when it needs none. */
        @JvmStatic
        fun fromPermission(permission: String): PermissionProminentDisclosure? =
            entries.firstOrNull { permission in it.permissionList }
    }
}
