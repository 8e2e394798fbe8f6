/*
 * Adds a switch row that turns preview features on or off for the current user. The starting
 * switch position comes from the loaded patient preferences. A flip builds a request through
 * PreviewFeaturesServiceProvider and shows view-model loading while it runs. Only a successful
 * response updates both the stored preference and enabledState. A missing user context, a missing
 * request, an unsuccessful response or an error ends loading and shows a short failure toast, and
 * none of these paths sets enabledState.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import android.widget.Toast
import com.brivitra.patientengagement.core.session.SupportedFeature
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.PreviewFeaturesServiceProvider
import epic.mychart.android.library.accountsettings.PreviewFeaturesSetResponse
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer

internal class PreviewFeaturesToggleItem(
    viewModel: AccountSettingsManager,
    context: Context,
) : ThemeStateItem(
    viewModel = viewModel,
    context = context,
    title = context.getString(R.string.wp_account_settings_preview_features_title),
    description = context.getString(R.string.wp_account_settings_preview_features_description),
) {

    init {
        enabledState.value = viewModel.patientPreferences.value?.isPreviewFeaturesEnabled() == true
        busyState.value = true
    }

    /**
     * Shown only when a current server exists and reports the preview features capability; a null
     * server gives false.
     */
    override fun isAvailable(context: Context): Boolean =
        WebServer.currentServer?.isFeatureAvailable(SupportedFeature.MYCHART_PREVIEW_FEATURES) == true

    override fun applyToggle(
        fragment: AccountSettingsFragment,
        enabled: Boolean,
    ) {
        setPreviewFeaturesEnabled(fragment.requireContext(), enabled)
    }

    override fun readToggleValue(context: Context): Boolean =
        viewModel.patientPreferences.value?.isPreviewFeaturesEnabled() == true

    private fun setPreviewFeaturesEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        val activeUserContext = WPUser.getUserContext()
        // This check comes before startLoading, so this early return has no loading state to end.
        if (activeUserContext == null) {
            showUpdateFailedToast(context)
            return
        }

        val request = PreviewFeaturesServiceProvider.getFactory().createService(activeUserContext, enabled)
        if (request == null) {
            viewModel.stopLoading()
            showUpdateFailedToast(context)
            return
        }

        viewModel.startLoading()
        request.setCompleteListener { response ->
            if ((response as? PreviewFeaturesSetResponse)?.isSuccess() == true) {
                // The cached preferences are updated first so that readToggleValue, which reads
                // them, agrees with the new enabledState.
                viewModel.patientPreferences.value?.setPreviewFeaturesEnabled(enabled)
                viewModel.stopLoading()
                enabledState.value = enabled
            } else {
                viewModel.stopLoading()
                showUpdateFailedToast(context)
            }
        }
        request.setErrorListener {
            viewModel.stopLoading()
            showUpdateFailedToast(context)
        }
        request.run()
    }

    private fun showUpdateFailedToast(context: Context) {
        Toast.makeText(
            context,
            context.getString(R.string.wp_account_settings_preview_features_failed_message),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
