/*
 * A settings row titled "Theme Selector" that opens the theme selector deep link when tapped. It
 * is offered only when the application API reports a debug build.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager

class ThemeSelectorItem(viewModel: AccountSettingsManager, context: Context) : SettingItemBase(viewModel, context, "Theme Selector", null) {
    override fun launch(fragment: AccountSettingsFragment) {
        val context = fragment.requireContext()
        // The deep link carries no parameters.
        DeepLinkManager.executeUrl(context = context, link = DeepLinkManager.createDeepLinkUrl("epichttp://", DeepLinkFeatureIdentifier.DEBUG_THEME_SELECTOR, null))
    }

    override fun isAvailable(context: Context): Boolean {
        // Comparing with true makes a missing application API count as unavailable.
        return getApplicationAPI()?.isDebugBuild() == true
    }
}
