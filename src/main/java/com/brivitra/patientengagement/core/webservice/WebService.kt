package com.brivitra.patientengagement.core.webservice

import android.os.AsyncTask
import android.os.SystemClock
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.rtt.RttManager
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.serverdebug.ServerDebugProvider
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class which encapsulates the complexities of making a web request to a given URL.
 * The request may be tracked for RTT measurement if an ID was assigned via [setId].
 */
internal class WebService<T>(/**
         * Returns the boolean of whether the web request results must be processed asynchronously.
         * @param isThreaded True if this web service request should be processed asynchronously, otherwise false
         */
        override var isThreaded: Boolean = false) : IWebService<T>, IWebServiceTaskDescriptor<T> {
    private var completeListener: OnWebServiceCompleteListener<T>? = null
    private var errorListener: OnWebServiceErrorListener? = null
    private var url: String? = null
    private var requestProcessor: IWebRequestProcessor? = null
    private var responseProcessor: IWebResponseProcessor<*>? = null
    private var authorization: String? = null
    private var userAgent: String? = null
    var hasDxrLink: Boolean = false
        private set

    private val parameters = HashMap<String, Any?>()
    private val headers = HashMap<String, String?>()
    private val linkedOrganizations = ArrayList<PEOrganizationInfo>()
    private var timeoutInMs: Int = 0

    // Client-side performance tracking (RTT)
    // RTT request ID, null if metrics should not automatically be collected
    private var requestId: String? = null
    private var shouldEnd = false
    private var startTime: Long? = null
    private var endTime: Long? = null

    /**
     * @return The organizations linked to the signed in organization which the user has not yet linked.
     */
    val unlinkedOrganizations: List<PEOrganizationInfo>
        get() = linkedOrganizations.filter { it.linkStatus != 1 }

    /**
     * With no request processor, there is no body and the content length is 0.
     */
    override fun hasBody(): Boolean = requestProcessor?.hasBody() ?: false

    override fun getContentLength(): Long = requestProcessor?.contentLength ?: 0

    /**
     * @return the encoded URL query of the request
     */
    override fun getEncodedQuery(): String? = requestProcessor?.encodedQuery

    /**
     * Built fresh on every read. Defaults go in first, then the server-debug header, then headers
     * added through addHeader, so a caller-added header with the same key replaces any of them.
     */
    override fun getRequestHeaders(): HashMap<String, String?> {
            val headers = HashMap<String, String?>()
            requestProcessor?.mimeType?.takeIf { it.isNotBlank() }?.let { headers["Content-type"] = it }
            headers["Accept"] = responseProcessor?.mimeType.orEmpty().ifBlank { "*/*" }
            authorization?.takeIf { it.isNotBlank() }?.let { headers["Authorization"] = it }
            userAgent?.takeIf { it.isNotBlank() }?.let { headers["User-Agent"] = it }
            // Check if there is an active header. If yes, for the request add it the header.
            ServerDebugProvider.getInstance().getDebugHeader()?.let {
                headers[it.field] = it.value
            }
            headers.putAll(this.headers)
            return headers
        }

    override open fun setRequestProcessor(requestProcessor: IWebRequestProcessor?): IWebService<T> {
        this.requestProcessor = requestProcessor
        return this
    }

    /**
     * Sets the responseProcessor for this request
     */
    override open fun setResponseProcessor(responseProcessor: IWebResponseProcessor<*>?): IWebService<T> {
        this.responseProcessor = responseProcessor
        return this
    }

    /**
     * @return The URL which points to the endpoint being accessed
     */
    override open fun getUrl(): String = url.orEmpty()

    /**
     * Sets the URL which points to the endpoint being accessed
     */
    override open fun setUrl(url: String?): IWebService<T> {
        this.url = url
        return this
    }

    override open fun setAuthorization(authorizationToken: String?): IWebService<T> {
        authorization = authorizationToken
        return this
    }

    override open fun setUserAgent(userAgent: String?): IWebService<T> {
        this.userAgent = userAgent
        return this
    }

    /**
     * [IWebRequestProcessor.writeParameters]
     */
    override open fun addParameter(key: String?, value: Any?): IWebService<T> {
        // Null or blank keys and null values are dropped silently. A repeated key overwrites the
        // earlier value.
        if (!key.isNullOrBlank() && value != null) {
            parameters[key] = value
        }
        return this
    }

    override open fun writeBody(outputStream: OutputStream) {
        requestProcessor?.writeTo(outputStream)
    }

    override open fun setTimeout(timeoutInMs: Int): IWebService<T> {
        this.timeoutInMs = timeoutInMs
        return this
    }

    override open fun setCompleteListener(completeListener: OnWebServiceCompleteListener<T>?): IWebService<T> {
        this.completeListener = completeListener
        return this
    }

    override open fun setErrorListener(errorListener: OnWebServiceErrorListener?): IWebService<T> {
        this.errorListener = errorListener
        return this
    }

    /**
     * This replaces any complete and error listeners set earlier. Successful null data counts as a
     * WebUnknownError. When allowNull is set, errors resume with null instead of throwing.
     */
    override open suspend fun awaitRun(allowNull: Boolean) = withContext(Dispatchers.IO) {
        suspendCoroutine<Any?> { continuation ->
            this@WebService.setCompleteListener(object : OnWebServiceCompleteListener<T> {
                override fun onWebServiceComplete(data: T?) {
                    if (data != null) {
                        continuation.resume(data)
                    } else {
                        resumeOnError(allowNull, continuation, WebServiceFailedException(WebServiceExceptionType.WebUnknownError, "Web service returned null data"))
                    }
                }
            }).setErrorListener(object : OnWebServiceErrorListener {
                override fun onWebServiceError(e: WebServiceFailedException) {
                    resumeOnError(allowNull, continuation, e)
                }
            }).run()
        }
    }

    private fun resumeOnError(allowNull: Boolean, continuation: Continuation<Any?>, e: WebServiceFailedException) {
        if (allowNull) {
            continuation.resume(null)
        } else {
            continuation.resumeWithException(e)
        }
    }

    /**
     * Returns the response body in whatever format the implementation sets the web service to return.
     *
     * @param inputStream The [InputStream]
     */
    @Throws(IOException::class)
    override open fun parseResponse(inputStream: InputStream, headerFields: Map<String, List<String>>?): Any? {
        // Ensure headerFields are populated
        val responseHeaders = headerFields.orEmpty()
        // Copied to a local so the null check holds for the rest of the method.
        val responseProcessor = responseProcessor
        if (responseProcessor == null) {
            // Without a response processor, RTT timing is discarded before the throw, so no
            // metrics are recorded for this request.
            cancelRtt()
            throw WebServiceFailedException(WebServiceExceptionType.WebClientError, "Response processor is not set for the web service.")
        } else {
            // The end time is taken before the body is parsed, so RTT excludes the time
            // getResponse takes.
            markEndTime()
            reportRttHeaders(responseHeaders)

            // Cleared on every parse so a reused instance never keeps organizations from an
            // earlier response. It stays empty when the feature check below fails.
            linkedOrganizations.clear()
            // Falls back to the restricted-access organization when no organization context is
            // available.
            val organization = ContextProvider.getInstance()?.organizationContext?.organization ?: getAuthenticationAPI()?.getCurrentRestrictedAccessOrganization()
            if (organization?.isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER) == true) {
                // Only the first value of the header is read. It is split on "~", and blank pieces
                // and the header-name token are dropped. For example, "A~~B" yields two
                // organizations, A and B.
                responseHeaders[CommunityLinkConstants.COMMUNITY_LINK_STATUS_HEADER_FIELD]?.firstOrNull()?.let { organizationHeader ->
                    organizationHeader.split(CommunityLinkConstants.ORGANIZATION_HEADER_DELIM).filter {
                        it.isNotBlank() && it != CommunityLinkConstants.X_EPIC_H2G_COMMUNITY_LINK_HEADER_FIELD
                    }.forEach { linkedOrganizations.add(PEOrganizationInfo(it)) }
                }

                // True only when the first value equals "true", ignoring case. A missing or blank
                // value gives false.
                hasDxrLink = responseHeaders[CommunityLinkConstants.X_EPIC_H2G_COMMUNITY_HAS_DXR_LINK_HEADER_FIELD]?.firstOrNull()?.takeIf {
                    it.isNotBlank()
                }?.equals("true", ignoreCase = true) ?: false
            }

            return responseProcessor.getResponse(inputStream, responseHeaders)
        }
    }

    /**
     * Sends the parameters to the [IWebRequestProcessor].
     */
    fun sendParameters() {
        requestProcessor?.setParameters(parameters)
    }

    /**
     * Parameters are written before the task is created so the request processor has them when the
     * body is written.
     */
    override open fun run() {
        sendParameters()
        val task = WebServiceTask<T>()
        // Zero or negative timeouts leave the task's default in place.
        if (timeoutInMs > 0) {
            task.setDefaultTimeout(timeoutInMs)
        }
        //Mark Start Time of Run
        markStartTime()
        // Threaded requests share the fixed pool below. Others go through AsyncTask.execute's
        // default executor.
        if (isThreaded) {
            task.executeOnExecutor(executor, this)
        } else {
            task.execute(this)
        }
    }

    override open fun addHeader(key: String?, value: String?): IWebService<T> {
        // Null or blank keys and null values are ignored. A repeated key replaces the earlier
        // value.
        if (!key.isNullOrBlank() && value != null) {
            headers[key] = value
        }
        return this
    }

    override open fun onSuccess(data: T) {
        completeListener?.onWebServiceComplete(data)
    }

    /**
     * RTT timing is discarded before listeners run, so a failed request never reports metrics.
     */
    override open fun onFailure(ex: WebServiceFailedException) {
        cancelRtt()
        errorListener?.onWebServiceError(ex)
    }

    /**
     * Sets an ID that this web service operation will be tracked by for RTT metrics.
     * Blank IDs are ignored. If [setShouldEnd] was called with true,
     * the workflow will be ended once the metrics of the request are reported.
     *
     * @param id The ID to associate with RTT metrics this request creates.
     */
    override open fun setId(id: String): IWebService<T> {
        // A blank ID keeps whatever ID was set before.
        if (id.isNotBlank()) {
            requestId = id
        }
        return this
    }

    /**
     * Sets if the workflow for this web request should be ended once its metrics are reported.
     *
     * @param shouldEnd If the workflow for this request should be ended.
     */
    override open fun setShouldEnd(shouldEnd: Boolean): IWebService<T> {
        this.shouldEnd = shouldEnd
        return this
    }

    /**
     * Marks the time of the start of a request
     * Call when timing a new request
     */
    private fun markStartTime() {
        // Only collect data if caller has provided a workflow ID for tracking this request
        requestId?.let {
            // elapsedRealtime is monotonic, so wall-clock changes do not skew the measured
            // interval.
            startTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Marks the time of the end of a request.
     * Call when ending timing a request
     */
    private fun markEndTime() {
        requestId?.let {
            endTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Reports the details of a request to the [RttManager].
     * If [WebService.setShouldEnd] was called with a value of true,
     * this method will also end the workflow in the [RttManager].
     *
     * @param responseHeaders Response headers of the request for the server request ID.
     */
    private fun reportRttHeaders(responseHeaders: Map<String, List<String>>) {
        // Metrics are reported only when ID, start and end are all present. For example, if setId
        // is called after run, no start time exists and nothing is recorded.
        val rrtRequestId = requestId ?: return
        val rrtStartTime = startTime ?: return
        val rrtEndTime = endTime ?: return
        RttManager.recordMetrics(rrtRequestId, rrtStartTime, rrtEndTime, responseHeaders)
        // The workflow is ended only after its metrics are recorded.
        if (shouldEnd) {
            RttManager.endWorkflowStep(rrtRequestId)
        }
    }

    /**
     * Discards the web service's request RRT metrics.
     */
    private fun cancelRtt() {
        RttManager.discardStep(requestId)
    }

    private object CommunityLinkConstants {
        const val COMMUNITY_LINK_STATUS_HEADER_FIELD = "COMMUNITY_LINK_STATUS"
        const val X_EPIC_H2G_COMMUNITY_LINK_HEADER_FIELD = "X-Epic-H2G-CommunityLinkHeader"
        const val X_EPIC_H2G_COMMUNITY_HAS_DXR_LINK_HEADER_FIELD = "COMMUNITY_HAS_DXR_LINK"
        const val ORGANIZATION_HEADER_DELIM = "~"
    }

    companion object {
        /**
         * Core and maximum are both 10, and the queue is unbounded. The pool therefore never grows
         * past 10 threads, and extra requests wait in the queue.
         */
        private val poolSize = 10
        /**
         * The pool is created only on first access to executor.
         */
        private val executorLazy = lazy { createThreadPool() }
        @JvmStatic
        val executor: Executor by executorLazy
        private fun createThreadPool(): ThreadPoolExecutor {
            // Only the keep-alive time is copied from AsyncTask's pool. The cast fails if that
            // executor is not a ThreadPoolExecutor.
            val threadPoolExecutor = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
            return ThreadPoolExecutor(
                    poolSize,
                    poolSize,
                    threadPoolExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS),
                    TimeUnit.MILLISECONDS,
                    LinkedBlockingQueue()
            )
        }
    }

}
