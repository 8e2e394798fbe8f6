package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.deeplink.DeepLinkContext
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.extensions.appendQueryParamWithEncoding
import com.brivitra.patientengagement.core.model.IOrganizationInfo
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.WebUtil

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.WPAPIDeepLinkOption
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.utilities.StringUtil
import epic.mychart.android.library.webapp.Parameter

import java.io.Serializable
import java.util.EnumMap
import java.util.Locale
import java.util.TreeMap

class DeepLink: IDeepLink, IWPDeepLink, Serializable {
    override var url = ""
    private var params: MutableMap<DeepLinkParam, Any> = EnumMap<DeepLinkParam, Any>(DeepLinkParam::class.java)
    private var options: MutableSet<DeepLinkOption> = hashSetOf()

    constructor()
    constructor(url: String?) {
        this.url = url?.trim() ?: ""
    }
    constructor(deepLink: IDeepLink) {
        this.url = deepLink.url.trim()
        this.params = deepLink.parameters
        this.options = deepLink.tags
    }
    constructor(url: String, params: MutableMap<DeepLinkParam, Any>, options: MutableSet<DeepLinkOption>) {
        this.url = url
        this.params = params
        this.options = options
    }

    override var parameters: MutableMap<DeepLinkParam, Any>
        get() = this.params
        set(value) { this.params = value }

    override var tags: MutableSet<DeepLinkOption>
        get() = this.options
        set(value) { this.options = value }

    override fun getDeepLinkParams(): MutableMap<DeepLinkParam, Any> = parameters

    override fun getDeepLinkOptions(): MutableSet<DeepLinkOption> = tags

    /**
     * Parameter information for the deep link.
     */
    private val cachedParams by lazy { this.buildParams() }

    /**
     * The feature portion of the deep link.
     */
    val feature by lazy { this.parseFeature() }

    /**
     * Read once when each instance is created.
     */
    private val universalLinkDomains = MyChartManager.getUniversalLinkDomains()

    companion object DeepLinkFactory {
        // region IWPDeepLink factories

        /**
         * Returns null if [deepLink] is null. Otherwise, calls into [createFromWPLink].
         */
        @JvmStatic
        fun createOrNullFromWP(deepLink: IWPDeepLink?): DeepLink? {
            if (deepLink == null) return null
            return createFromWPLink(deepLink)
        }

        fun createFromWPLink(deepLink: IWPDeepLink): DeepLink {
            // An IDeepLink keeps its parameters through the copy constructor. Any other link gets
            // empty parameters and an untrimmed URL. valueOf throws IllegalArgumentException for
            // an option with no DeepLinkOption of the same name.
            val internalLink = (deepLink as? IDeepLink)
            if (internalLink != null) return DeepLink(internalLink)
            val options: MutableSet<DeepLinkOption> = hashSetOf()
            deepLink.getOptions().forEach { option ->
                options.add(DeepLinkOption.valueOf(option.name))
            }
            return DeepLink(deepLink.url, EnumMap(DeepLinkParam::class.java), options)
        }

        // endregion

        // Creates a DeepLink with the given parameters, or default parameters if null is passed
        fun create(
            url: String?,
            params: Map<DeepLinkParam, Any>?,
            options: Set<DeepLinkOption>?
        ): DeepLink {
            // Unlike the four-argument constructor, this trims the URL, copies the given collections and fills null ones
            // with empty ones.
            return DeepLink(
                url?.trim() ?: "",
                params?.toMutableMap() ?: EnumMap(DeepLinkParam::class.java),
                options?.toMutableSet() ?: hashSetOf()
            )
        }

        /**
         * Returns null if [deepLink] is null. Otherwise, calls into [createWithDependencies].
         */
        @JvmStatic
        fun createOrNull(deepLink: IDeepLink?): DeepLink? {
            if (deepLink == null) return null
            return createWithDependencies(deepLink)
        }

        fun createWithDependencies(deepLink: IDeepLink) = DeepLink(deepLink)
    }

    /**
     * Returns the orgId in the deep link, if found
     */
    fun getOrgId(): String? {
        // A typed parameter wins over the query value. The fallback comes from the lazy parameter
        // cache, built once on first use and empty for an invalid URL, so later URL or parameter
        // changes are not seen.
        var orgId = parameters[DeepLinkParam.OrgId] as? String
        if (orgId == null) {
            orgId = cachedParams["orgid"]
        }
        return orgId
    }

