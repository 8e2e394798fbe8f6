package com.brivitra.patientengagement.core.webview

import android.content.Context
import android.net.Uri
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.net.toFile
import androidx.core.net.toUri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A manager for handling downloads of files triggered from a [WebView].
 *
 * @param webView The [WebView] that is the source of the downloads. Downlods are handled through a [DownloadListener] attached to this [WebView].
 * @param context The [Context] to use for the [CoreWebViewDownloadManager].
 * @param lifecycleOwner The [LifecycleOwner] that determines when the downloads should continue.
 * @param activityResultCaller An [ActivityResultCaller] that this [CoreWebViewDownloadManager] can take over managing for requesting any necessary
 * permissions. This [ActivityResultCaller] is usually an `Activity` and it will have [ActivityResultContract]s invoked through it.
 * As such, the [ActivityResultCaller] MUST NOT register any of its own [ActivityResultContract]s (or during the calls to this [CoreWebViewDownloadManager])
 * as this will cause undefined behaviour.
 * @param downloadDirectory An optional [File]-based [Uri] to a directory to contain downloads managed by this [CoreWebViewDownloadManager].
 * The default is a generic [File] in the MYCHART_INTERNAL_CACHE.
 * @param onDownloadComplete A [Closure] to execute once a download is complete. This is invoked on the main [Thread].
 */
