/*
 * Keeps the list of servers offered before login by fetching it over the network and holding it in
 * two in-memory lists and a SQL-backed repository keyed by phonebook url, with the url of the
 * stored phonebook saved in preferences. loadPhonebook picks one path: a custom phonebook server,
 * a custom url fetched for validation, a single branded server, an empty list when server
 * communication is disabled, or a coroutine that queries a GetPhonebook endpoint. A usable
 * endpoint response goes through storeResponse, which upserts per-server XML from parseOrgInfoXml
 * and rereads it through getCachedPhonebook. A failed or unusable response falls back to
 * fetchServerList, which downloads a whole list, filters it and keeps it in memory. initialize has
 * to run first: repository calls are skipped while sqlCache is null, and storeResponse throws in
 * that state.
 */
package epic.mychart.android.library.prelogin.phonebook

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.AppReviewModeSettings
import epic.mychart.android.library.customobjects.MyChartError
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.ParsedResultList
import epic.mychart.android.library.preferences.ServerConfig
import epic.mychart.android.library.prelogin.ServerRegistry
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.CustomAsyncTask
import epic.mychart.android.library.utilities.PreferenceStore
import epic.mychart.android.library.utilities.XmlUtils
import epic.mychart.android.library.utilities.XmlWritable
import java.io.StringReader
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Process-wide singleton, so the lists and the saved url are shared by every caller and every
 * coroutine it launches.
 */
object PhonebookCache {

    /**
     * Stays null until initialize succeeds, and stays null if the repository constructor throws.
     */
    private var sqlCache: PhonebookRepository? = null

    /**
     * Holds the list from a fetch made with validate = true; mergeServerLists puts these servers
     * ahead of the phonebook ones. Volatile so a write from a task or coroutine thread is visible
     * to readers on other threads.
     */
    @Volatile
    private var cachedServers: ParsedResultList<WebServer>? = null
    /**
     * Memoized parse of the stored phonebook. While it is null, getCachedPhonebook rebuilds it
     * from the repository on the next read.
     */
    @Volatile
    private var phonebookCache: ParsedResultList<WebServer>? = null

    /**
     * Launches run on the Default dispatcher under a SupervisorJob parented to the process
     * lifecycle job. A failed launch does not cancel its siblings, and cancelling the parent job
     * cancels them all.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default +
                SupervisorJob(ProcessLifecycleOwner.get().lifecycleScope.coroutineContext.job)
    )

    private fun onOrgInfoLoaded(orgInfo: Map<String, String>?) {

    }

    /**
     * Turns every WebServer element in the markup into a WebServer object; the cast to a typed
     * list is unchecked.
     */
    private fun parseServerList(cachedPhonebook: String?): ParsedResultList<WebServer> {
        return XmlUtils.parseObject(
            cachedPhonebook,
            "WebServer",
            WebServer::class.java
        ) as ParsedResultList<WebServer>
    }

    /**
     * Fetches the phonebook from the GetPhonebook endpoint.
     */
    private suspend fun fetchPhonebookResponse(url: String): GetPhonebookResponse? {
        // Sends a GET with the app's user agent and deserializes the JSON body into
        // GetPhonebookResponse. Callers treat a null result as failure and fall back to
        // fetchServerList.
        return WebService<GetPhonebookResponse>(true)
            .setUrl(url)
            .setUserAgent(
                UserAgentProvider.getInstance().userAgent
            )
            .setRequestProcessor(
                WebProcessorProvider.createRequestProcessor(RequestFormat.Get)
            )
            .setResponseProcessor(
                MyChartJsonResponseProcessor<GetPhonebookResponse>(GetPhonebookResponse::class.java, null)
            )
            .awaitRun() as GetPhonebookResponse?
    }

    @JvmStatic
    fun launchCacheRestore(): Job {
        // Empties both in-memory lists and deletes the stored entries for the saved url, but
        // leaves the saved url in preferences. The returned Job lets callers wait for this or
        // cancel it.
        return scope.launch {
            setCachedPhonebook(null)
            setValidCachedList(null)

            // With no saved url there is nothing in the repository to delete.
            val savedUrl = getCurrentUrl() ?: return@launch
            sqlCache?.deletePhonebookByUrl(savedUrl)
        }
    }