    /**
     * Returns the websiteName from the push notification, if found
     */
    fun getWebsiteName(): String? {
        // A website name is available only when the context is a push notification.
        return (getContext() as? DeepLinkContext.PushNotification)?.websiteName
    }

    /**
     * Returns the wprId in the deep link, if found
     */
    fun getWprId(): String? {
        var wprId = parameters[DeepLinkParam.WprId] as? String
        if (wprId == null) {
            wprId = cachedParams["wprid"]
        }
        return wprId
    }

    /**
     * Returns the eAccountId in the deep link, if found
     */
    fun getEncryptedAccountId(): String? {
        var eAccountId = parameters[DeepLinkParam.EncryptedAccountId] as? String
        if (eAccountId == null) {
            eAccountId = cachedParams["eAccountId"]
        }
        return eAccountId
    }

    /**
     * Returns true if the deep link has a filePath parameter
     */
    fun hasFilePath(): Boolean {
        // A whitespace-only file path counts as absent.
        return StringUtils.isNullOrWhiteSpace(cachedParams["filePath"]).not()
    }

    /**
     * Sets the RemoteOrg parameters in the deep link to the given organization info, as long as
     * it isn't null, has an organization ID and is external.
     */
    override fun setOrganizationInfo(info: IOrganizationInfo?) {
        // Only an external organization with a non-empty ID is recorded. A missing name or logo
        // becomes an empty string.
        if (info != null && StringUtil.isNullOrEmpty(info.organizationID).not() && info.isExternal) {
            parameters[DeepLinkParam.RemoteOrgId] = info.organizationID
            parameters[DeepLinkParam.RemoteOrgName] = info.organizationName ?: ""
            parameters[DeepLinkParam.RemoteOrgImageUrl] = info.logoUrl ?: ""
        }
    }

    /**
     * Appends the given key-value pair to the URL of this DeepLink and returns it.
     */
    fun withIntegerParam(key: String?, value: Int?) = withParam(key, value?.toString(), true)

    /**
     * Appends the given key-value pair to the URL of this DeepLink and returns it.
     */
    fun withStringParam(key: String?, value: String?) = withParam(key, value, true)

    /**
     * Appends the given key-value pair to the URL of this DeepLink and returns it. Blank keys or values are
     * ignored. [keyContainsOnlyAlphanumsAndHyphens] is passed on to the query parameter encoding.
     */
    fun withParam(key: String?, value: String?, keyContainsOnlyAlphanumsAndHyphens: Boolean): DeepLink {
        // Null or blank keys and values leave the URL unchanged. This link is changed in place and
        // returned for chaining, but an already computed feature or parameter cache is not
        // refreshed.
        key?.ifBlank { null }?.let { validKey ->
            value?.ifBlank { null }?.let { validVal ->
                url = url.appendQueryParamWithEncoding(validKey, validVal, keyContainsOnlyAlphanumsAndHyphens)
            }
        }
        return this
    }

    /**
     * Returns whether the deep link has the ExternalDeepLink option and references an external deep link
     * feature (EXTERNAL_PAYMENT_WINDOW, UPLOAD_ATTACHMENT, OPEN_URL).
     */
    fun isExternalDeepLink(): Boolean {
        // The router is consulted only for links carrying the ExternalDeepLink option.
        return if (!tags.contains(DeepLinkOption.ExternalDeepLink)) {
            false
        } else {
            when (DeepLinkRouter.resolveFeature(this)) {
                BaseFeatureType.EXTERNAL_PAYMENT_WINDOW,
                BaseFeatureType.UPLOAD_ATTACHMENT,
                BaseFeatureType.OPEN_URL -> true
                else -> false
            }
        }
    }

