package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider

/**
 * Supplies the extra HTTP header fields sent with MyChart page loads in a WebView: the same
 * server debug header the web services send.
 */
class HttpHeaderFieldsManager private constructor() {

    fun getAllHttpHeaderFields(): Map<String, String> {
        val headers = HashMap<String, String>()
        ServerDebugProvider.getInstance().getDebugHeader()?.let { headers[it.field] = it.value }
        return headers
    }

    companion object {
        private val instance = HttpHeaderFieldsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
