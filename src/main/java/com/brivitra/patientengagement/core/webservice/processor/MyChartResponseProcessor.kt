package com.brivitra.patientengagement.core.webservice.processor

import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import java.net.HttpCookie

/**
 * Base processor for MyChart web responses.
 */
internal abstract class MyChartResponseProcessor<T> @JvmOverloads constructor(
    private var userContext: UserContext? = null
) : IWebResponseProcessor<T> {

    companion object {
        /** Saves the legacy ticket to the user. */
        private fun applyLegacyTicket(processor: MyChartResponseProcessor<*>, ticket: String?) {
            // This silently does nothing once the user is gone. A null ticket throws here.
            val user = processor.userContext?.user ?: return
            user.setToken(ticket!!, TokenType.MyChartLegacyTicket)
        }
    }

    /**
     * Interface of listeners for response header values.
     */
    interface IResponseHeaderListener {
        /**
         * Called with a session affinity cookie taken from the 'Set-Cookie' response header.
         */
        fun setSessionAffinityCookie(cookie: String)
    }

    /**
     * Gets the authenticator from the web response header.
     *
     * @param headerFields Response headers.
     * @return Authenticator string of the session.
     */
    private fun getAuthenticator(headerFields: Map<String?, List<String>?>?): String? {
        headerFields ?: return null
        // This lookup is case-sensitive, unlike Set-Cookie. Only the first value is used.
        if (!headerFields.containsKey("X-Epic-Authenticator")) {
            return null
        }
        return headerFields["X-Epic-Authenticator"]?.firstOrNull()
    }

    /**
     * Builds a "Cookie" request header string from response headers.
     * Parses all "Set-Cookie" header values (case-insensitive) and joins them
     * as name=value pairs separated by "; ".
     *
     * @param headerFields Response headers.
     * @return The cookie header string, or null if no cookies were found.
     */
    fun buildCookieHeader(headerFields: Map<String, List<String>>?): String? {
        if (headerFields.isNullOrEmpty()) return null
        val pairs = mutableListOf<String>()
        for ((key, values) in headerFields) {
            if (key.equals("Set-Cookie", ignoreCase = true)) {
                for (value in values) {
                    try {
                        // One header value can yield several cookies, and attributes such as Path
                        // are dropped. For example, "a=1; Path=/" and "b=2" become "a=1; b=2".
                        val cookies = HttpCookie.parse(value)
                        for (cookie in cookies) {
                            pairs.add("${cookie.name}=${cookie.value}")
                        }
                    } catch (_: IllegalArgumentException) {
                        // Skip malformed Set-Cookie values
                    }
                }
            }
        }
        return if (pairs.isNotEmpty()) pairs.joinToString("; ") else null
    }

    /**
     * Gets session affinity cookie value from web response header... or null if it doesn't exist.
     *
     * @param headerFields Response headers.
     * @return Session affinity cookie as a string (e.g. "MyChartAffinity=12345"), or null.
     */
    fun findSessionAffinityCookie(headerFields: Map<String, List<String>>?): String? {
        if (headerFields.isNullOrEmpty()) return null
        // Only the first key matching Set-Cookie, in any case, is searched.
        val setCookieValues = headerFields.entries.firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }?.value ?: return null
        val cookieArray = ArrayList<String>()
        for (cookiesString in setCookieValues) {
            cookieArray.addAll(cookiesString.split(","))
        }
        // Values are split on commas, then on semicolons. The first piece whose name contains
        // MyChartAffinity, in any case, is returned whole. For example, "MyChartAffinity=12345;
        // Path=/" gives "MyChartAffinity=12345".
        val trimmedCookies = cookieArray.flatMap { it.split(";") }.map { it.trim() }
        return trimmedCookies.firstOrNull { it.split("=").firstOrNull()?.contains("MyChartAffinity", ignoreCase = true) == true }
    }

    /**
     * Applies the Authenticator as the legacy ticket via [TokenType.MyChartLegacyTicket] onto the UserContext session if it exists.
     */
    fun applySessionAffinity(headerFields: Map<String?, List<String>?>?) {
        val ticket = getAuthenticator(headerFields)
        if (StringUtils.isNullOrEmpty(ticket)) return
        val ctx = userContext ?: return
        // The user is checked here, but applyLegacyTicket reads it again on the main thread and
        // skips if it is null by then.
        if (ctx.user == null) return
        // Apply the ticket on the main thread.
        Handler(Looper.getMainLooper()).post { applyLegacyTicket(this, ticket) }
    }
}
