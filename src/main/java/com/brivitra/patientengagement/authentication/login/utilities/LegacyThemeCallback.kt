package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Receives an organization's theme from its server (the legacy branding files): applies it to the
 * organization, keeps it in the cache and tells [listener]. Without a theme the organization keeps
 * its current one.
 */
internal class LegacyThemeCallback(
    private val context: Context,
    private val orgLogin: OrganizationLogin,
    private val language: String,
    private val listener: IOrganizationUpdateListener,
) : IAuthenticationComponentHostingApplication.IThemeListener {

    override fun onThemeLoaded(theme: IPETheme?) {
        if (theme != null) {
            orgLogin.applyTheme(context, theme)
            OrganizationLoginCacheUtil.storeLoginThemeIntoCache(context, orgLogin, language, theme)
        }
        orgLogin.setHasBrandingData(true)
        listener.onOrgUpdated(orgLogin)
    }

    override fun onThemeFailed() {
        orgLogin.setHasBrandingData(true)
        listener.onOrgUpdated(orgLogin)
    }
}
