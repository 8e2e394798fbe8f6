/*
 * Turns a Uri into a URL without throwing, and runs work on an HTTP connection between connect and
 * disconnect.
 */
@file:JvmName("CoreWebViewDownloadManagerKt")

package com.brivitra.patientengagement.core.webview

import android.net.Uri
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

internal fun Uri.toUrl(): Result<URL> =
    try {
        Result.success(URL(toString()))
    } catch (e: MalformedURLException) {
        // The failure carries the Uri text and the original exception as its cause.
        Result.failure(CoreWebViewDownloadManager.MalformedUrlException(toString(), e))
    }

internal fun <T> HttpURLConnection.useConnection(block: (HttpURLConnection) -> T): T =
    try {
        connect()
        block(this)
    } finally {
        disconnect() // always, also on exception
    }
