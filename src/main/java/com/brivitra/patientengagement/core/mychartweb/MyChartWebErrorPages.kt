/*
 * Decides whether a MyChart web URL is an error page by checking query parameters, last path
 * segment and full path in a fixed order, returning true at the first match. isErrorUrl parses a
 * string and defers to isErrorPage.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.net.Uri

internal object MyChartWebErrorPages {
    @JvmStatic
    fun isErrorUrl(url: String): Boolean {
        return isErrorPage(Uri.parse(url))
    }

    @JvmStatic
    fun isErrorPage(uri: Uri?): Boolean {
        if (uri == null) {
            return false
        }
        val errorQueryParameterValue: String?
        val modeQueryParameterValue: String?
        val shouldHideCentral: Boolean
        // Opaque URIs have no readable query, so all three parameters count as absent for them.
        if (uri.isHierarchical) {
            errorQueryParameterValue = uri.getQueryParameter("error")
            modeQueryParameterValue = uri.getQueryParameter("mode")
            val hideCentralQueryParameterValue = uri.getQueryParameter("hideCentral")
            shouldHideCentral = hideCentralQueryParameterValue?.lowercase() == "true"
        } else {
            errorQueryParameterValue = null
            modeQueryParameterValue = null
            shouldHideCentral = false
        }

        // A non-blank error parameter is enough unless hideCentral is true in any case: ?error=1
        // matches, but ?error=1&hideCentral=TRUE falls through to the path checks.
        if (!errorQueryParameterValue.isNullOrBlank() && !shouldHideCentral) {
            return true
        }

        val lastPathSegment = uri.lastPathSegment ?: return false

        if (lastPathSegment.equals("err.asp", ignoreCase = true)) {
            return true
        }

        // Only the first comma-separated mode value counts, so mode=error,x matches and
        // mode=x,error does not.
        if (lastPathSegment.equals("inside.asp", ignoreCase = true) &&
            modeQueryParameterValue != null
        ) {
            val modeValues = modeQueryParameterValue.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (modeValues.isNotEmpty() && modeValues[0].equals("error", ignoreCase = true)) {
                return true
            }
        }

        val path = uri.path
        // Suffixes match with or without a trailing slash; the InsideAsp/Mode form also needs a
        // non-blank error parameter, which reaches this point only when hideCentral was true.
        if (
            !path.isNullOrBlank() &&
            (
                path.endsWith("home/error", ignoreCase = true) ||
                    path.endsWith("home/error/", ignoreCase = true) ||
                    (
                        (
                            path.endsWith("InsideAsp/Mode", ignoreCase = true) ||
                                path.endsWith("InsideAsp/Mode/", ignoreCase = true)
                            ) && !errorQueryParameterValue.isNullOrBlank()
                        )
                )
        ) {
            return true
        }

        return lastPathSegment.equals("404.aspx", ignoreCase = true) ||
            lastPathSegment.equals("500.aspx", ignoreCase = true) ||
            lastPathSegment.equals("FourOhFour", ignoreCase = true) ||
            lastPathSegment.equals("FiveHundred", ignoreCase = true)
    }
}
