/*
 * Adds a debug-only settings row, with a fixed title and no subtitle, that opens the SVG theme
 * library screen. Tapping it builds a deep link for the DEBUG_SVG_THEME_LIBRARY identifier with no
 * extra parameters and has DeepLinkManager run it from the fragment's context.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager

internal class SvgThemeLibrarySettings(
    viewModel: AccountSettingsManager,
    context: Context
) : SettingItemBase(viewModel, context, "SVG Theme Library", null) {

    override fun launch(fragment: AccountSettingsFragment) {
        val deepLinkManager = DeepLinkManager.Companion
        val deepLink = deepLinkManager.createDeepLinkUrl(
            "epichttp://",
            DeepLinkFeatureIdentifier.DEBUG_SVG_THEME_LIBRARY,
            null
        )
        deepLinkManager.executeUrl(fragment.requireContext(), deepLink)
    }

    override fun isAvailable(context: Context): Boolean {
        // The row shows only when the application API exists and reports a debug build. A null API
        // hides the row, as does a release build.
        return getApplicationAPI()?.isDebugBuild == true
    }
}
