package com.brivitra.patientengagement.core.deeplink

import com.brivitra.patientengagement.core.model.IOrganizationInfo
import java.io.Serializable

/**
 * Deep Link interface
 */
interface IDeepLink: Serializable {
    /**
     * Star-projected, so readers get elements as Any? and must check types themselves.
     */
    var tags: Set<*>
    var parameters: Map<*, *>
    val url: String
    fun setOrganizationInfo(orgInfo: IOrganizationInfo)
    fun withUrl(url: String): IDeepLink
}
