/*
 * Adds a row titled Test MO Errors that appears only when the application API reports a debug
 * build. On tap, it opens the debug error test page through a deep link with no parameters or
 * options.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.DeepLinkManager

internal class TestMoErrorsActionItem(
    viewModel: AccountSettingsManager,
    context: Context,
) : SettingItemBase(
    viewModel = viewModel,
    context = context,
    title = "Test MO Errors",
    subtitle = null,
) {

    /**
     * A missing application API gives false, so the row stays hidden.
     */
    override fun isAvailable(context: Context): Boolean =
        getApplicationAPI()?.isDebugBuild() == true

    override fun launch(fragment: AccountSettingsFragment) {
        DeepLinkManager.executeUrl(
            context = fragment.requireContext(),
            link = DeepLinkManager.createDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.DEBUG_TEST_ERROR_PAGE,
                null
            )
        )
    }
}
