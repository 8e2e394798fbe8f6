/*
 * Stores each organization's login data as strings in one private SharedPreferences file and turns
 * them back into objects. The JSON configuration goes through Gson. The XML file is parsed again
 * the way the web response was. Themes are turned into strings and back by the hosting
 * application. Storing null removes the entry, and a stored value that no longer parses reads back
 * as null.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.util.Xml

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPETheme
import com.google.gson.Gson

import java.io.StringReader

/**
 * Keeps each organization's login page data on the device, so that the login card can be drawn
 * before the organization answers: the login configuration (JSON, or the XML file) and the theme,
 * per organization and language.
 */
object OrganizationLoginCacheUtil {
    private const val PREFERENCES = "OrganizationLoginCache"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Joins the kind, the org id and the language with '#', skipping nulls, e.g. config#123#en, or
     * configxml#123 for the XML file, which has no language; a null org id drops out too, so such
     * organizations share one key.
     */
    private fun key(kind: String, org: OrganizationLogin, language: String?) =
        listOfNotNull(kind, org.orgId, language).joinToString("#")

    private fun store(context: Context, key: String, value: String?) {
        // Removing on null keeps a stale entry from surviving a load that returned nothing; apply
        // writes in the background.
        prefs(context).edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }

    @JvmStatic
    fun storeLoginConfigIntoCache(context: Context, org: OrganizationLogin, language: String, config: GetLoginInformationResponse?) =
        store(context, key("config", org, language), config?.let { Gson().toJson(it) })

    @JvmStatic
    fun getLoginConfigFromCache(context: Context, org: OrganizationLogin, language: String): GetLoginInformationResponse? =
        prefs(context).getString(key("config", org, language), null)?.let {
            // A cached string whose JSON no longer fits the response type yields null instead of
            // throwing.
            runCatching { Gson().fromJson(it, GetLoginInformationResponse::class.java) }.getOrNull()
        }

    @JvmStatic
    fun storeLoginConfigXMLIntoCache(context: Context, org: OrganizationLogin, config: LoginConfigurationFile?) =
        store(context, key("configxml", org, null), config?.cacheString)

    @JvmStatic
    fun getLoginConfigXMLFromCache(context: Context, org: OrganizationLogin): LoginConfigurationFile? {
        val xml = prefs(context).getString(key("configxml", org, null), null) ?: return null
        return runCatching {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            parser.nextTag()
            LoginConfigurationFile().also {
                it.parseXML(parser)
                // cacheString is set again so that a configuration read from the cache can be
                // stored back unchanged.
                it.cacheString = xml
            }
        }.getOrNull()
    }

    @JvmStatic
    fun storeLoginThemeIntoCache(context: Context, org: OrganizationLogin, language: String, theme: IPETheme?) {
        // Without a hosting application the theme can't be turned into a string, so nothing is
        // written, not even a removal.
        val host = IAuthenticationComponentHostingApplication.getInstance() ?: return
        store(context, key("theme", org, language), theme?.let { host.getLegacyCacheStringForTheme(it) })
    }

    @JvmStatic
    fun getLoginThemeFromCache(context: Context, org: OrganizationLogin, language: String): IPETheme? {
        val themeString = prefs(context).getString(key("theme", org, language), null) ?: return null
        // Returns null when there is no hosting application, even if a string is cached.
        return IAuthenticationComponentHostingApplication.getInstance()?.convertLegacyCacheStringToTheme(themeString)
    }
}
