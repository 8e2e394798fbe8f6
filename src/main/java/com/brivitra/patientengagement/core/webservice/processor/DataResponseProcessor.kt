/*
 * Returns the response body as a byte array after the base class stores any authenticator header
 * as a legacy ticket.
 */
package com.brivitra.patientengagement.core.webservice.processor

import com.brivitra.patientengagement.core.session.UserContext
import java.io.IOException
import java.io.InputStream

/**
 * Processor that returns the response as raw bytes.
 */
internal class DataResponseProcessor<T>(context: UserContext?) : MyChartResponseProcessor<T>(context) {

    @Throws(IOException::class)
    override fun getResponse(inputStream: InputStream?, headerFields: Map<String?, List<String>?>?): Any? {
        applySessionAffinity(headerFields)
        // A null stream yields null, and the stream is read fully but not closed here.
        return inputStream?.readBytes()
    }
}
