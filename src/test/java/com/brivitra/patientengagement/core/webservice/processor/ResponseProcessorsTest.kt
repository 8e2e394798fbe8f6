/*
 * Feeds response processors a body stream and a header map directly, with no network call, and
 * checks the model they return or the type of WebServiceFailedException they throw. errorType
 * turns a block into the thrown type and fails the test if nothing is thrown. One case has to idle
 * the main looper, because that processor posts its token update there.
 */
package com.brivitra.patientengagement.core.webservice.processor

import android.os.Looper
import com.brivitra.patientengagement.core.model.VideoResponse
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Response processors fed directly: the body becomes the model, and server or parse failures
 * become the right error type.
 */
@RunWith(RobolectricTestRunner::class)
class ResponseProcessorsTest {
    /**
     * A model that also implements the header listener, so the JSON processor can pass it the
     * affinity cookie it finds.
     */
    class AffinityModel : MyChartResponseProcessor.IResponseHeaderListener {
        @SerializedName("Id") var id: String? = null
        var cookie: String? = null
        override fun setSessionAffinityCookie(cookie: String) {
            this.cookie = cookie
        }
    }

    private fun read(processor: IWebResponseProcessor<*>, body: String, headers: Map<String, List<String>> = emptyMap()) =
        processor.getResponse(body.byteInputStream(), headers)

    private fun errorType(block: () -> Unit): WebServiceExceptionType? =
        try {
            block()
            // fail throws an AssertionError, which the catch below does not take, so a block that
            // returns normally fails the test. The null after it only satisfies the return type.
            fail("no WebServiceFailedException")
            null
        } catch (e: WebServiceFailedException) {
            e.type
        }

    @Test
    fun bedsideUnwrapsResponseAndTurnsErrorMessageIntoServerError() {
        val processor = BedsideJsonResponseProcessor<Any>(VideoResponse::class.java)
        // Only the Response object becomes the model. Other fields, including unknown ones, are
        // ignored when ErrorMessage is null.
        val model = read(processor, """{"StackTrace":null,"Other":[1],"Response":{"VideoUrl":"u"},"ErrorMessage":null}""")
        assertEquals("u", (model as VideoResponse).videoUrl)
        assertEquals(WebServiceExceptionType.WebServerError,
            errorType { read(processor, """{"Response":{"VideoUrl":"u"},"ErrorMessage":"boom"}""") })
        // A top-level array in place of the wrapper object is a parsing error.
        assertEquals(WebServiceExceptionType.ResponseParsingError, errorType { read(processor, """[{"Response":{}}]""") })
    }

    @Test
    fun jsonResponseFillsTheModelAndHandsItTheAffinityCookie() {
        val processor = MyChartJsonResponseProcessor<Any>(AffinityModel::class.java, null)
        // The lowercase header name still matches. From this value only the affinity cookie's
        // name=value pair is kept, without the other cookie or its Path.
        val headers = mapOf("set-cookie" to listOf("a=1, MyChartAffinity=12345; Path=/"))
        val model = read(processor, """{"Id":"7"}""", headers) as AffinityModel
        assertEquals(listOf("7", "MyChartAffinity=12345"), listOf(model.id, model.cookie))
        // Truncated JSON is reported as a parsing error.
        assertEquals(WebServiceExceptionType.ResponseParsingError, errorType { read(processor, """{"Id":{"x":""" ) })
    }

    @Test
    fun authenticatorHeaderRenewsTheUsersLegacyTicketOnTheMainThread() {
        val tokens = mutableListOf<Pair<Any?, Any?>>()
        val user = IPEUser::class.java.cast(Proxy.newProxyInstance(IPEUser::class.java.classLoader, arrayOf(IPEUser::class.java)) { _, method, args ->
            if (method.name == "setToken") tokens += args[0] to args[1]
            null
        })
        val context = object : UserContext("org", "user") {
            override fun getUser() = user
        }
        // The data processor returns the body bytes as they are, and the authenticator header
        // carries the new ticket.
        val bytes = read(DataResponseProcessor<Any>(context), "pdf", mapOf("X-Epic-Authenticator" to listOf("ticket-2")))

        assertArrayEquals("pdf".toByteArray(), bytes as ByteArray)
        // Nothing is set yet, because the token update is posted to the main looper rather than
        // run on this thread.
        assertEquals(emptyList<Any>(), tokens)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ticket-2" to TokenType.MyChartLegacyTicket), tokens)
    }

    @Test
    fun cloudIdPFormTakesTheFirstPostFormWithActionAndTheSetCookiePairs() {
        val html = """
            <!DOCTYPE html><html><body><!-- <form method="post" action="/commented"> -->
            <form method="get" action="/search"><input name="q" value="skip"/></form>
            <FORM method="POST" action="/login"><input name="token" value="abc"/><input name="empty"/></FORM>
            <form method="post" action="/later"><input name="late" value="x"/></form>
            </body></html>"""
        // The null key stands for a status line in the header map. Each Set-Cookie value
        // contributes only its name=value pair.
        val form = CloudIdPFormResponseProcessor<Any>().getResponse(html.byteInputStream(),
            mapOf(null to listOf("HTTP/1.1 200"), "Set-Cookie" to listOf("a=1; Path=/", "b=2"))) as HtmlFormData
        // The commented-out form and the GET form are skipped. The first post form, matched
        // regardless of case, wins over the later one.
        assertEquals("/login", form.action)
        // An input without a value is left out.
        assertEquals(mapOf("token" to "abc"), form.inputs)
        assertEquals("a=1; b=2", form.cookies)
        try {
            // A missing body is rejected with an IllegalStateException.
            CloudIdPFormResponseProcessor<Any>().getResponse(null, null)
            fail("missing body accepted")
        } catch (expected: IllegalStateException) {
        }
    }
}
