package com.brivitra.patientengagement.core.mychartweb

/**
 * Holds the names of the cookies that are kept when a web view clears its site's cookies.
 */
class CookieAllowListManager private constructor() {

    val allowedCookies: MutableSet<String> = HashSet()

    companion object {
        private val instance = CookieAllowListManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
