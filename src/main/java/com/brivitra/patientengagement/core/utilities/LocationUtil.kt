/*
 * Reports whether location is switched on. It gives false when there is no context or no location
 * service, and otherwise asks LocationManagerCompat.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat

object LocationUtil {

    /** Whether the device's location service is switched on. */
    @JvmStatic
    fun isLocationServiceEnabled(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }
}
