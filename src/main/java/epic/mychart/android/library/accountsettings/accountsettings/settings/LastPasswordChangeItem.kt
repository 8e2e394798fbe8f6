/*
 * Adds the change-password row, whose subtitle shows the date of the last password change taken
 * from the loaded patient preferences. The subtitle is filled once at construction and again on
 * each refresh. Launching the password change deep link asks the fragment to refresh on resume, so
 * a new date appears after the user returns. The row hides itself while loadingState is true.
 */
package epic.mychart.android.library.accountsettings.accountsettings.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.utilities.DateUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.AccountSettingsRequests
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsManager
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.WPUser

internal class LastPasswordChangeItem(
    viewModel: AccountSettingsManager,
    context: Context
) : SettingItemBase(
    viewModel = viewModel,
    context = context,
    title = CustomStrings.get(context, CustomStrings.StringType.PASSWORD_RESET_TITLE),
    subtitle = null
) {
    /**
     * Starts false; while it is true, isAvailable returns false whatever the password-change
     * feature check says.
     */
    val loadingState: MutableState<Boolean> by lazy { mutableStateOf(false) }

    init {
        updateLastChangedText(context)
    }

    override fun isAvailable(context: Context): Boolean =
        !loadingState.value && AccountSettingsRequests.isPasswordChangeEnabled()

    override fun refresh(context: Context) {
        // The base class refresh runs first, then the subtitle is rebuilt from whatever
        // preferences the view model holds at that moment.
        super.refresh(context)
        updateLastChangedText(context)
    }

    override fun launch(fragment: AccountSettingsFragment) {
        // The change's date is read again when the hub comes back.
        fragment.setRefreshOnResume(true)
        // orEmpty keeps the WprId parameter non-null when no person is selected.
        DeepLinkManager.executeUrlWithParamsAndOptions(
            context = fragment.requireContext(),
            link = DeepLinkManager.createDeepLinkUrl(
                "epichttp://",
                DeepLinkFeatureIdentifier.CHANGE_PASSWORD,
                null
            ),
            params = mapOf(DeepLinkParam.WprId to (WPUser.getSelectedPerson()?.identifier.orEmpty())),
            options = setOf(DeepLinkOption.SwitchPersonContext)
        )
    }

    private fun updateLastChangedText(context: Context) {
        // When preferences are not loaded or carry no change date, the subtitle becomes null
        // instead of keeping an older value; otherwise the date is formatted in the medium
        // month-date-year style and placed into the localized sentence.
        val lastChanged = viewModel.patientPreferences.value?.passwordChangedDate()
        subtitleState.value = lastChanged?.let {
            context.getString(
                R.string.wp_account_settings_last_change_password,
                DateUtil.formatDate(lastChanged, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)
            )
        }
    }
}
