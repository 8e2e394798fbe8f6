package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.CookieManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * URL, host and cookie helpers for the web views.
 */
object WebUtil {

    private fun hostOf(url: String?): String? =
        url?.let { runCatching { Uri.parse(it.trim()).host }.getOrNull() }?.lowercase(java.util.Locale.US)

    /** True when the host of [url] is one of [allowedHosts] or a subdomain of one (case-insensitive). */
    @JvmStatic
    fun isAllowedHost(url: String?, allowedHosts: List<*>?): Boolean {
        val host = hostOf(url) ?: return false
        return allowedHosts.orEmpty().any { allowed ->
            val allowedHost = allowed?.toString()?.trim()?.lowercase(java.util.Locale.US)
            !allowedHost.isNullOrEmpty() && (host == allowedHost || host.endsWith(".$allowedHost"))
        }
    }

    /** True when [url] starts with one of [allowedUrls] (case-insensitive). */
    @JvmStatic
    fun isUrlAllowed(url: String?, allowedUrls: List<*>?): Boolean {
        url ?: return false
        return allowedUrls.orEmpty().any { allowed ->
            val allowedUrl = allowed?.toString()
            !allowedUrl.isNullOrEmpty() && url.startsWith(allowedUrl, ignoreCase = true)
        }
    }

    /** True for links into an app store, which open in the store app rather than a web view. */
    @JvmStatic
    fun isTrustedExternalAppUrl(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        return uri.scheme.equals("market", true) ||
            (uri.host.equals("play.google.com", true) && uri.path?.startsWith("/store") == true)
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** The URL with surrounding white space removed and "https://" added when it has no scheme. */
    @JvmStatic
    fun normalizeUrl(url: String?): String? {
        val trimmed = url?.trim() ?: return null
        if (trimmed.isEmpty() || trimmed.contains("://")) return trimmed
        return "https://$trimmed"
    }

    /** Lets the web view send and keep cookies for the page about to load. */
    @JvmStatic
    fun prepareForLoad(url: Any?) {
        url ?: return
        CookieManager.getInstance().setAcceptCookie(true)
    }

    /** [url] with the value of query parameter [name] set to [value] (added when absent). */
    @JvmStatic
    fun replaceQueryParameterValue(url: String?, name: String, value: String?): String? {
        val uri = url?.let { Uri.parse(it) } ?: return null
        val builder = uri.buildUpon().clearQuery()
        var replaced = false
        for (param in uri.queryParameterNames) {
            if (param == name) {
                builder.appendQueryParameter(name, value)
                replaced = true
            } else {
                uri.getQueryParameters(param).forEach { builder.appendQueryParameter(param, it) }
            }
        }
        if (!replaced) builder.appendQueryParameter(name, value)
        return builder.build().toString()
    }

    /** The query parameters of [url], each with its first value. */
    @JvmStatic
    fun getQueryParameterMap(url: String?): HashMap<String, String> {
        val result = HashMap<String, String>()
        val uri = url?.let { Uri.parse(it) } ?: return result
        if (uri.isOpaque) return result
        for (name in uri.queryParameterNames) {
            uri.getQueryParameter(name)?.let { result[name] = it }
        }
        return result
    }

    @JvmStatic
    fun containsKeyword(url: String?, keyword: String): Boolean = url?.contains(keyword, ignoreCase = true) == true

    @JvmStatic
    fun getDomain(url: String?): String? = hostOf(url)

    /** The cookies the web views hold for [url], in "name=value; name2=value2" form. */
    @JvmStatic
    fun getCookies(url: String?): String? = url?.let { CookieManager.getInstance().getCookie(it) }

    /** A Cookie header value; empty when there are no cookies. */
    @JvmStatic
    fun buildCookieHeader(cookies: String?): String = cookies?.trim() ?: ""

    /**
     * Watches the activity that opened a custom tab: when the user comes back to it, the privacy
     * screen that was turned on for the tab is turned off and the listener removes itself.
     */
    class CustomTabsListener : DefaultLifecycleObserver {
        private var tabShown = false

        override fun onStop(owner: LifecycleOwner) {
            tabShown = true
        }

        override fun onResume(owner: LifecycleOwner) {
            if (!tabShown) return
            DeviceUtil.setIsPrivacyScreenEnabled(false)
            owner.lifecycle.removeObserver(this)
        }
    }
}
