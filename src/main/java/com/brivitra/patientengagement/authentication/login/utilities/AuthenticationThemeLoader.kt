package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.LocaleUtil

/**
 * Loads the theme of an organization that is not listed in the phonebook from its server: its login
 * information (getLoginInformation) carries the theme settings, which are built into a theme.
 */
object AuthenticationThemeLoader {
    /** Gives [callback] the organization's theme, or null when it has none or can't be reached. */
    @JvmStatic
    fun loadThemeFromInterconnect(orgToLoadTheme: IPEPhonebookEntry, callback: (IPETheme?) -> Unit) {
        URLConfigurationWebServiceAPI.loadConfigFileFromIC(orgToLoadTheme.getUrl(), orgToLoadTheme.getWebsiteName(), { response ->
            val themeSettings = response?.themeSettings
            val theme = if (themeSettings.isNullOrEmpty()) null else getMyChartRefAPI()?.getMyChartTheme(
                LocaleUtil.getCurrentLocale().identifier, themeSettings, "default", orgToLoadTheme.getOrganizationId(), orgToLoadTheme
            )
            callback(theme)
        }, { callback(null) })
    }
}
