package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

/**
 * Receives an organization's XML login configuration file: applies it, keeps it in the cache and
 * tells [listener]. When the file can't be loaded, the cached configuration stays.
 */
internal class OrganizationConfigCallback(
    private val context: Context,
    private val org: OrganizationLogin,
    private val language: String,
    private val listener: IOrganizationUpdateListener,
) : URLConfigurationWebServiceAPI.ILoadingListener {

    override fun onSuccess(response: LoginConfigurationFile?) {
        if (response != null) {
            org.applyConfig(response, language)
            OrganizationLoginCacheUtil.storeLoginConfigXMLIntoCache(context, org, response)
        }
        org.setHasConfigData(true)
        listener.onOrgUpdated(org)
    }

    override fun onFailure() {
        org.setHasConfigData(true)
        listener.onOrgUpdated(org)
    }
}
