/*
 * Resolves a deep link to a nullable result, and loads a deep link, reporting the outcome through
 * a Boolean callback.
 */
package com.brivitra.patientengagement.core.deeplink

import java.io.Serializable

interface IDeepLinkLoader : Serializable {
    fun resolveDeepLink(deepLink: IDeepLink): IDeepLink?
    fun loadDeepLink(deepLink: IDeepLink, callBack: (Boolean) -> Unit)
}