    /**
     * Merges the validated server list with the cached phonebook. Validated servers come first;
     * phonebook servers whose org ID is already present are dropped.
     */
    @JvmStatic
    fun mergeServerLists(): ParsedResultList<WebServer>? {
        // Without a validated list, the phonebook is returned unchanged, and it may be null.
        val valid = cachedServers ?: return getCachedPhonebook()
        val phonebook = getCachedPhonebook()
        if (phonebook == null) return valid

        val merged = ParsedResultList<WebServer>()
        merged.items.addAll(valid.items)
        // Org IDs are lowercased with Locale.ROOT, so the check ignores case and doesn't depend on
        // the device locale. For example, valid [ABC] and phonebook [abc, XYZ] merge to [ABC,
        // XYZ].
        val knownOrgIds = valid.items
            .mapTo(HashSet()) { it.organizationId.lowercase(Locale.ROOT) }
        phonebook.items.forEach { server ->
            if (server.organizationId.lowercase(Locale.ROOT) !in knownOrgIds) {
                merged.items.add(server)
            }
        }
        return merged
    }

    /**
     * True only for the default org-info address, compared ignoring case. Callers use it to decide
     * whether to retry with the secondary address.
     */
    fun String.isDefaultOrgInfoUrl(): Boolean =
        equals("https://phonebook2.example/app/orginfo.xml", ignoreCase = true)

