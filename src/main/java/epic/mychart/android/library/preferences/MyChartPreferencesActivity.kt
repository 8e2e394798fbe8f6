/*
 * Hosts the debug settings screen as a Compose layout: a Scaffold with a compact top bar showing
 * the activity title and a body that renders preference sections. Which sections appear depends on
 * whether the application component reports a debug build. The locale override is applied during
 * creation only when no user is signed in, before the content is set.
 */
package epic.mychart.android.library.preferences

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.compose.bar.CompactCoreTopBar
import com.brivitra.patientengagement.core.compose.button.ProvidePETheme
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus

internal class MyChartPreferencesActivity : CoreActivity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply the locale override immediately when no user is logged in
        if(WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            // Applies the current locale override to this activity before its content is built;
            // when a user is authenticated the locale is left as it is.
            LocaleUtil.applyLocaleChange(this)
        }

        setContent {
            Scaffold(
                modifier = with(SystemBarsUtils) {
                    // Top, bottom and left edge-to-edge padding are all turned off for the
                    // scaffold itself; the inner view adds its own padding.
                    Modifier.addEdgeToEdgePadding(applyTop = false, applyBottom = false, applyLeft = false)
                },
                topBar = {
                    CompactCoreTopBar(
                        title = title.toString(),
                        actions = {},
                        theme = PreferenceTheme.getTheme()
                    )
                },
                content = { paddingValues ->
                    ProvidePETheme(PEThemeProvider.getTheme()) {
                        // The preference theme is used when present, otherwise the app's PE theme;
                        // the view gets edge-to-edge padding except at the bottom, plus the
                        // scaffold's padding so the list clears the top bar.
                        MyChartPreferencesView(
                            loadItems(),
                            PreferenceTheme.getTheme() ?: PEThemeProvider.getTheme(),
                            with(SystemBarsUtils) {
                                Modifier.addEdgeToEdgePadding(applyBottom = false)
                            }.padding(paddingValues)
                        )
                    }
                }
            )
        }
    }

    companion object {
        private fun loadItems() : List<PreferenceOptions> {
            val api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            // Only a debug build gets the document update sections; any other result, including a
            // null API, falls back to the main sections.
            return if (api?.isDebugBuild == true) MyChartPreferences.getDocumentUpdateSections() else MyChartPreferences.getMainSections()
        }
    }
}
