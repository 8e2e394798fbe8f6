/*
 * Runs the app's web service classes against a JDK HttpServer on the loopback address and checks
 * both the requests they send and the results or error types they return. Each test registers
 * answers by path, builds a service and runs it through execute on the test thread, so the
 * recorded request is ready for assertions as soon as execute returns. User, patient and
 * organization objects are Proxy instances built by fake, which answer only the methods a test
 * names.
 */
package com.brivitra.patientengagement.core.webservice

import com.brivitra.patientengagement.core.model.VideoResponse
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType.*
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor
import com.brivitra.patientengagement.core.webservice.processor.FormPostRequestProcessor
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import com.google.gson.Gson
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Requests built by the app's web service code, sent to a small HTTP server on 127.0.0.1, and the
 * way HTTP answers end up as results or error types.
 */
@RunWith(RobolectricTestRunner::class)
class WebServiceTest {
    /**
     * One recorded request. The path keeps its raw percent-encoding, so the query encoding can be
     * asserted.
     */
    private class Seen(val method: String, val pathAndQuery: String, val headers: Headers, val body: String)

    private val seen = mutableListOf<Seen>()
    /** Path to (status, body) answered by the server; other paths get 404. */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port, which is read back after start to build base.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A single context at '/' handles every path, so paths without an answer reach the 404
        // default below.
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            seen += Seen(exchange.requestMethod, uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""),
                exchange.requestHeaders, exchange.requestBody.readBytes().decodeToString())
            // Answers are looked up by the decoded path, without the query.
            val (status, body) = answers[uri.path] ?: (404 to "")
            val bytes = body.toByteArray()
            // For the JDK server a length of -1 means no response body, so an empty answer sends
            // none. Closing the stream ends the exchange.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /** Does what WebService.run and its task do, on this thread, and returns the task's response. */
    @Suppress("UNCHECKED_CAST")
    private fun execute(service: IWebService<*>): WebServiceTask.WebServiceResponse<*> {
        (service as WebService<Any>).sendParameters()
        return WebServiceTask<Any>().doInBackground(service)
    }

    /** An interface object answering the named methods (a function gets the call's arguments). */
    private fun <T> fake(type: Class<T>, vararg answers: Pair<String, Any?>, also: Class<*>? = null): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, listOfNotNull(type, also).toTypedArray()) { _, method, args ->
            when (val answer = answers.toMap()[method.name]) {
                is Function1<*, *> -> (answer as (Array<out Any?>?) -> Any?)(args)
                // A proxy method with a primitive boolean return type cannot return null, so
                // boolean methods that are not named answer false.
                null -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
                else -> answer
            }
        })

    @Test
    fun videoRequestIsBuiltFromTheUsersInterconnectUrlPatientIndexAndLegacyTicket() {
        answers["/org/api_2020/7/GetVideoLink"] = 200 to """{"VideoUrl":"https://video/1"}"""
        val user = fake(IPEUser::class.java,
            "getWebServiceUrl" to { a: Array<out Any?>? -> if (a!![0] == UrlType.Interconnect) "$base/org/api" else null },
            "getToken" to { a: Array<out Any?>? -> "ticket-for-${a!![0]}" },
            "getCommandLocaleString" to "en-US", "getDeviceID" to "device-1", "getSessionAffinityCookie" to "MyChartAffinity=9")
        // The patient proxy also implements IPEPatientIndex, and its getPatientIndex answer of 7
        // appears in the request path.
        val patient = fake(IPEPatient::class.java, "getPatientIndex" to 7, also = IPEPatientIndex::class.java)
        val organization = fake(IPEOrganization::class.java, "getWebsiteName" to "site")
        val context = object : PatientContext("org", "user", "patient") {
            override fun getUser() = user
            override fun getPatient() = patient
            override fun getOrganization() = organization
        }

        val response = execute(GeneratedVideoWebServiceAPI.getInstance().getVideoLink(context, "Android", "intro"))

        assertEquals("https://video/1", (response.result as VideoResponse).videoUrl)
        val request = seen.single()
        assertEquals("POST", request.method)
        // The path is the user's URL, then '_2020', the patient index and the method name.
        assertEquals("/org/api_2020/7/GetVideoLink", request.pathAndQuery)
        val headers = listOf("Authorization", "Content-type", "Accept", "X-Epic-Locale", "X-Epic-DeviceID", "Cookie",
            "X-Epic-WebsiteName", "X-Requested-With").associateWith { request.headers.getFirst(it) }
        assertEquals(mapOf("Authorization" to "MyChart ticket-for-MyChartLegacyTicket", "Content-type" to "application/json",
            "Accept" to "application/json", "X-Epic-Locale" to "en-US", "X-Epic-DeviceID" to "device-1",
            "Cookie" to "MyChartAffinity=9", "X-Epic-WebsiteName" to "site", "X-Requested-With" to "Android"), headers)
        // The JSON body holds the call's platform and name arguments.
        assertEquals(mapOf("Platform" to "Android", "Name" to "intro"), Gson().fromJson(request.body, Map::class.java))
    }

    @Test
    fun videoRequestWithoutUserUsesTheSharedInterconnectUrlIndexMinusOneAndNoAuthorization() {
        // With no context the URL comes from the shared UrlProvider. The finally block clears it
        // so that other tests do not reach this server.
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, "$base/shared/api")
        try {
            execute(GeneratedVideoWebServiceAPI.getInstance().logVideoView(null, "Android", "intro"))
        } finally {
            UrlProvider.getInstance().setUrl(UrlType.Interconnect, null)
        }
        val request = seen.single()
        // With no patient the path holds index -1. Nothing answers this path, so only the request
        // that was sent is checked.
        assertEquals("/shared/api_2020/-1/LogVideoView", request.pathAndQuery)
        assertNull(request.headers.getFirst("Authorization"))
    }

    @Test
    fun getParametersGoInTheQueryAndFormPostParametersInTheBody() {
        answers["/data"] = 200 to "raw bytes"
        val get = execute(WebService<Any>().setUrl("$base/data")
            .setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get))
            .setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.Data, null))
            .addParameter("term", "a b&c"))
        execute(WebService<Any>().setUrl("$base/data")
            .setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.FormPost))
            .setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.Data, null))
            .addParameter("term", "a b&c"))

        assertArrayEquals("raw bytes".toByteArray(), get.result as ByteArray)
        val (getRequest, postRequest) = seen
        // Query values are form-encoded: the space becomes '+' and '&' becomes %26. A GET sends no
        // body.
        assertEquals(listOf("GET", "/data?term=a+b%26c", ""), listOf(getRequest.method, getRequest.pathAndQuery, getRequest.body))
        // A form post carries the same encoded pair in its body, along with the form content type.
        assertEquals(listOf("POST", "/data", "term=a+b%26c", "application/x-www-form-urlencoded"),
            listOf(postRequest.method, postRequest.pathAndQuery, postRequest.body, postRequest.headers.getFirst("Content-type")))
    }

    @Test
    fun requestHeadersDefaultToAnyAcceptAndCallerHeadersWin() {
        assertEquals(mapOf("Accept" to "*/*"), WebService<Any>().getRequestHeaders())
        val service = WebService<Any>().setRequestProcessor(FormPostRequestProcessor())
            .setResponseProcessor(BedsideJsonResponseProcessor<Any>(null))
            .setAuthorization("Bearer t").setUserAgent(" ").addHeader("Accept", "text/plain") as WebService<Any>
        // The form processor adds Content-type, the caller's Accept replaces the default, and a
        // blank user agent adds no User-Agent header.
        assertEquals(mapOf("Content-type" to "application/x-www-form-urlencoded", "Accept" to "text/plain",
            "Authorization" to "Bearer t"), service.getRequestHeaders())
    }

    @Test
    fun httpFailuresEndAsTheirErrorTypes() {
        // Registers the given status and body at /s<status> and returns the error type from
        // running a service against it. A null status aims the service at port 1 instead of the
        // server.
        fun typeFor(status: Int?, body: String = "x", processor: Boolean = true): WebServiceExceptionType? {
            status?.let { answers["/s$it"] = it to body }
            val service = WebService<Any>().setUrl(if (status == null) "http://127.0.0.1:1/closed" else "$base/s$status")
            if (processor) service.setResponseProcessor(MyChartJsonResponseProcessor<Any>(VideoResponse::class.java, null))
            return execute(service).exception?.type
        }
        assertEquals(WebClientBadRequestError, typeFor(400))
        assertEquals(WebClientUnauthorizedError, typeFor(401))
        assertEquals(TooManyRequestsError, typeFor(429))
        // A 404 counts as a connection error rather than a client error.
        assertEquals(WebClientConnectionError, typeFor(404))
        assertEquals(WebServerError, typeFor(503))
        assertEquals(ResponseParsingError, typeFor(200, body = "not json"))
        // A 201 whose body is the JSON literal null yields no model, which is a parsing error.
        assertEquals(ResponseParsingError, typeFor(201, body = "null"))
        // With no response processor, even a 202 ends as a general client error.
        assertEquals(WebClientError, typeFor(202, body = "{}", processor = false))
        // Port 1 is not the test server, and the failed connection ends as a connection error.
        assertEquals(WebClientConnectionError, typeFor(null))
    }
}
