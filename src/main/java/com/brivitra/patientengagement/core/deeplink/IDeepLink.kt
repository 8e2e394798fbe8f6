package com.brivitra.patientengagement.core.deeplink

import com.brivitra.patientengagement.core.model.IOrganizationInfo
import java.io.Serializable

/**
 * Deep Link interface
 */
interface IDeepLink: Serializable {
    /**
     * Parameter values are typed Any, so readers must check their types themselves.
     */
    var tags: MutableSet<DeepLinkOption>
    var parameters: MutableMap<DeepLinkParam, Any>
    val url: String
    fun getDeepLinkParams(): MutableMap<DeepLinkParam, Any>
    fun getDeepLinkOptions(): MutableSet<DeepLinkOption>
    fun setOrganizationInfo(orgInfo: IOrganizationInfo?)
    fun withUrl(url: String): IDeepLink
}
