/*
 * Offers a debug-only row that opens the DEBUG_TEST_ERROR_OLD_PAGE deep link. It is gated the same
 * way as the Button Sandbox row, available only when the application API exists and reports a
 * debug build.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager

class TestOldMoErrorsSetting(viewModel: AccountSettingsManager, context: Context) : SettingItemBase(
    viewModel = viewModel,
    context,
    title = "Test Old MO Errors",
    subtitle = null
) {
    override fun launch(fragment: AccountSettingsFragment) {
        val deepLinkUrl = DeepLinkManager.createDeepLinkUrl("epichttp://",
            DeepLinkFeatureIdentifier.DEBUG_TEST_ERROR_OLD_PAGE,
            null)
        DeepLinkManager.executeUrl(fragment.requireContext(), deepLinkUrl)
    }

    /**
     * A missing application API makes the row unavailable instead of failing.
     */
    override fun isAvailable(context: Context): Boolean {
        val coreApi = getApplicationAPI()
        return coreApi != null && coreApi.isDebugBuild()
    }
}
