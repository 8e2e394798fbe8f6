/*
 * Web view fragment manager variant that always opts out of observing the refresh broadcast.
 */
package com.brivitra.patientengagement.core.extensibility

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

class ExtensibilityWebViewFragmentManager : MyChartWebViewFragmentManager() {
    override fun shouldObserveRefreshBroadcast(): Boolean {
        return false
    }
}
