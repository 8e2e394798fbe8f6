package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

/**
 * Various utilities for use with web blob support
 */
public final class WebBlobUtil
{
    /**
     * Not used.
     */
    private WebBlobUtil() {}

    /**
     * Returns true if the specified {@code mimeType} is "text/html".
     *
     * @param mimeType The MIME-type value to check.
     * @returns True if the MIME-type is "text/html".  Otherwise, false.
     */
    public static boolean isTextHtml(String mimeType)
    {
        // The match ignores case, so "TEXT/HTML" counts. A parameterised value such as "text/html;
        // charset=utf-8" does not match.
        return mimeType != null && mimeType.equalsIgnoreCase("text/html");
    }

    /**
     * Returns true if the specified {@code mimeType} is "application/pdf".
     * @param mimeType The MIME-type value to check.
     * @return True if the MIME-type is "application/pdf".
     */
    public static boolean isPdf(String mimeType)
    {
        return mimeType != null && mimeType.equalsIgnoreCase("application/pdf");
    }

    /**
     * Returns true if the specified HTTP header is a Range header.
     *
     * @param key The HTTP header key in question.
     * @return True if the header key is a case-insensitive match for {@code Range} or {@code If-Range}.  Otherwise, false.
     */
    public static boolean isRangeHeader(String key)
    {
        // A null key is allowed and returns false.
        return "Range".equalsIgnoreCase(key) || "If-Range".equalsIgnoreCase(key);
    }

    /**
     * Returns true if the specified {@code uri} contains a web blob endpoint.
     *
     * @param uri The URI value to check.
     * @returns True if {@code uri} is non-null and contains "WebBlobFile.asp?", "stream/StreamWebBlobFile", or
     * "stream/StreamWebBlobFilePrivate", ignoring case.
     */
    public static boolean isWebBlobUrl(Uri uri)
    {
        if (uri == null) {
            return false;
        }

        // The whole uri is lowercased, so host, path and query all match in any case. For example,
        // ".../WEBBLOBFILE.ASP?id=1" matches.
        String str = uri.toString().toLowerCase();
        return str.contains("webblobfile.asp?") || str.contains("stream/streamwebblobfile") || str.contains("stream/streamwebblobfileprivate");
    }
}
