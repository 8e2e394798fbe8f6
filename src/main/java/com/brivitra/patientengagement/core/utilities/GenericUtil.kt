package com.brivitra.patientengagement.core.utilities

import java.io.Closeable
import java.io.IOException

object GenericUtil {

    /** Closes [closeable], ignoring a null one and any IOException. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
