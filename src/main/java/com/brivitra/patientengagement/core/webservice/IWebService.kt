/*
 * Describes a configurable web request. Every add and set method returns the same IWebService<T>,
 * so calls can be chained to build up headers, parameters, URL, timeout, listeners and processors
 * before run() or awaitRun() starts it.
 */
package com.brivitra.patientengagement.core.webservice

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor

interface IWebService<T> {
    fun addHeader(key: String?, value: String?): IWebService<T>
    fun addParameter(name: String?, parameter: Any?): IWebService<T>

    fun setId(id: String): IWebService<T>
    fun setUrl(url: String?): IWebService<T>
    fun setTimeout(timeoutInMs: Int): IWebService<T>
    fun setErrorListener(listener: OnWebServiceErrorListener?): IWebService<T>
    fun setCompleteListener(listener: OnWebServiceCompleteListener<T>?): IWebService<T>
    /**
     * Takes a star-projected processor, so its output type is not tied to T.
     */
    fun setResponseProcessor(responseProcessor: IWebResponseProcessor<*>?): IWebService<T>
    fun setRequestProcessor(requestProcessor: IWebRequestProcessor?): IWebService<T>
    fun setUserAgent(userAgent: String?): IWebService<T>
    fun setAuthorization(authorization: String?): IWebService<T>
    fun setShouldEnd(shouldEnd: Boolean): IWebService<T>
    /**
     * Unlike the other setters, setThreaded returns Unit, so it cannot be chained further.
     */
    var isThreaded: Boolean

    fun run()
    /**
     * The result is typed Any? rather than T, so callers must cast it themselves.
     */
    suspend fun awaitRun(replaceErrorsWithNull: Boolean = true): Any?
}
