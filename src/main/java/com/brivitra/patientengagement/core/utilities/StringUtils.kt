package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.text.Html
import android.util.Patterns
import androidx.annotation.StringRes
import java.text.Normalizer
import java.util.Locale
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * String helpers shared by the whole app.
 */
@OptIn(ExperimentalContracts::class)
object StringUtils {

    @JvmStatic
    fun isNullOrEmpty(s: CharSequence?): Boolean {
        contract { returns(false) implies (s != null) }
        return s == null || s.isEmpty()
    }

    @JvmStatic
    fun isNullOrWhiteSpace(s: CharSequence?): Boolean {
        contract { returns(false) implies (s != null) }
        return s == null || s.isBlank()
    }

    /** Null-safe equality; two nulls are equal. */
    @JvmStatic
    @JvmOverloads
    fun areEqual(a: String?, b: String?, ignoreCase: Boolean = false): Boolean =
        if (a == null || b == null) a == b else a.equals(b, ignoreCase)

    @JvmStatic
    fun nullIfEmpty(s: String?): String? = if (s.isNullOrEmpty()) null else s

    @JvmStatic
    fun nullToEmpty(s: String?): String = s ?: ""

    /**
     * A name the server sends in capitals ("FAMILY MEDICINE CLINIC") in title case ("Family Medicine Clinic");
     * a name with any lower-case letter, and null, are returned as they are.
     */
    @JvmStatic
    fun formatName(name: String?): String? {
        if (name == null || name.any { it.isLowerCase() }) return name
        return name.lowercase(Locale.US).split(" ").joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.US) } }
    }

    /** Lower-cases with Locale.US so that the device locale (e.g. Turkish) cannot change letters. */
    @JvmStatic
    fun toLowerCase(s: String?): String = s?.lowercase(Locale.US) ?: ""

    @JvmStatic
    fun getFormattedString(context: Context, @StringRes resId: Int, vararg args: Any?): String =
        context.getString(resId, *args)

    /** Unicode NFC form without surrounding white space. */
    @JvmStatic
    fun normalize(s: String?): String? = s?.let { Normalizer.normalize(it, Normalizer.Form.NFC).trim() }

    /** Plain text of a value that may hold HTML markup or entities. */
    @JvmStatic
    fun sanitize(s: String?): String =
        if (s.isNullOrEmpty()) "" else Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    /** Whether [b] matches the regular expression [a], ignoring case. */
    @JvmStatic
    fun matches(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        return try {
            Regex(a, RegexOption.IGNORE_CASE).matches(b)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /** Org IDs of affiliates carry a "-suffix" after the base org ID ("1234-2" -> "1234"). */
    @JvmStatic
    fun getBaseOrgId(orgId: String?): String? = orgId?.substringBefore('-')

    @JvmStatic
    fun isAffiliatedOrgId(orgId1: String?, orgId2: String?): Boolean =
        !isNullOrEmpty(orgId1) && !isNullOrEmpty(orgId2) &&
            areEqual(getBaseOrgId(orgId1), getBaseOrgId(orgId2), true)

    @JvmStatic
    fun schemeInsensitiveCompare(url1: String?, url2: String?, ignoreSchemes: Boolean): Boolean {
        if (!ignoreSchemes) return areEqual(url1, url2, true)
        return areEqual(url1?.substringAfter("://"), url2?.substringAfter("://"), true)
    }

    /** Whether [text] equals [pattern], or with [matchPrefix] starts with it (case-sensitive). */
    @JvmStatic
    fun isMatch(pattern: String?, text: String?, matchPrefix: Boolean): Boolean {
        if (pattern == null || text == null) return false
        return if (matchPrefix) text.startsWith(pattern) else text == pattern
    }

    @JvmStatic
    fun contains(s: String?, part: String?, ignoreCase: Boolean): Boolean =
        s != null && part != null && s.contains(part, ignoreCase)

    @JvmStatic
    fun getFractionString(numerator: Int, denominator: Int): String =
        String.format(Locale.getDefault(), "%d/%d", numerator, denominator)

    /** The phone number found in [text] (e.g. a department's phone), or null when it holds none. */
    @JvmStatic
    fun formatPhoneNumber(text: String?): String? {
        if (text == null) return null
        val matcher = Patterns.PHONE.matcher(text)
        return if (matcher.find()) matcher.group().trim() else null
    }

    /** Wraps an HTML fragment in a page that scales to the device width. */
    @JvmStatic
    fun buildHtmlPage(context: Context?, htmlContent: String?): String {
        val dir = if (context != null && context.resources.configuration.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL) "rtl" else "ltr"
        return "<!DOCTYPE html><html dir=\"$dir\"><head><meta charset=\"UTF-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>" +
            (htmlContent ?: "") + "</body></html>"
    }
}
