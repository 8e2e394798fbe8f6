/*
 * Describes each kind of web session request by a mode string, the final URL path segments that
 * identify it, and path segments to skip over. Modes marked as cacheable store a direct URL in one
 * map that every mode shares, keyed by mode string, and clearCachedDirectUrls empties it for all
 * modes at once.
 */
package com.brivitra.patientengagement.core.mychartweb

/**
 * Different session modes that go through the WebSessionManager.
 */
enum class WebSessionMode(val mode: String, val lastPathSegments: Array<String>, private val canCacheDirectUrl: Boolean, vararg ignorePathSegments: String) {
    PRELOGIN_MOBILE_PASSTHROUGH("preloginmobilepassthrough", arrayOf("preloginmobilepassthrough", "keepalive"), canCacheDirectUrl = false),

    INIT_MODE("keepalive", arrayOf("inside.asp", "keepalive"), canCacheDirectUrl = false, "communityCookieCheck.asp", "mobilepassthrough", "dojump"),
    LOGOUT("logout", arrayOf("default.asp", "login"), canCacheDirectUrl = false, "bye.asp"),
    KEEP_ALIVE("keepalive", arrayOf("keepalive"), canCacheDirectUrl = true),
    KEEP_ALIVE_ASP("keepaliveasp", arrayOf("keepalive.asp"), canCacheDirectUrl = true),
    PROXY_SWITCH("proxyswitch", arrayOf("inside.asp", "keepalive"), canCacheDirectUrl = false, "communityCookieCheck.asp", "mobilepassthrough", "dojump");

    companion object {
        /**
         * Keyed by the mode string rather than the enum constant, so INIT_MODE and KEEP_ALIVE,
         * which both use "keepalive", read the same entry.
         */
        private val _cachedDirectUrls = HashMap<String, String>()

        @JvmStatic
        fun clearCachedDirectUrls() = _cachedDirectUrls.clear()
    }

    val ignorePathSegments: Set<String> = ignorePathSegments.toSet()

    fun cacheDirectUrl(url: String) {
        // Only KEEP_ALIVE and KEEP_ALIVE_ASP pass this check; for every other mode the URL is
        // dropped without any signal.
        if (canCacheDirectUrl) {
            _cachedDirectUrls[mode] = url
        }
    }

    val cachedRedirectURL: String?
        get() = _cachedDirectUrls[mode]

    fun isKeepAlive() = this == KEEP_ALIVE || this == KEEP_ALIVE_ASP
}