    /**
     * Returns whether the deep link URL matches [rhs]. Use ignoreSchemes to ignore the scheme
     * when comparing the urls.
     */
    fun matchesUrl(rhs: String?, ignoreSchemes: Boolean): Boolean {
        return StringUtils.schemeInsensitiveCompare(url, rhs, ignoreSchemes)
    }
    /**
     * Returns whether the deep link has the FromFeatureAndCodeModule option and opens
     * an OPEN_URL or EXTERNAL_PAYMENT_WINDOW feature.
     */
    fun isFromFeatureModule(): Boolean {
        if (!tags.contains(DeepLinkOption.FromFeatureAndCodeModule)) {
            return false
        }
        return when (DeepLinkRouter.resolveFeature(this)) {
            BaseFeatureType.EXTERNAL_PAYMENT_WINDOW,
            BaseFeatureType.OPEN_URL -> true
            else -> false
        }
    }
    fun withoutScheme(): DeepLink {
        val schemeCutoff = url.indexOf("://")
        if (schemeCutoff == -1) {
            return DeepLink(this.url, this.parameters, this.tags)
        }

        val urlWithoutProtocol = url.substring(schemeCutoff + 3)
        val copy = DeepLink(this.url, this.parameters, this.tags)
        copy.url = urlWithoutProtocol
        return copy
    }

    /**
     * The query parameters of the URL, in the order they appear, with those the router adds for the feature
     * (DeepLinkRouter.parametersOf: submode, ecsn, startVideoVisit, the health summary's tab).
     */
    fun getQueryParameters(): ArrayList<Parameter> = DeepLinkRouter.parametersOf(this)

    /**
     * Returns what feature and/or module the deep link references.
     */
    fun getFeatureType(): BaseFeatureType {
        return DeepLinkRouter.resolveFeature(this)
    }

    /**
     * Returns whether the deep link URL belongs to one of the universal link domains.
     */
    fun isUniversalLink(): Boolean {
        if (universalLinkDomains.isEmpty()) {
            return false
        }
        for (domain in universalLinkDomains) {
            if (WebUtil.isAllowedHost(this.url, listOf(domain))) {
                return true
            }
        }
        return false
    }

    /**
     * Returns whether the URL is a usable deep link. Push notification links need a notification ID; without a
     * URL they are only valid when the data will be retrieved from the server. Other links need a non-http
     * scheme and a feature.
     */
    fun isValidUrl(): Boolean {
        (parameters[DeepLinkParam.Context] as? DeepLinkContext)?.let {
            // A push notification link needs a notification ID. With an empty URL it is valid only
            // when its data can be loaded from the server.
            if (it is DeepLinkContext.PushNotification) {
                if (StringUtil.isNullOrEmpty(it.id)) {
                    return false
                }
                if (StringUtil.isNullOrEmpty(url)) {
                    // Allow an empty URL if the data will be retrieved from the server
                    return this.tags.contains(DeepLinkOption.RetrieveExtraDataFromServer) && this.parameters[DeepLinkParam.DataLoader] is IDeepLinkLoader
                }
            }
        }

        // If the url contains an "&" character before the first "?" character, then it is not a valid URL
        val firstAmpersCharLoc = url.indexOfFirst { it == '&' }
        if (firstAmpersCharLoc > -1 && url.indexOfFirst { it == '?' } !in 0..firstAmpersCharLoc) {
            return false
        }
        // A scheme is required, web schemes are rejected, and the path must give a non-empty
        // feature.
        return url.contains("://") && !url.startsWith("http://") && !url.startsWith("https://") && !StringUtil.isNullOrEmpty(feature)
    }

    fun buildParams(): MutableMap<String, String?> {
        // Keys ignore case, so a later query parameter whose name differs only in case replaces
        // the earlier entry.
        val params = TreeMap<String, String?>(String.CASE_INSENSITIVE_ORDER)
        if (!this.isValidUrl()) {
            return params
        }
        // Query values go in first so that the RemoteOrg entries from the typed parameters,
        // applied after this loop, override them.
        for (param in getQueryParameters()) {
            // These two keys are stored in one fixed spelling whatever case the URL used. '+' in
            // the organization name is read as a space.
            if ("h2g_org_id".equals(param.name, ignoreCase = true)) {
                params["h2g_org_id"] = param.value
            } else if ("remoteOrgName".equals(param.name, ignoreCase = true)) {
                val orgName = param.value
                params["remoteOrgName"] = orgName.replace("+", " ")
            } else {
                params[param.name] = param.value
            }
        }
        (parameters[DeepLinkParam.RemoteOrgId] as? String)?.let { remoteOrgId ->
            params["h2g_org_id"] = remoteOrgId
        }
        (parameters[DeepLinkParam.RemoteOrgName] as? String)?.let { remoteOrgName ->
            params["remoteOrgName"] = remoteOrgName
        }
        (parameters[DeepLinkParam.RemoteOrgImageUrl] as? String)?.let { remoteOrgImageUrl ->
            params["remoteOrgLogoUrl"] = remoteOrgImageUrl
        }
        if (StringUtil.toLowerCase(feature).startsWith("url") && StringUtil.toLowerCase(url).contains("url=")) {
            params["url"] = url.substring(url.indexOf("url=", ignoreCase = true) + 4)
        }
        return params
    }

