/*
 * Declares the deep link operations other components call. A link comes in as a string or a Uri
 * and is parsed into an IDeepLink, or it is built from a DeepLinkFeatureIdentifier and string
 * parameters. It is then opened directly or into a fragment container. A separate access check
 * runs against a person and returns a ComponentAccessResult. A pending link is held between
 * pendDeepLink and getPendingDeepLink, and clearDeepLinks is the declared way to drop it.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.session.IPEPerson

/**
 * The component API that parses, checks and opens deep links.
 */
interface IDeepLinkComponentAPI : IComponentAPI {
    /**
     * The deep link waiting to be opened, if any.
     */
    fun getPendingDeepLink(): IDeepLink?

    /**
     * Stores the deep link [path] to be opened once login completes.
     */
    fun pendDeepLink(context: Context, path: String)

    /**
     * Unlike handleDeepLinkWithParams, this takes a mutable parameter map and a mutable set of
     * options. Both accept a null url and report their outcome as a Boolean.
     */
    fun handleDeepLink(context: Context, url: String?, parameters: MutableMap<DeepLinkParam, String>, tags: MutableSet<DeepLinkOption>): Boolean

    fun handleDeepLinkWithParams(context: Context, url: String?, parameters: Map<DeepLinkParam, String>): Boolean

    fun parseDeepLink(deepLinkString: String): IDeepLink

    fun parseUri(uri: Uri): IDeepLink

    fun createDeepLink(feature: DeepLinkFeatureIdentifier, parameters: Map<String, String>?): IDeepLink

    fun createDeepLinkWithFlag(feature: DeepLinkFeatureIdentifier, parameters: Map<String, String>?, skipUnAuth: Boolean): IDeepLink

    fun createDeepLinkIntent(deepLink: String, context: Context): Intent

    fun checkDeepLinkAccess(deepLink: String, coreUser: IPEPerson): ComponentAccessResult

    fun openDeepLinkUrl(context: Context, deepLinkString: String?): Boolean

    fun openDeepLink(context: Context, deepLink: IDeepLink?): Boolean

    fun openDeepLinkInFragment(context: Context, deepLink: IDeepLink?, containerId: Int?, fragment: Fragment?): Boolean

    fun clearDeepLinks()
}
