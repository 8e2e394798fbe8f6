/*
 * Classifies the active network by its transport, returning one of four integer codes. No
 * connectivity service, no capabilities for the active network, or a transport not checked here
 * such as Ethernet all give CONNECTION_NONE.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtil {

    const val CONNECTION_NONE = 0
    const val CONNECTION_MOBILE = 1
    const val CONNECTION_WIFI = 2
    const val CONNECTION_VPN = 3

    /** The active connection: [CONNECTION_VPN], [CONNECTION_WIFI], [CONNECTION_MOBILE] or [CONNECTION_NONE]. */
    @JvmStatic
    fun getConnectionType(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return CONNECTION_NONE
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return CONNECTION_NONE
        return when {
            // The order of checks decides overlaps: a VPN running over Wi-Fi reports
            // CONNECTION_VPN, and Wi-Fi wins over cellular when both are present.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> CONNECTION_VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CONNECTION_WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CONNECTION_MOBILE
            else -> CONNECTION_NONE
        }
    }
}