    // Lower-cased path of the URL without scheme, query and bracketed parameters
    private fun parseFeature(): String {
        val cleanUrl = withoutScheme().url.lowercase(Locale.US)
                .split("\\?".toRegex())[0]
        val rawFeature = cleanUrl.split("\\[".toRegex())[0]
        return if (rawFeature.startsWith(DeepLinkFeatureIdentifier.ORG_SELECT.featureString + "/")) {
            DeepLinkFeatureIdentifier.ORG_SELECT.featureString
        } else {
            val paramsLoc = rawFeature.indexOf('[')
            val trimmed = if (paramsLoc != -1) rawFeature.substring(0, paramsLoc) else rawFeature
            trimmed.trim('/', ' ')
        }
    }

    fun toParameterList(): ArrayList<Parameter> {
        val parameterList = ArrayList<Parameter>()
        // buildParams runs again on every call here, apart from the lazy cache.
        if (isValidUrl()) {
            buildParams().forEach { parameter ->
                parameterList.add(Parameter(parameter.key, parameter.value))
            }
        }
        return parameterList
    }

    /**
     * Returns the context associated with this Deep Link in a cast type.
     */
    fun getContext(): DeepLinkContext? = parameters[DeepLinkParam.Context] as? DeepLinkContext

    /**
     * Returns a new deep link with the given URL and the parameters and options of this one.
     */
    override fun withUrl(url: String): IDeepLink {
        // The new link shares this one's parameter map and option set.
        return DeepLink(url, parameters, tags)
    }

    // Overrides for hashCode and equals to compare deep link objects
    override fun hashCode(): Int {
        // Built from the same three fields equals compares, so equal links hash alike. The lazy
        // feature and parameter cache take no part.
        var result = url.hashCode()
        result = 31 * result + parameters.hashCode()
        result = 31 * result + options.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeepLink(url=$url, params=$parameters, options=$options)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeepLink) return false
        if (url != other.url) return false
        if (params != other.params) return false
        if (options != other.options) return false
        return true
    }

    // region IWPDeepLink

    /**
     * Returns the API activity identifier for the current deep link.
     *
     * @return The activity identifier for the current deep link.
     */
    override fun getApiActivity(): WPAPIActivityIdentifier? {
        return DeepLinkRouter.toApiActivity(this)
    }

    /**
     * Returns the API deep link options that correspond to the options of this deep link.
     *
     * @return The API deep link options.
     */
    override fun getOptions(): Set<WPAPIDeepLinkOption> {
        // SwitchPersonContext is the only option exposed through the API. All other options are
        // dropped.
        return hashSetOf<WPAPIDeepLinkOption>().apply {
            tags.forEach { option ->
                if (option == DeepLinkOption.SwitchPersonContext) {
                    add(WPAPIDeepLinkOption.SwitchPersonContext)
                }
            }
        }
    }

    /**
     * Returns the person specified in the deep link, or null if no person is specified.
     *
     * @return The person specified in the deep link, or null if no person is specified.
     */
    override fun getPerson(): IWPPerson? {
        // Null when the link names no person, no user is signed in, or no person in the user's
        // list has this ID and implements IWPPerson.
        val wprId = this.getWprId() ?: return null

        val user: UserContext? = WPUser.getUserContext()
        val person = user?.personList?.firstOrNull { it.identifier == wprId } as? IWPPerson

        return person
    }

    // endregion
}