    @JvmStatic
    fun getPhonebookUrl(): String? {
        // Returns null unless the submitted-app check passes for the ANY server type.
        val result = MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY)
        if (!result) return null
        val commonAppContext =
            MyChartManager.applicationContext ?: return null
        val url = commonAppContext.getString(R.string.Branding_Phonebook_URL)
        // Trims the branded value and turns a blank one into null, so a failed check and an
        // unbranded app look the same to callers.
        return url.trim().takeIf(String::isNotBlank)
    }

    /**
     * Saves the url of the cached phonebook
     *
     * @param url The url
     */
    private fun saveCurrentUrl(url: String?) {
        // Stored under a fixed key. fetchServerList and evictCache write null here when the stored
        // phonebook no longer matches what is in memory.
        PreferenceStore.putString(
            "PHONEBOOK_CACHE_CURRENT_URL",
            url
        )
    }

    @JvmStatic
    fun getValidCachedList(): ParsedResultList<WebServer>? = cachedServers

    @JvmStatic
    fun getCachedPhonebook(): ParsedResultList<WebServer>? {
        // Fast path that skips the repository while a memoized list exists.
        phonebookCache?.let { return it }

        // Without a saved url there is no stored phonebook to read.
        val url = getCurrentUrl() ?: return null
        // Blocks the calling thread for up to 1000 ms while the query runs on Default. A timeout
        // or a missing repository gives null, nothing is memoized, and the next call tries again.
        val webserverXmlList: Collection<String?>? = runBlocking(Dispatchers.Default) {
            withTimeoutOrNull(1000) {
                sqlCache?.getEntriesByUrl(url)
            }
        }

        if (webserverXmlList != null) {
            // Each stored entry is one server's markup, so they are joined inside a wrapper
            // element to form one document. Entries A and B become
            // "<ArrayOfWebserver>AB</ArrayOfWebserver>".
            val json = buildString {
                append("<ArrayOfWebserver>")
                append(webserverXmlList.joinToString(separator = ""))
                append("</ArrayOfWebserver>")
            }

            // Memoized until something resets phonebookCache.
            phonebookCache = parseServerList(json)

            if (getApplicationAPI()?.isDebugBuild == true) {
                val onlineServerCount = phonebookCache?.items?.size
                val offlineServerCount = webserverXmlList.size
            }
        }

        return phonebookCache
    }

    /**
     * Returns the url of the cached phonebook from the shared preferences
     */
    private fun getCurrentUrl(): String? {
        return PreferenceStore.getString(
            "PHONEBOOK_CACHE_CURRENT_URL",
            null
        )
    }

    /**
     * Used only by fetchAppReviewModeConfig. The order is: the custom server url when the server
     * type is a custom phonebook, then on debug builds the phonebook setting or ServerConfig's
     * default, otherwise the default org-info address.
     */
    private fun resolvePhonebookUrl(): String? {
        if (isCustomPhonebookServer()) return getCustomServerUrl()
        if (getApplicationAPI()?.isDebugBuild == true) {
            val phonebookCache = getPhonebookSetting().takeIf { it.isNotBlank() }
            return phonebookCache ?: ServerConfig.defaultServerUrl
        }
        return "https://phonebook2.example/app/orginfo.xml"
    }

    /**
     * Whether app review mode is active, either through [MyChartManager.isAppReviewModeEnabled]
     * or the application API.
     */
    private fun isAppReviewModeActive(): Boolean =
        MyChartManager.isAppReviewModeEnabled() ||
            getApplicationAPI()?.isDemoModeEnabled == true

    /**
     * Reached only on debug builds, through loadPhonebook. It picks the endpoint from the
     * configured url instead of always using production.
     */
    private suspend fun fetchForCallback(
        callback: GetPhonebookCallback,
        validate: Boolean,
    ) {
        val phonebookUrl = getPhonebookSetting().takeIf { it.isNotBlank() }
            ?: ServerConfig.defaultServerUrl
        // Get the environment based on the polling url
        val env =
            phonebookUrl.substring(phonebookUrl.lastIndexOf('/') + 1)

        // orginfo.xml maps to the production endpoint, the dev and QA files map to the QA
        // endpoint, and any other file is downloaded directly with validate false.
        when (env) {
            "orginfo.xml" -> {
                fetchPhonebookFor(
                    baseUrl = "https://phonebook2.example/app/web/Phonebook/GetPhonebook",
                    url = phonebookUrl,
                    fileName = env,
                    callback = callback,
                    isCustomServer = validate
                )
            }

            "orginfo-dev.xml",
            "orginfo-qa.xml" -> {
                fetchPhonebookFor(
                    baseUrl = "https://phonebook-qa.example/PhonebookCache/Phonebook/GetPhonebook",
                    url = phonebookUrl,
                    fileName = env,
                    callback = callback,
                    isCustomServer = validate
                )
            }

            else -> {
                fetchServerList(phonebookUrl, callback, hollowedServer = null, validate = false)
            }
        }
    }

    /**
     * Stores a successful phonebook response and returns the fully-parsed list.
     */
    private suspend fun storeResponse(
        response: GetPhonebookResponse,
        url: String,
        urlChanged: Boolean
    ): ParsedResultList<WebServer> {
        // A valid cache means nothing new was sent, so the existing entries are reread. When the
        // url changed, the memo is dropped and the saved url switched, so getCachedPhonebook reads
        // the new url's entries. It throws when nothing is stored, which sends fetchPhonebookFor
        // to its fallback.
        if (response.cacheValid) {
            if (urlChanged) {
                phonebookCache = null
                saveCurrentUrl(url)
            }
            return getCachedPhonebook()
                ?: throw Exception("Cached phonebook is null despite cache being valid")
        }

        // Writing changed data needs the repository; the exception sends the caller to the
        // download fallback.
        val cache = sqlCache ?: throw Exception("Unexpected SQLLite error")

        saveCurrentUrl(url)
        // Returns null only when the response has no server markup; in that case nothing is
        // upserted, but the memo is still reset. A parse error propagates as an exception.
        val orgInfoMap = parseOrgInfoXml(response.arrayOfWebserverXml)

        if (orgInfoMap != null) {
            // dateUpdated is stored with the entries, and the next fetch for this url sends it
            // back as the date parameter.
            cache.upsertPhonebook(url, orgInfoMap, response.dateUpdated, response.clearCache)
        }

        // Forces the next line to rebuild the list from the repository so the upserted entries are
        // included.
        phonebookCache = null

        return getCachedPhonebook() ?: throw Exception("Cached phonebook is null after parsing")
    }

    /**
     * Clears the cache for [url] and its saved-url reference.
     */
    @JvmStatic
    suspend fun evictCache(url: String) {
        // The memo is cleared whatever url is evicted. The saved url is reset only when it is the
        // evicted one.
        phonebookCache = null
        sqlCache?.deletePhonebookByUrl(url)
        if (url == getCurrentUrl()) saveCurrentUrl(null)
    }

    /**
     * Fetches a phonebook from a GetPhonebook endpoint.
     *
     * @param baseUrl   The GetPhonebook endpoint
     * @param url       The full url path
     * @param fileName  The phonebook file name (e.g. "orginfo.xml")
     * @param callback  The callback to which to return the result
     */
    private suspend fun fetchPhonebookFor(
        baseUrl: String,
        url: String,
        fileName: String,
        callback: GetPhonebookCallback,
        isCustomServer: Boolean,
    ) {
        // App review mode skips the endpoint and downloads the file directly.
        if (isAppReviewModeActive()) {
            fetchServerList(url, callback, null, false)
            return
        }

        // Also true when no url has been saved yet. The value reaches the callback as
        // cacheCleared.
        val urlChanged: Boolean = url != getCurrentUrl()

        // Sends an empty date when nothing is stored for this url or there is no repository.
        val lastUpdated: String = sqlCache?.getLastUpdatedByUrl(url) ?: ""

        // The full endpoint string becomes the path, and the query parameters follow, giving
        // "<baseUrl>?date=&filename=orginfo.xml" on a first fetch. With isCustomServer the
        // central-authority-only flag is appended set to true.
        val requestUrl = Uri.Builder().apply {
            encodedPath(baseUrl)
            appendQueryParameter("date", lastUpdated)
            appendQueryParameter("filename", fileName)
            if (isCustomServer) {
                appendQueryParameter("getOnlyMyChartCentralAuthorityPhonebook", "true")
            }
        }.build().toString()

        // A null response, from a failed request or an empty body, falls back to the direct
        // download.
        val response = fetchPhonebookResponse(requestUrl)
        if (response == null) {
            fetchServerList(url, callback, null, false)
            return
        }

        try {
            onOrgInfoLoaded(response.extraElements)
            // An exception from storing, or from the callback's own onSuccess, lands in the catch
            // below.
            val cachedList = storeResponse(response, url, urlChanged)
            callback.onSuccess(cachedList, response.cacheValid, urlChanged)
        } catch (_: Exception) {
            // Drop the cached phonebook and fall back to downloading the server list
            evictCache(url)
            // A store failure ends in a fresh download instead of an error, after the stored
            // entries for this url are evicted.
            fetchServerList(url, callback, null, false)
        }
    }

    @JvmStatic
    suspend fun fetchAppReviewModeConfig() {
        // Nothing is fetched when no url resolves, such as a custom phonebook server with no saved
        // custom url.
        val url = resolvePhonebookUrl()
        if (url.isNullOrBlank()) return
        // Success means a body arrived, even one that failed to parse, so the secondary address is
        // tried only after a network error or a null body.
        if (loadServersAsync(url)) return
        // Only the default address has a fallback. That fallback is tried once, and its result is
        // ignored.
        if (!url.isDefaultOrgInfoUrl()) return
        loadServersAsync("https://phonebook1.example/app/orginfo.xml")
    }

    /**
     * Creates the SQL-backed phonebook cache.
     *
     * @param application The application
     */
    @JvmStatic
    fun initialize(application: Application) {
        // Any constructor failure is printed and swallowed, so sqlCache keeps its previous value,
        // which is null on the first call.
        try {
            // Update our connection to the SQL db
            sqlCache = PhonebookRepository(application)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Gets the phonebook from the polling url and creates the entries for white listed servers.
     *
     * @param getPhonebookCallback The callback to the caller
     * @param context  The context to check permissions
     */
    @JvmStatic
    fun getPhonebook(
        context: Context?,
        getPhonebookCallback: GetPhonebookCallback
    ) {
        // Same as loadPhonebook with validate left false.
        loadPhonebook(context, getPhonebookCallback)
    }

    /**
     * Gets the phonebook from the polling url and creates the entries for white listed servers.
     *
     * @param context  The context to check permissions
     * @param getPhonebookCallback The callback to the caller
     */
    @JvmStatic
    fun loadPhonebook(
        context: Context?, getPhonebookCallback: GetPhonebookCallback, validate: Boolean = false
    ) {
        // A custom url is used only when it is non-blank, the app passes the MULTI_INSTANCE check,
        // and the custom server type is not CUSTOM_SERVER_WEBSERVER.
        val customUrl = getPhonebookUrl() ?: ""
        val useCustomUrl = customUrl.isNotBlank() &&
                MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.MULTI_INSTANCE) &&
                WebServer.getCustomServerType() !== WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER

        // The branded server is dropped whenever the custom url is used.
        var hollowedServer = WebServer.getBrandedServer(context)
            ?.takeUnless { useCustomUrl }

        // True only on debug builds, which route through fetchForCallback and honor the phonebook
        // setting. Other builds always use the production endpoint.
        val canExportCache = getApplicationAPI()?.isDebugBuild == true

        // A custom phonebook server takes precedence over every other path. A null custom url gets
        // an immediate empty success from fetchServerList.
        if (isCustomPhonebookServer()) {
            fetchServerList(
                url = getCustomPhonebookUrl(),
                callback = getPhonebookCallback,
                hollowedServer = hollowedServer,
                validate = false
            )
            return
        }

        // The custom url's list goes to cachedServers through validate = true. When the caller
        // already asked for validation, this branch is skipped and the flow continues.
        if (useCustomUrl && !validate) {
            fetchServerList(customUrl, getPhonebookCallback, hollowedServer = null, validate = true)
            return
        }

        // Branded app: return only the branded server
        if (hollowedServer != null && validate.not()) {
            // Answers synchronously on the caller's thread with a one-item list and no network
            // call, after registering the org ID.
            val cachedList = ParsedResultList<WebServer>(1)
            cachedList.items.add(hollowedServer)

            ServerRegistry.registerOrgId(hollowedServer.organizationId)
            getPhonebookCallback.onSuccess(cachedList, false, false)
            return
        }

        if (MyChartManager.isEpicServerCommunicationDisabled()) {
            // With server communication disabled, the caller gets an immediate empty, non-cached
            // success.
            getPhonebookCallback.onSuccess(ParsedResultList<WebServer>(), false, false)
            return
        }

        if (!canExportCache) {
            // The callback fires later, from the coroutine or from the download task it may start.
            scope.launch {
                fetchPhonebookFor(
                    baseUrl = "https://phonebook2.example/app/web/Phonebook/GetPhonebook",
                    url = "https://phonebook2.example/app/orginfo.xml",
                    fileName = "orginfo.xml",
                    callback = getPhonebookCallback,
                    isCustomServer = validate
                )
            }
        } else {
            scope.launch { fetchForCallback(getPhonebookCallback, validate) }
        }
    }

    @JvmStatic
    fun setValidCachedList(cachedServers: ParsedResultList<WebServer>?) {
        this.cachedServers = cachedServers
    }

    /**
     * Applies the app review mode server url and website name from [orgInfo].
     */
    private fun applyAppReviewMode(orgInfo: Map<String, String>?) {
        // Each value is null when the map is null or lacks its key, and both are passed to
        // AppReviewModeSettings as is.
        AppReviewModeSettings.update(
            orgInfo?.get("AppReviewModeServerUrl"),
            orgInfo?.get("AppReviewModeWebsiteName")
        )
    }

    /**
     * Downloads a raw server list and filters it. validate decides whether the result goes to
     * cachedServers or to the phonebook memo, and which of them the error fallback reads.
     */
    private fun fetchServerList(
        url: String?,
        callback: GetPhonebookCallback,
        hollowedServer: WebServer?,
        validate: Boolean
    ) {
        // A null url gets an immediate empty, non-cached success.
        if (url == null) {
            callback.onSuccess(ParsedResultList<WebServer>(), false, false)
            return
        }

        val task = CustomAsyncTask(object : XmlWritable<Any?> {
            override fun onWebServiceError(info: MyChartError) {
                // A failure on the default address retries the secondary address with validate
                // reset to false. That address isn't the default, so a second failure goes on to
                // the cached fallback instead of retrying again.
                if (url.isDefaultOrgInfoUrl() && MyChartManager.isEpicServerCommunicationDisabled().not()) {
                    fetchServerList("https://phonebook1.example/app/orginfo.xml", callback, hollowedServer, false)
                    return
                }

                // The fallback reads the in-memory list that matches validate and reports it as
                // cached only when it has servers; otherwise the error goes to the caller.
                val cached =
                    if (validate) {
                        getValidCachedList()
                    } else {
                        getCachedPhonebook()
                    }

                if (cached != null) {
                    val list =
                        cached.takeIf { it.hasServers() }
                    if (list != null) {
                        callback.onSuccess(list, true, false)
                        return
                    }
                }
                callback.onError(info)
            }

            override fun onWebServiceComplete(response: Any?) {
                val result = response as String?
                val parsedList: ParsedResultList<WebServer>

                try {
                    // A null body, a parse failure, and a validated list with no servers all go
                    // through onWebServiceError, so they get the same retry and cached fallback.
                    if (result == null) {
                        onWebServiceError(MyChartError())
                        return
                    }

                    parsedList = parseServerList(result)

                    // remove any servers without an ID
                    parsedList.items.removeIf { server -> server.organizationId.isBlank() }

                    if (validate && !parsedList.hasServers()) {
                        onWebServiceError(MyChartError())
                        return
                    }
                } catch (e: Exception) {
                    onWebServiceError(MyChartError())
                    return
                }

                // Add the demo servers when the application API asks for them
                if (getApplicationAPI()?.isDemoModeEnabled == true) {
                    // Demo servers come from the same body under DemoWebServer elements, are
                    // flagged for review, and are appended after the regular servers. This parse
                    // sits outside the try above.
                    val demoServerList = parseDemoServers(result)
                    demoServerList.items.forEach { it.enableReviewFlag() }
                    parsedList.items.addAll(demoServerList.items)
                }

                onOrgInfoLoaded(parsedList.orgInfoMap)

                // The branded server replaces any entry with the same org ID, ignoring case, and
                // is appended last.
                if (hollowedServer != null) {
                    parsedList.items.removeIf { server ->
                        server.organizationId.equals(
                            hollowedServer.organizationId,
                            ignoreCase = true
                        )
                    }

                    parsedList.items.add(hollowedServer)
                }

                // A SINGLE_INSTANCE app whose API has custom servers turned off keeps only
                // central-authority servers. With no API, nothing is filtered.
                if (MyChartManager.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.SINGLE_INSTANCE)) {
                    val api = getApplicationAPI()
                    if (api != null && !api.isCustomServerEnabled) {
                        // Without a custom server, keep only MyChart Central Authority servers
                        parsedList.items.removeIf { server -> !server.isMyChartCentralAuthority }
                    }
                }

                // A non-validated list replaces the phonebook memo and writes null as the saved
                // url, because the in-memory list no longer matches the stored entries.
                if (validate) {
                    setValidCachedList(parsedList)
                } else {
                    setCachedPhonebook(parsedList)
                    saveCurrentUrl(null)
                }
                // A fresh download is reported as not cached and with cacheCleared false.
                callback.onSuccess(parsedList, false, false)
            }
        })

        // Starts the download. The handlers above run when it completes or fails.
        task.getUrl(url, 30000)
    }

    /**
     * Returns the custom server url when a custom phonebook server is configured, else null
     */
    fun getCustomPhonebookUrl(): String? {
        // Null unless the server type is a custom phonebook; otherwise it is the saved custom
        // server url, which may also be null.
        if (!isCustomPhonebookServer()) return null
        return getCustomServerUrl()
    }

    private fun parseDemoServers(serverListAsString: String): ParsedResultList<WebServer> {
        return XmlUtils.parseObject(
            serverListAsString,
            "DemoWebServer",
            WebServer::class.java
        ) as ParsedResultList<WebServer>
    }

    /**
     * Wraps the callback-based task in a suspension: true once a body arrives, false on a network
     * error or a null body.
     */
    private suspend fun loadServersAsync(url: String): Boolean {
        return suspendCancellableCoroutine { continuation ->
            val task = CustomAsyncTask(object : XmlWritable<Any?> {

                override fun onWebServiceError(info: MyChartError) {
                    continuation.resume(false)
                }

                override fun onWebServiceComplete(result: Any?) {
                    val resultString = result as String?
                    if (resultString == null) {
                        continuation.resume(false)
                        return
                    }

                    try {
                        val parsedList = parseServerList(resultString)
                        // Only the org-info map is used; the parsed server list itself is not
                        // stored.
                        applyAppReviewMode(parsedList.orgInfoMap)
                    } catch (_: Exception) {
                        // A body that fails to parse still counts as arrived.
                    } finally {
                        // Resumes on every path after the null check, including a parse failure,
                        // so the caller is never left suspended there.
                        continuation.resume(true)
                    }
                }
            })
            task.getUrl(url, 30000)
        }
    }

    @JvmStatic
    fun clearValidCache() {
        // Clears only the validated list; the phonebook memo and the repository are untouched.
        cachedServers = null
    }

    @JvmStatic
    fun setCachedPhonebook(cachedServers: ParsedResultList<WebServer>?) {
        this.phonebookCache = cachedServers
    }

    /**
     * Returns the custom server url from the user settings
     */
    fun getCustomServerUrl(): String? {
        return PreferenceStore.getString(MyChartManager.sPrefKeyCustomServerUrl)
    }

    /**
     * Returns the phonebook url from the settings
     */
    fun getPhonebookSetting(): String {
        // An unset preference becomes "", so callers test it with isNotBlank instead of for null.
        return PreferenceStore.getString(MyChartManager.sPrefKeyPhoneBook) ?: ""
    }

    fun isCustomPhonebookServer(): Boolean {
        // Enum constants are singletons, so the identity check works like equality.
        return WebServer.getCustomServerType() === WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK
    }

    /**
     * Rebuilds each webserver element as its own XML string, keyed by its orgId. For example,
     * "<WebServer><OrgId>A</OrgId><Name>X &amp; Y</Name></WebServer>" becomes "A" mapped to that
     * same markup. Tag names keep their source case. Returns null only for null input. A webserver
     * with a missing or empty orgId throws. A repeated orgId replaces the earlier markup but keeps
     * its original position in the map.
     */
    @Throws(Exception::class)
    fun parseOrgInfoXml(raw: String?): Map<String, String>? {
        if (raw == null) {
            return null
        } else {
            // LinkedHashMap keeps entries in document order, and a repeated key keeps its first
            // position.
            val dict = LinkedHashMap<String, String>()

            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(raw))

            // Text and tags outside a webserver element are skipped, because nothing is appended
            // while this flag is false.
            var insideWebserver = false
            var currentOrgID: String? = null

            val returnBuffer = StringBuilder()
            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name: String? = parser.name

                // Begin by checking if we are opening a new webserver
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Opening a webserver clears the buffer, so each entry holds only its own
                        // element.
                        if (name.equals("webserver", ignoreCase = true)) {
                            insideWebserver = true
                            returnBuffer.clear()
                        }

                        if (insideWebserver) {
                            // Only the tag name is written, so any attributes of the source
                            // element are lost.
                            returnBuffer.append("<$name>")
                            if (name.equals("orgId", ignoreCase = true)) {
                                // Reads the orgId value here, so the main loop's next call moves
                                // on to the closing orgId tag and this text never reaches the TEXT
                                // branch unescaped. An empty orgId element lands on the end tag,
                                // where text is null, and the method throws. "<OrgId>A</OrgId>"
                                // becomes "<OrgId>A" here, and the END_TAG branch adds "</OrgId>".
                                parser.next()
                                currentOrgID = parser.text
                                if (currentOrgID == null) {
                                    throw Exception("orgID cannot be null")
                                }
                                returnBuffer.append(currentOrgID)
                            }
                        }
                    }

                    XmlPullParser.TEXT -> {
                        if (insideWebserver) {
                            // The parser gives back decoded text, so ampersands are escaped again:
                            // "X &amp; Y" is read as "X & Y" and written as "X &amp; Y". No other
                            // character is escaped.
                            val text =
                                parser
                                    .text
                                    .replace("&", "&amp;")
                            returnBuffer.append(text)
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        if (insideWebserver) {
                            // Every closing tag inside a webserver is echoed, so the rebuilt
                            // markup has the same nesting as the source.
                            returnBuffer.append("</$name>")

                            if (name.equals("webserver", ignoreCase = true)) {
                                // A webserver without any orgId element reaches this point with a
                                // null id and throws.
                                if (currentOrgID == null) {
                                    throw Exception("orgID cannot be null")
                                }
                                // The id is reset after storing so it cannot carry over to the
                                // next webserver.
                                dict[currentOrgID] = returnBuffer.toString()
                                currentOrgID = null

                                insideWebserver = false
                            }
                        }
                    }
                }

                // Advances past the current event, or past the orgId text already consumed above.
                eventType = parser.next()
            }

            return dict
        }
    }

    /**
     * A callback for receiving the result from [getPhonebook].
     */
    interface GetPhonebookCallback {
        /**
         * Returns the list of servers in the API configuration phone book.
         *
         * @param serverList  The configured servers.
         * @param isCachedResult  True if the serverList is a cached result, or false if the serverList was freshly fetched.
         * @param cacheCleared  True if the phonebook url differs from the one of the cached phonebook, or false otherwise.
         */
        fun onSuccess(
            serverList: ParsedResultList<WebServer>,
            isCachedResult: Boolean,
            cacheCleared: Boolean = false
        )

        /**
         * Returns a [MyChartError] representing an error that occurred while retrieving the
         * server list.
         *
         * @param error The error data.
         */
        fun onError(error: MyChartError)
    }
}