class CoreWebViewDownloadManager(
    private val webView: WebView,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val activityResultCaller: ActivityResultCaller,
    private val onDownloadComplete: (Result<DownloadResult>) -> Unit,
    downloadDirectory: Uri? = null
) : DownloadListener, DefaultLifecycleObserver {

    /**
     * The same name is used to bind the interface and inside the script from buildBlobFetchScript,
     * so both must stay in sync.
     */
    companion object {
        /** The [String] to use to bind this [CoreWebViewDownloadManager] as a [JavascriptInterface]. */
        private const val JAVA_SCRIPT_INTERFACE_NAME = "CoreWebViewDownloadManager"
    }

    /**
     * Represents the result of a download.
     *
     * @property uri The [Uri] to the downloaded file.
     * @property mimeType The MIME type of the downloaded file.
     */
    data class DownloadResult(val uri: Uri, val mimeType: String)

    /**
     * An [Exception] that indicates a redirect did not have a valid redirect location.
     */
    class BadRedirectException : Exception("Failed to get the redirect URL")

    /**
     * An [Exception] that indicates an unhandled HTTP response code.
     *
     * @param result The [HttpDownloadResult.UnhandledHttpResponseCode] that resulted in this [Exception].
     */
    class UnhandledHttpResponseCodeException(result: HttpDownloadResult.UnhandledHttpResponseCode) :
        Exception("Unhandled HTTP code: ${result.code}")

    /**
     * An [Exception] that indicates a [scheme] is not supported.
     *
     * @param scheme The unsupported [String] scheme.
     */
    class UnsupportedUriSchemeException(private val scheme: String?) :
        Exception("The provided URI scheme '${scheme}' is not supported")

    /**
     * An [Exception] that indicates a JavaScript [Exception] has occurred.
     *
     * @param message A [String] describing the error that occurred.
     */
    class JavaScriptException(message: String) : Exception(message)

    /**
     * An [Exception] that indicates a [url] is malformed.
     *
     * @param url The malformed [URL]<[String]>
     * @param cause An optional [Throwable] that is the cause for the malformed [url].
     */
    class MalformedUrlException(private val url: String?, cause: Throwable? = null) :
        Exception("The provided URL '$url' is malformed", cause)

    /**
     * An [Exception] that indicates the application does not have the necessary permissions to handle this download.
     */
    class MissingPermissionsException : Exception("The application does not have the necessary permissions to download files")

    /**
     * Represents the result of trying to download an HTTP resource.
     */
    sealed class HttpDownloadResult {

        /** The download was successful. */
        data object Success : HttpDownloadResult()

        /** The server returned a redirect response. */
        data object Redirect : HttpDownloadResult()

        /**
         * The server returned an unhandled HTTP response code.
         *
         * @param code The unhandled HTTP response code returned by the server.
         */
        data class UnhandledHttpResponseCode(val code: Int) : HttpDownloadResult()
    }

    /** The [File] to use for all downloads managed by this [CoreWebViewDownloadManager]. */
    val downloadDirectory = downloadDirectory?.toFile() ?: File(
            File(
                FileUtil.getOrCreateDirectory(context, FileUtil.FileType.MYCHART_INTERNAL_CACHE),
                "DownloadManager+${UUID.randomUUID()}/"
            ).absolutePath
        )

    /** Whether this [CoreWebViewDownloadManager] owns the managed [downloadDirectory]. */
    private val ownsDownloadDirectory = downloadDirectory == null

    /** The [StoragePermissionManager] to use for requesting storage permissions if necessary. */
    private val storagePermissionManager = StoragePermissionManager()

    /** A [Map] of download IDs to [Continuation]s for blob downloads currently executing. */
    private val pendingDownloads: MutableMap<String, Continuation<String>> = ConcurrentHashMap()

    init {
        // Observing the lifecycle is what lets onDestroy delete an owned download directory.
        lifecycleOwner.lifecycle.addObserver(this)

        // This exposes only the @JavascriptInterface methods to page script under
        // JAVA_SCRIPT_INTERFACE_NAME; blob downloads depend on the page calling them back.
        webView.addJavascriptInterface(this, JAVA_SCRIPT_INTERFACE_NAME)
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        // lifecycleScope cancels this work when the owner is destroyed and dispatches on the main
        // thread, which is where onDownloadComplete runs.
        lifecycleOwner.lifecycleScope.launch {
            // Permission is checked before the URL, so a denial reports
            // MissingPermissionsException even when the URL is null.
            if (requestStoragePermission()) {
                if (url != null) {
                    val uri = url.toUri()
                    val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)

                    // A null mimetype is reported as an empty string in DownloadResult.
                    handleDownload(
                        uri,
                        fileName,
                        userAgent,
                        mimetype
                    ).map { DownloadResult(it, mimetype ?: "") }.also { downloadResult ->
                        onDownloadComplete(downloadResult)
                    }
                } else {
                    // The failure carries the null URL, so its message names it as null.
                    onDownloadComplete(Result.failure(MalformedUrlException(url)))
                }
            } else {
                onDownloadComplete(Result.failure(MissingPermissionsException()))
            }
        }
    }

    /**
     * Handles the download of a URL.
     *
     * @param uri The [Uri] to the file to download.
     * @param fileName The filename to use for the downloaded file.
     * @param userAgent The `User-Agent` to use for the HTTP connection.
     * @param mimetype The `Accept` to use for the HTTP connection.
     *
     * @return A [Result] with the [Uri] to the downloaded file, or an [UnsupportedUriSchemeException] failure
     * if the scheme is not `http`, `https`, or `blob`.
     */
    private suspend fun handleDownload(
        uri: Uri,
        fileName: String,
        userAgent: String?,
        mimetype: String?
    ): Result<Uri> = withContext(Dispatchers.IO) {
        // Each download gets its own random subdirectory, so two downloads with the same guessed
        // file name never overwrite each other.
        val downloadDir = createUniqueDownloadDir()
        // Scheme matching is exact string equality, so an upper-case scheme such as "HTTPS" falls
        // to the unsupported branch.
        when (uri.scheme) {
            "http", "https" -> {
                val destinationFile = File(downloadDir, fileName)
                download(uri, userAgent, mimetype, destinationFile)
            }
            "blob" -> {
                // Only the last extension is kept, for example "report.pdf" becomes
                // "download.pdf", "archive.tar.gz" becomes "download.gz", and a name with no dot
                // becomes "download".
                val fileExtension = fileName.substringAfterLast(".", missingDelimiterValue = "")
                val updatedFileName = if (fileExtension.isEmpty()) {
                    "download"
                } else {
                    "download.$fileExtension"
                }

                val destinationFile = File(downloadDir, updatedFileName)
                downloadFromBlob(destinationFile, uri)
            }
            else -> Result.failure(UnsupportedUriSchemeException(uri.scheme))
        }
    }

    /**
     * Determines whether this [HttpURLConnection] represents a redirect response.
     */
    @Throws(IOException::class)
    private fun HttpURLConnection.isRedirect(): Boolean = when (responseCode) {
        // Only 301, 302 and 303 count as redirects; any other non-200 code, such as 307, becomes
        // UnhandledHttpResponseCode.
        HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER -> true
        else -> false
    }

    /**
     * Requests storage permissions from the user.
     *
     * @return `true` if the user granted storage permissions, `false` otherwise.
     */
    private suspend fun requestStoragePermission(): Boolean = storagePermissionManager.requestStoragePermissions().await()

    /**
     * Creates a unique [File] within the managed [downloadDirectory].
     */
    private fun createUniqueDownloadDir(): File = File(downloadDirectory, "${UUID.randomUUID()}").also { it.mkdirs() }

    /**
     * Attempt to download a URL.
     *
     * @param uri The [Uri] of the file to download from the internet.
     * @param userAgent The `User-Agent` to use for the HTTP connection.
     * @param mimetype The `Accept` to use for the HTTP connection.
     * @param destinationFile The [File] to which the [uri] will be downloaded.
     *
     * @return A [Result] with the [Uri] to the [destinationFile], or a failure with a [BadRedirectException] if a redirect
     * did not have a valid `Location` header, an [UnhandledHttpResponseCodeException] if the HTTP connection returned an
     * unhandled HTTP response code, or an [IOException] if reading or writing the data failed.
     */
    private suspend fun download(uri: Uri, userAgent: String?, mimetype: String?, destinationFile: File): Result<Uri> = withContext(Dispatchers.IO) {
        // Conversion and connection errors are returned as failures instead of being thrown.
        val url = uri.toUrl().getOrElse { return@withContext Result.failure(it) }
        val urlConnection = runCatching { url.openConnection() }.getOrElse { return@withContext Result.failure(it) }
        // handleDownload only routes http and https URIs into this function.
        val httpURLConnection = urlConnection as HttpURLConnection
        httpURLConnection.requestMethod = "GET"
        httpURLConnection.setRequestProperty("User-Agent", userAgent)
        // The request carries the cookies the WebView holds for this URL, so the download is made
        // with the same session as the page.
        httpURLConnection.setRequestProperty("Cookie", WebUtil.buildCookieHeader(WebUtil.getCookies(uri.toString())))

        val formattedMimetype = if (mimetype.isNullOrBlank()) {
            "*/*"
        } else {
            mimetype
        }

        httpURLConnection.setRequestProperty("Accept", formattedMimetype)

        try {
            // Writes the response body into the destination file when the server answers with HTTP 200.
            val result = httpURLConnection.useConnection {
                // Redirects are detected before the status switch, so they never reach the
                // unhandled-code branch.
                if (httpURLConnection.isRedirect()) {
                    return@useConnection HttpDownloadResult.Redirect
                }

                when (httpURLConnection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // The body is streamed to disk in 1024-byte chunks instead of being held
                        // in memory.
                        FileOutputStream(destinationFile).use { os ->
                            val data = ByteArray(1024)
                            var count: Int

                            while (true) {
                                count = httpURLConnection.getInputStream().read(data)
                                // read returns -1 at end of stream; 0 also ends the loop.
                                if (count <= 0) {
                                    break
                                } else {
                                    os.write(data, 0, count)
                                }
                            }
                        }

                        // The file is closed before Success is reported, so its bytes are written
                        // out when the caller reads it.
                        HttpDownloadResult.Success
                    }

                    else -> HttpDownloadResult.UnhandledHttpResponseCode(httpURLConnection.responseCode)
                }
            }

            when (result) {
                HttpDownloadResult.Success -> Result.success(destinationFile.toUri())
                HttpDownloadResult.Redirect -> {
                    // The Location header is read from the same connection after useConnection
                    // returns.
                    val redirectLocation = getRedirectUri(httpURLConnection)

                    // This is null when the response has no Location header.
                    if (redirectLocation == null) {
                        Result.failure(BadRedirectException())
                    } else {
                        // Each redirect hop recurses with the same destinationFile, so the final
                        // hop's body is what ends up in the file.
                        download(redirectLocation, userAgent, mimetype, destinationFile)
                    }
                }
                is HttpDownloadResult.UnhandledHttpResponseCode -> {
                    Result.failure(UnhandledHttpResponseCodeException(result))
                }
            }
        } catch (e: IOException) {
            // Only IOException is turned into a failure; other exceptions propagate to the caller.
            Result.failure(e)
        }
    }

    /**
     * Download a blob `Uri` to a [File] by calling into JavaScript.
     *
     * @param file The [File] to download the `blob` to.
     * @param blobUri The `blob:` [Uri] to the `blob` data to download.
     *
     * @return A [Result] with the [Uri] to the [File], or a [JavaScriptException] failure.
     */
    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun downloadFromBlob(file: File, blobUri: Uri): Result<Uri> = withContext(Dispatchers.Main) {
        // This runs on the main thread because WebView methods, including evaluateJavascript, must
        // be called on the UI thread.
        try {
            // The random key pairs this call with the JavaScript callback that reports its result.
            val downloadKey = UUID.randomUUID().toString()

            // This suspends until onReceiveBase64DataURL or onFailedToConvertBlobURLToBase64
            // removes this key and resumes the continuation.
            val base64 = suspendCoroutine<String> { continuation ->
                pendingDownloads[downloadKey] = continuation

                webView.evaluateJavascript(
                    buildBlobFetchScript(blobUri, downloadKey),
                    null
                )
            }

            // Only JavaScriptException is caught, so a Base64 decoding error propagates to the
            // caller.
            file.writeBytes(Base64.decode(base64))
            Result.success(file.toUri())
        } catch (e: JavaScriptException) {
            Result.failure(e)
        }
    }

    /**
     * Build the script to run for converting `blob` data into Base64 data.
     *
     * @param blobUri The `blob:` [Uri] to download.
     * @param downloadKey The download's key for identifying download JavaScript updates.
     *
     * @return The JavaScript to run.
     */
    private fun buildBlobFetchScript(blobUri: Uri, downloadKey: String): String = """
        fetch('$blobUri')
            .then(response => response.blob())
            .then(blob => {
                const reader = new FileReader();
                reader.readAsDataURL(blob);
                reader.onloadend = function() {
                    $JAVA_SCRIPT_INTERFACE_NAME.onReceiveBase64DataURL('$downloadKey', reader.result);
                }
            })
            .catch(error => {
                let errorData = {};
                const propertyNames = Object.getOwnPropertyNames(error);
                
                for (let i = 0; i < propertyNames.length; i++) {
                    const propertyName = propertyNames[i];
                    errorData[propertyName] = Object.getOwnPropertyDescriptor(error, propertyName);
                }
                
                $JAVA_SCRIPT_INTERFACE_NAME.onFailedToConvertBlobURLToBase64('$downloadKey', JSON.stringify(errorData));
            });
    """.trimIndent()

    /**
     * @param httpURLConnection The [HttpURLConnection] to get the redirect location from.
     *
     * @return The [Uri] to the redirect location from an [httpURLConnection], `null` if none exists.
     */
    @Throws(IOException::class)
    private fun getRedirectUri(httpURLConnection: HttpURLConnection): Uri? = httpURLConnection
        .getHeaderField("Location")
        .takeIf { httpURLConnection.isRedirect() }
        ?.toUri()

    override fun onDestroy(owner: LifecycleOwner) {
        // A caller-supplied directory is left untouched; only the generated one is deleted.
        if (ownsDownloadDirectory) {
            // Only delete the download directory if this CoreWebViewDownloadManager created it.
            downloadDirectory.deleteRecursively()
        }
    }

    // region JavaScript Interface

    /**
     * Notifies this [CoreWebViewDownloadManager] a blob download was completed.
     *
     * @param downloadKey The ID of this blob download via JavaScript.
     * @param base64DataURL The data of the download as a [String] [URL]<[String]>. The [String] is in the form `data:mime-type/type;base64,base64data`.
     *
     * @note The [downloadKey] must represent an active download key, otherwise this will do nothing.
     */
    @JavascriptInterface
    fun onReceiveBase64DataURL(downloadKey: String, base64DataURL: String) {
        // Everything before "base64," is dropped, for example "data:text/plain;base64,<payload>"
        // yields "<payload>". If the marker is missing, the whole string is passed on.
        val data = base64DataURL.substringAfter("base64,")
        // Removing the key before resuming means each continuation is resumed at most once.
        // Unknown or already-used keys are ignored, because resuming a continuation twice would
        // throw.
        pendingDownloads.remove(downloadKey)?.resume(data)
    }

    /**
     * Notifies this [CoreWebViewDownloadManager] a blob download failed to be concerted to Base64.
     *
     * @param downloadKey The ID of this blob download via JavaScript.
     * @param error A [String] describing the error that occurred during the Base64 conversion.
     *
     * @note The [downloadKey] must represent an active download key, otherwise this will do nothing.
     */
    @JavascriptInterface
    fun onFailedToConvertBlobURLToBase64(downloadKey: String, error: String) {
        // Like the success callback, this removes the key first, so a late or duplicate callback
        // does nothing.
        pendingDownloads.remove(downloadKey)?.resumeWithException(JavaScriptException(error))
    }

    // endregion

    /**
     * Manages requesting storage permissions if necessary.
     */
    private inner class StoragePermissionManager {
        /**
         * A [CompletableDeferred] that will be completed when the user grants/denies storage permissions.
         */
        private var scope = CompletableDeferred<Boolean>(lifecycleOwner.lifecycleScope.coroutineContext[Job])

        /** The [ActivityResultLauncher] to use for launching a permission request through. */
        private val permissionLauncher = activityResultCaller.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            ::onPermissionsResult
        )

        /**
         * Handles the result of a permission request through the [permissionLauncher].
         *
         * @param permissionStatusMap The result of the permission request.
         */
        private fun onPermissionsResult(permissionStatusMap: Map<String, Boolean>) {
            // all returns true for an empty map, so a result with no permissions counts as
            // granted.
            scope.complete(permissionStatusMap.values.all { it })
        }

        /**
         * Request any necessary storage permissions from the user.
         * If the user does not grant permissions, the application will not be able to download any files.
         *
         * @return A [Deferred] boolean representing whether the user granted storage permissions.
         */
        fun requestStoragePermissions(): Deferred<Boolean> {
            if (scope.isCompleted) {
                scope = CompletableDeferred(lifecycleOwner.lifecycleScope.coroutineContext[Job])
            }

            // The deferred is completed only by onPermissionsResult, so the caller waits until a
            // result comes back through permissionLauncher.
            PermissionUtil.requestGroupPermissions(context, PermissionGroup.STORAGE, permissionLauncher)

            // A new deferred replaces a completed one, so each request waits for its own result.
            // It is a child of the lifecycle Job, so it is cancelled along with that scope.
            return scope
        }
    }
}
