package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.models.SupportedPreloginFeatures
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings

class OrganizationLoginLoader {
    companion object {
        private fun loadLegacyThemeData(context: Context, orgLogin: OrganizationLogin, language: String, orgUpdateListener: IOrganizationUpdateListener) {
            if (!orgLogin.phonebookEntry.getWebsiteBrandingUrl().isNullOrBlank()) {
                // The callback is handed to the host app, which may be absent; then nothing
                // further happens and the listener is not called from here.
                IAuthenticationComponentHostingApplication.getInstance()?.loadLegacyThemeForServer(orgLogin.phonebookEntry, true, language, LegacyThemeCallback(context, orgLogin, language, orgUpdateListener))
            } else {
                // With no website there is no theme to fetch. Caching a null theme, marking
                // branding as loaded and notifying keep the listener from waiting on data that
                // cannot arrive.
                OrganizationLoginCacheUtil.storeLoginThemeIntoCache(context, orgLogin, language, null)
                orgLogin.setHasBrandingData(true)
                orgUpdateListener.onOrgUpdated(orgLogin)
            }
        }

        /*
        If the org has mychart-pass-through preloading, and it's the last active org, then trigger the pre-warming of the initial page
         */
        private fun preloadInitialSiteDataIfNeeded(context: Context, orgLogin: OrganizationLogin, themeSettings: List<ThemeSettings>?) {
            val preloginFeatures = orgLogin.preloginFeatures

            if (preloginFeatures != null
                && preloginFeatures.isPreloginFeatureAvailable(SupportedPreloginFeatures.MYCHART_EPIC_PRELOGIN_MOBILE_PASSTHROUGH)
                && orgLogin.orgId == LoginHelper.getLastLoginOrg(context)
            ) {

                var websiteAttachUrl: String? = null

                val defaultThemeSettings = themeSettings?.find { it.name.equals("default", true) }
                // This block runs even when there is no "default" entry, since `let` follows a
                // plain dot, so `it` can be null; the blank check covers that case.
                defaultThemeSettings?.getAssetBaseUrl().let {
                    if (!it.isNullOrBlank()) {
                        websiteAttachUrl = it
                    }
                }

                // The default theme's asset base URL wins; the phonebook website URL is only the
                // fallback.
                if (websiteAttachUrl.isNullOrBlank() && !orgLogin.phonebookEntry.getWebsiteBrandingUrl().isNullOrBlank()) {
                    websiteAttachUrl = orgLogin.phonebookEntry.getWebsiteBrandingUrl()
                }

                if (!websiteAttachUrl.isNullOrBlank()) {
                    // `websiteAttachUrl` is a local var reassigned inside a lambda, so Kotlin will
                    // not smart-cast it; the blank check just above guarantees it is non-null.
                    WebSessionManager.notifyWebsiteOpened(context, websiteAttachUrl!!)
                }
            }
        }

        /**
         * This method will check to see if the information for the specified phonebook entry exists already from the cache, and return that.  This will also kick off, if necessary, the loading of this organization's branding data.
         *
         * @param context The context this is called within
         * @param phonebook The phonebook entry that we want the login info for
         * @param language The language to use
         * @param listener The organization update callback listener
         *
         * @return the OrganizationLogin object
         */
        fun getOrganizationLoginInstance(context: Context, phonebook: IPEPhonebookEntry, language: String, listener: IOrganizationUpdateListener): OrganizationLogin {
            val orgLogin = OrganizationLogin(phonebook, false)

            // See if config is in cache for the language
            val loginConfigurationFile = OrganizationLoginCacheUtil.getLoginConfigFromCache(context, orgLogin, language)

            // If we have a cached config, apply it
            if (loginConfigurationFile == null) {
                // The XML config is used only when there is no per-language cached config.
                OrganizationLoginCacheUtil.getLoginConfigXMLFromCache(context, orgLogin)?.let {
                    orgLogin.applyConfig(it, language)
                }
            } else {
                orgLogin.applyConfig(context, loginConfigurationFile, language)
            }

            // We want to apply theme data if it's included in the config, so check if the config didn't already contain these
            if (loginConfigurationFile == null || !loginConfigurationFile.hasThemeData()) {
                OrganizationLoginCacheUtil.getLoginThemeFromCache(context, orgLogin, language)?.let {
                    orgLogin.applyTheme(context, it)
                }
            }

            // The cached state is returned at once; fresher data arrives later through the
            // listener.
            orgLogin.loadRemoteResources(context, language, listener)
            return orgLogin
        }

        fun loadOrgData(context: Context, org: OrganizationLogin, language: String, listener: IOrganizationUpdateListener) {
            // Load config that contains branding data from a URL
            if (org.phonebookEntry.hasPreloginBuild()) {

                URLConfigurationWebServiceAPI.loadConfigFileFromIC(org.phonebookEntry.getUrl(),
                    org.phonebookEntry.getWebsiteName(), { getLoginInformationResponse ->
                    OrganizationLoginCacheUtil.storeLoginConfigIntoCache(context, org, language, getLoginInformationResponse)
                    org.applyConfig(context, getLoginInformationResponse!!, language)
                    org.setHasConfigData(true)

                    // Without theme data in the response, the legacy theme is fetched. In that
                    // case the listener can fire twice: once from this call and once below.
                    if (!getLoginInformationResponse.hasThemeData()) {
                        loadLegacyThemeData(context, org, language, listener)
                    } else {
                        org.setHasBrandingData(true)
                    }

                    preloadInitialSiteDataIfNeeded(context, org, getLoginInformationResponse.themeSettings)

                    listener.onOrgUpdated(org)
                }, {
                    // On failure the config is left as it is and hasConfigData stays unset; only
                    // the legacy theme is attempted.
                    loadLegacyThemeData(context, org, language, listener)
                })
            } else {
                // Load config from a URL
                if (!org.phonebookEntry.getLoginConfigUrl().isNullOrBlank()) {
                    URLConfigurationWebServiceAPI.loadConfigFile(
                        org.phonebookEntry.getLoginConfigUrl() ?: "",
                        OrganizationConfigCallback(context, org, language, listener)
                    )
                } else {
                    // Storing nulls in both caches means getOrganizationLoginInstance will not
                    // reapply an older cached config for this org.
                    org.clearConfig()
                    OrganizationLoginCacheUtil.storeLoginConfigIntoCache(context, org, language, null)
                    OrganizationLoginCacheUtil.storeLoginConfigXMLIntoCache(context, org, null)
                    org.setHasConfigData(true)
                    listener.onOrgUpdated(org)
                }

                // In both non-IC branches the legacy theme is loaded whether or not a config URL
                // exists.
                loadLegacyThemeData(context, org, language, listener)
            }
        }
    }
}
