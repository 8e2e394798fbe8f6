/*
 * Sets up the messaging web screen for a MessagingMode and an external flag. Both values are
 * written into the args Bundle at construction and restored in setArgs. Before the parent handles
 * each HTTP request, the deep link's URL is rebuilt with any remoteOrgId query key renamed to
 * h2g_org_id, then parsed again through the deep link component.
 */
package com.brivitra.patientengagement.messaging

import android.net.Uri
import android.os.Bundle
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

/**
 * Can be used to launch the Outpatient Conversation WebView experience. OutpatientConversationDetailsWebFragmentManager
 * may be used to specifically launch a particular conversation.
 */
open class OutpatientConversationWebViewFragmentManager @JvmOverloads constructor(
    messagingMode: MessagingMode? = null,
    private var isExternal: Boolean = false
) : MyChartWebViewFragmentManager() {

    companion object {
        private const val messagingModeKey = "KEY_MESSAGING_MODE"
        private const val externalKey = "KEY_IS_EXTERNAL"
    }

    private var messagingMode: MessagingMode? = messagingMode

    /**
     * Writes the constructor values into the Bundle so that a later setArgs with that Bundle
     * restores the same state.
     */
    init {
        getArgs().putParcelable(messagingModeKey, messagingMode)
        getArgs().putBoolean(externalKey, isExternal)
    }

    /**
     * An external launch returns false; otherwise true.
     */
    override fun launchesH2GContextLocally(): Boolean = !isExternal

    override fun supportsH2GLaunchContext(): Boolean = true

    /**
     * Returns a copy of the uri in which the query key matching keyToReplace (case-insensitively) is renamed to newKey.
     */
    private fun replaceQueryParameter(url: Uri, keyToReplace: String, newKey: String): Uri {
        val builder = url.buildUpon()
        // The query is rebuilt from scratch; each distinct key is re-added with all of its
        // values, so a repeated key keeps every value.
        builder.clearQuery()
        val params = url.queryParameterNames
        for (param in params) {
            val values = url.getQueryParameters(param)
            // The key match ignores case, so ?RemoteOrgId=5&x=1 becomes ?h2g_org_id=5&x=1. If the
            // URL already had h2g_org_id, the values of both keys end up under that one name.
            val key = if (param.lowercase() == keyToReplace.lowercase()) newKey else param
            for (value in values) {
                builder.appendQueryParameter(key, value)
            }
        }
        return builder.build()
    }

    private fun rewriteDeepLink(deepLink: IDeepLink): IDeepLink {
        // When no deep link component is registered, the link passes through unchanged.
        val deepLinkComponent = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.DeepLinkManager,
            IDeepLinkComponentAPI::class.java
        ) ?: return deepLink

        val uri = Uri.parse(deepLink.url) ?: return deepLink
        val rewritten = replaceQueryParameter(uri, "remoteOrgId", "h2g_org_id")

        // The returned link is whatever the component parses from the rewritten uri, not a copy of
        // the original with one field changed.
        return deepLinkComponent.parseUri(rewritten)
    }

    override fun setArgs(args: Bundle?) {
        super.setArgs(args)
        if (args != null) {
            // A Bundle without a mode keeps the current messagingMode.
            args.getBundleValueCompat(messagingModeKey, MessagingMode::class.java)?.let { messagingMode = it }
        }
        if (args != null) {
            // getBoolean gives false for a missing key, so a Bundle without the flag resets
            // isExternal to false, unlike messagingMode above.
            isExternal = args.getBoolean(externalKey)
        }
    }

    override fun onEpicHttpRequest(
        fragment: MyChartWebViewFragment,
        deepLink: IDeepLink,
        forOrganization: PEOrganizationInfo?
    ) {
        // Every request goes through rewriteDeepLink first, so the parent only sees the renamed
        // query key.
        super.onEpicHttpRequest(fragment, rewriteDeepLink(deepLink), forOrganization)
    }

}
